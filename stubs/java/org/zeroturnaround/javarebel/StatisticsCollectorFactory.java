// Stand-in for the host that loads this library: gives out the shared statistics collector.
package org.zeroturnaround.javarebel;

public class StatisticsCollectorFactory {
  private static final StatisticsCollector INSTANCE = new StatisticsCollector();

  private StatisticsCollectorFactory() {
  }

  public static StatisticsCollector getInstance() {
    return INSTANCE;
  }
}
