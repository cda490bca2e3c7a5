/*
 * Periodically reports per-day reload activity to the license server. Each run reads the last bulk
 * send time from LeaseStorage, and reads the later of the last redeploy and last remote sync
 * timestamps from the statistics repository. If a reload happened since that send, it walks day
 * ids from the send day through today and sums reload and remote sync counts for each day. Days
 * with a non-zero sum become DailyUsageStat entries, which are submitted in one call together with
 * the configured turnaround time, and only then is the send time marked. LeaseManager schedules
 * instances with a fixed delay on its executor.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.RebelConf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.reporting.stats.MetricsStatisticsProvider;
import org.zeroturnaround.javarebel.reporting.stats.repository.CommonFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.DailyFieldId;
import org.zeroturnaround.javarebel.reporting.stats.repository.StatisticsRepository;
import org.zeroturnaround.javarebel.reporting.stats.repository.impl.StatisticsTimeImpl;

final class BulkStatsSender implements Runnable {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS-Stats");
  /**
   * Shared by all instances, and used only to convert between UTC timestamps and day ids in both
   * directions.
   */
  private static final StatisticsTimeImpl statisticsTime = new StatisticsTimeImpl();
  /**
   * Fixed for the life of this sender. When LeaseManager replaces its client it cancels the
   * scheduled sender, so a new sender is needed for the new client.
   */
  private final LicenseServerClient client;

  BulkStatsSender(LicenseServerClient client) {
    logger.info("Scheduled bulk stats: {}", client);
    this.client = client;
  }

  @Override
  public final void run() {
    logger.debug("Trying to send LS bulk stats");
    // The catch keeps exceptions from escaping run; with scheduleWithFixedDelay, a thrown
    // exception would cancel all later runs. Because markBulkStatsSent is skipped on failure, the
    // next run resends the same days.
    try {
      sendStats();
    } catch (Exception e) {
      logger.warn("LS bulk stats failed", e);
    }
  }

  private void sendStats() throws Exception {
    //the last time we sent bulk stats to ls
    Date lastSendTime = LeaseStorage.getLastBulkStatsSendTime();
    StatisticsRepository repository = MetricsStatisticsProvider.getStatisticsRepository();
    long lastRedeployTimestamp = repository.getCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP);
    long lastSyncTimestamp = repository.getCommonField(CommonFieldId.LAST_REMOTE_SYNC_TIMESTAMP);
    // the latest redeploy or remote sync time
    Date lastReloadDate = new Date(Math.max(lastRedeployTimestamp, lastSyncTimestamp));
    logger.debug("Bulk stats send time: {}, reload time: {}", lastSendTime, lastReloadDate);

    // Equal timestamps are not "after", so a reload recorded at exactly the send time still leads
    // to a send.
    if (lastSendTime.after(lastReloadDate)) {
      //there were no reloads since the last time we checked.
      return;
    } else {
      //reloads were made since the last time we checked
      long fromDayId = toDayId(lastSendTime.getTime());
      // The range starts at the send day itself, which is scanned again because its counts may
      // have grown after the previous send. Adding one day to now makes the exclusive upper bound
      // the day after today. Example: a send on day 100 and now on day 102 give tillDayId 103, so
      // days 100, 101 and 102 are scanned.
      long beforeTomorrow = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
      long tillDayId = toDayId(beforeTomorrow);
      List<DailyUsageStat> stats = new ArrayList<DailyUsageStat>();
      for (long dayId = fromDayId; dayId < tillDayId; dayId++) {
        long dailyReloadCount = getDailyCount(dayId, repository);
        // Days without activity are left out, so an empty list means nothing is submitted and the
        // send time is not moved.
        if (dailyReloadCount != 0) {
          Date dayStartDate = toDayStartDate(dayId);
          DailyUsageStat dailyStat = createDailyStat(dayStartDate, dailyReloadCount);
          stats.add(dailyStat);
        }
      }
      if (!stats.isEmpty()) {
        //only send non empty stats to ls
        client.submitBulkStatistics(RebelConf.turnaroundTime(), stats);
        // Marking happens only after submitBulkStatistics returns, so a failed submit leaves the
        // old send time in place.
        LeaseStorage.markBulkStatsSent();
      }
    }
  }

  private static long toDayId(long timestamp) {
    return statisticsTime.getDayIdFromUTCTime(timestamp);
  }

  private static Date toDayStartDate(long dayId) {
    // one second before the UTC time of the day id
    long startOfDayTime = statisticsTime.getUTCTimeFromDayId(dayId) - 1000;
    return new Date(startOfDayTime);
  }

  private static DailyUsageStat createDailyStat(Date dayStartDate, long counter) {
    return new DailyUsageStat(dayStartDate, counter);
  }

  /**
   * A day's count is the sum of both daily fields; for example, 3 reloads and 2 remote syncs give
   * 5.
   */
  private static long getDailyCount(long dayId, StatisticsRepository repository) {
    long reloadCount = repository.getDailyField(dayId, DailyFieldId.RELOAD_COUNT, 0L);
    long syncCount = repository.getDailyField(dayId, DailyFieldId.REMOTE_SYNC_COUNT, 0L);
    return reloadCount + syncCount;
  }

  private static Date getLastReloadTime(StatisticsRepository repository) {
    // the latest redeploy or remote sync time
    long lastRedeployTimestamp = repository.getCommonField(CommonFieldId.LAST_REDEPLOY_TIMESTAMP);
    long lastSyncTimestamp = repository.getCommonField(CommonFieldId.LAST_REMOTE_SYNC_TIMESTAMP);
    return new Date(Math.max(lastRedeployTimestamp, lastSyncTimestamp));
  }

  private List<DailyUsageStat> buildDailyStats() {
    //the last time we sent bulk stats to ls
    Date lastSendTime = LeaseStorage.getLastBulkStatsSendTime();
    StatisticsRepository repository = MetricsStatisticsProvider.getStatisticsRepository();
    Date lastReloadDate = getLastReloadTime(repository);
    logger.debug("Bulk stats send time: {}, reload time: {}", lastSendTime, lastReloadDate);

    if (lastSendTime.after(lastReloadDate)) {
      //there were no reloads since the last time we checked.
      return Collections.emptyList();
    } else {
      //reloads were made since the last time we checked
      long fromDayId = toDayId(lastSendTime.getTime());
      long beforeTomorrow = System.currentTimeMillis() + TimeUnit.DAYS.toMillis(1);
      long tillDayId = toDayId(beforeTomorrow);
      List<DailyUsageStat> stats = new ArrayList<DailyUsageStat>();
      for (long dayId = fromDayId; dayId < tillDayId; dayId++) {
        long dailyReloadCount = getDailyCount(dayId, repository);
        if (dailyReloadCount != 0) {
          Date dayStartDate = toDayStartDate(dayId);
          DailyUsageStat dailyStat = createDailyStat(dayStartDate, dailyReloadCount);
          stats.add(dailyStat);
        }
      }
      return stats;
    }
  }
}
