/*
 * Loads a licence server client's features on the lease manager's executor and hands them to the
 * manager, which then may schedule bulk statistics.
 */
package com.talnolio.javarebel;

final class ClientLoadTask implements Runnable {

  private final LeaseManager manager;
  private final LicenseServerClient client;

  ClientLoadTask(LeaseManager manager, LicenseServerClient client) {
    this.manager = manager;
    this.client = client;
  }

  @Override
  public void run() {
    try {
      manager.onClientLoaded(client);
    } catch (Exception e) {
      LeaseManager.logger.warn("Loading the License Server client failed", e);
    }
  }
}
