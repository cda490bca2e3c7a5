// Stand-in for the host that loads this library: a named client logger printing to System.err.
package org.zeroturnaround.jrebel.client.logger;

public class Log {
  private final String name;

  public Log(String name) {
    this.name = name;
  }

  public void debug(String msg) {
    System.err.println("[" + name + "] DEBUG " + msg);
  }

  public void debug(String msg, Throwable t) {
    debug(msg);
    if (t != null) {
      t.printStackTrace(System.err);
    }
  }
}
