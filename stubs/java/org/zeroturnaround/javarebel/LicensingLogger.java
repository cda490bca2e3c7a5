// Stand-in for the host that loads this library: a named logger printing formatted lines to System.err.
package org.zeroturnaround.javarebel;

public class LicensingLogger {
  private final String name;

  public LicensingLogger(String name) {
    this.name = name;
  }

  public void trace(String msg, Object... args) {
    log("TRACE", msg, args);
  }

  public void debug(String msg, Object... args) {
    log("DEBUG", msg, args);
  }

  public void info(String msg, Object... args) {
    log("INFO", msg, args);
  }

  public void warn(String msg, Object... args) {
    log("WARN", msg, args);
  }

  public void error(String msg, Object... args) {
    log("ERROR", msg, args);
  }

  public void infoEcho(String msg, Object... args) {
    log("INFO", msg, args);
  }

  public void warnEcho(String msg, Object... args) {
    log("WARN", msg, args);
  }

  public void error(Throwable t) {
    log("ERROR", "", t);
  }

  private void log(String level, String msg, Object... args) {
    Object[] values = args == null ? new Object[0] : args;
    String text = msg == null ? "null" : msg;
    StringBuilder sb = new StringBuilder();
    int next = 0;
    int pos = 0;
    int idx;
    while (next < values.length && (idx = text.indexOf("{}", pos)) >= 0) {
      sb.append(text, pos, idx).append(String.valueOf(values[next++]));
      pos = idx + 2;
    }
    sb.append(text.substring(pos));
    Throwable thrown = null;
    for (int i = next; i < values.length; i++) {
      if (sb.length() > 0) {
        sb.append(' ');
      }
      sb.append(String.valueOf(values[i]));
      if (values[i] instanceof Throwable) {
        thrown = (Throwable) values[i];
      }
    }
    System.err.println("[" + name + "] " + level + " " + sb);
    if (thrown != null) {
      thrown.printStackTrace(System.err);
    }
  }
}
