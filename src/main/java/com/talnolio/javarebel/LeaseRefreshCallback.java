/*
 * After the first lease is obtained, schedules the lease manager to refresh its lease every few
 * minutes, once for the manager.
 */
package com.talnolio.javarebel;

import java.util.concurrent.TimeUnit;

final class LeaseRefreshCallback implements LeaseUpdater.Callback {

  private static final int REFRESH_MINUTES = 10;

  private final LeaseManager manager;

  LeaseRefreshCallback(LeaseManager manager) {
    this.manager = manager;
  }

  @Override
  public void onLeaseUpdated(LicenseLease lease) {
    if (!manager.leaseUpdaterScheduled.compareAndSet(false, true)) {
      return;
    }
    manager.scheduleLeaseUpdater(new Runnable() {
      @Override
      public void run() {
        try {
          manager.refreshLease();
        } catch (Exception e) {
          LeaseManager.logger.warn("Scheduled lease refresh failed: {}", e.getMessage());
        }
      }
    }, REFRESH_MINUTES, TimeUnit.MINUTES);
  }
}
