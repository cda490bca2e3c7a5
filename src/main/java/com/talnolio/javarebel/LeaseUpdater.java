/*
 * Renews the current lease: a lease that is still valid is updated on the server, and a retryable
 * failure or a missing lease gets a new one. Without a current lease, a valid stored offline lease
 * is used instead. The callback hears of every lease returned.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing;

final class LeaseUpdater {

  interface Callback {
    void onLeaseUpdated(LicenseLease lease);
  }

  private final LicenseServerClient client;
  private final Callback callback;

  LeaseUpdater(LicenseServerClient client, Callback callback) {
    this.client = client;
    this.callback = callback;
  }

  LicenseLease update(LicenseLease lease) throws LeaseException, Licensing.ActivationException {
    LicenseLease updated = null;
    if (lease != null && lease.isValidNow()) {
      try {
        updated = client.updateLease(lease);
      } catch (LeaseException e) {
        LeaseManager.logger.info("Lease update failed, acquiring a new lease: {}", e.getMessage());
      }
    } else if (lease == null) {
      updated = LicenseLease.loadOfflineLease();
      if (updated != null && !updated.isValidNow()) {
        updated = null;
      }
    }
    if (updated == null) {
      updated = client.acquireReplacementLease(null, null);
    }
    callback.onLeaseUpdated(updated);
    return updated;
  }
}
