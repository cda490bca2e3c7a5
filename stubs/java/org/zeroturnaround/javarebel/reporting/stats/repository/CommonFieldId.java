// Stand-in for the host that loads this library: ids of statistics fields not tied to a day.
package org.zeroturnaround.javarebel.reporting.stats.repository;

public enum CommonFieldId {
  LAST_REDEPLOY_TIMESTAMP, LAST_REMOTE_SYNC_TIMESTAMP
}
