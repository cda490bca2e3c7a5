// Stand-in for the host that loads this library: hands out named licensing loggers.
package org.zeroturnaround.javarebel;

public class LicensingLoggerFactory {
  private LicensingLoggerFactory() {
  }

  public static LicensingLogger getInstance(String name) {
    return new LicensingLogger(name);
  }
}
