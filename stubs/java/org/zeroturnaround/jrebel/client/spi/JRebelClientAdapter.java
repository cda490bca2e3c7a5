// Stand-in for the host that loads this library: the client adapter that hands out loggers.
package org.zeroturnaround.jrebel.client.spi;

import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelClientAdapter {
  private static final JRebelClientAdapter INSTANCE = new JRebelClientAdapter();

  public static JRebelClientAdapter getInstance() {
    return INSTANCE;
  }

  public Log getLogger(Class<?> c) {
    return new Log(c.getName());
  }
}
