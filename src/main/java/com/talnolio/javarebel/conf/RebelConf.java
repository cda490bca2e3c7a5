/*
 * Agent settings that the licensing requests report, read from Java system properties.
 */
package com.talnolio.javarebel.conf;

public final class RebelConf {

  private RebelConf() {
  }

  /** The session's turnaround time in seconds, as reported with bulk statistics. */
  public static int turnaroundTime() {
    return Integer.getInteger("javarebel.turnaround.time", 0);
  }

  public static String getRebelUser() {
    return System.getProperty("user.name");
  }

  public static String getRebelVersion() {
    return System.getProperty("javarebel.version", "1.0");
  }
}
