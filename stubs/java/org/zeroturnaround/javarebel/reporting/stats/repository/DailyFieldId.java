// Stand-in for the host that loads this library: ids of per-day statistics counters.
package org.zeroturnaround.javarebel.reporting.stats.repository;

public enum DailyFieldId {
  RELOAD_COUNT, REMOTE_SYNC_COUNT
}
