// Stand-in for the host that loads this library: reads common and per-day statistics from properties.
package org.zeroturnaround.javarebel.reporting.stats.repository;

import java.time.LocalDate;
import java.util.Properties;

public class StatisticsRepository {
  private final Properties counts;

  public StatisticsRepository(Properties counts) {
    this.counts = counts == null ? new Properties() : counts;
  }

  public long getCommonField(CommonFieldId id) {
    return read(id.name(), 0L);
  }

  public long getDailyField(long dayId, DailyFieldId id, long defaultValue) {
    return read(id.name() + "." + LocalDate.ofEpochDay(dayId), defaultValue);
  }

  private long read(String key, long defaultValue) {
    String value = counts.getProperty(key);
    if (value == null) {
      return defaultValue;
    }
    try {
      return Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }
}
