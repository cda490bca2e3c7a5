// Stand-in for the host that loads this library: converts between UTC millis and day ids.
package org.zeroturnaround.javarebel.reporting.stats.repository.impl;

import java.util.concurrent.TimeUnit;

public class StatisticsTimeImpl {
  private static final long DAY_MILLIS = TimeUnit.DAYS.toMillis(1);

  public long getDayIdFromUTCTime(long utcMillis) {
    return Math.floorDiv(utcMillis, DAY_MILLIS);
  }

  public long getUTCTimeFromDayId(long dayId) {
    return TimeUnit.DAYS.toMillis(dayId);
  }
}
