/*
 * Process-wide singleton that owns the connection to the license server and the current lease. It
 * keeps the active LicenseServerClient in an atomic reference, the lease in a volatile field, and
 * each server's advertised features in a map keyed by root URL; a single-thread scheduled executor
 * runs client feature loading and the bulk statistics sender. activate, refreshLease and goOffline
 * are synchronized and obtain leases through the client, possibly migrating retained leases to a
 * ZTLM server. Each client swap goes through replaceClient, which closes the old client, cancels
 * bulk statistics and starts loading the new client's features, while redeploy events are sent one
 * by one only as long as the server lacks the bulk-statistics feature.
 */
package com.talnolio.javarebel;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.standard.HttpProxyHolder;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;
import com.talnolio.javarebel.conf.LicenseConfig;

/** Manages lease information and has methods for interacting with the license server. */
public final class LeaseManager implements StatisticsCollector.RedeployStatisticsListener {

  static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");
  /** Late-initialized singleton */
  private static LeaseManager instance;
  /** Reference to the current activation client (server connection). */
  private final AtomicReference<LicenseServerClient> client = new AtomicReference<LicenseServerClient>(null);
  /**
   * Keyed by server root URL. An absent entry means the features have not been loaded yet, which
   * isBulkStatisticsEnabled treats as disabled.
   */
  final Map<String, Set<String>> clientFeatures = new ConcurrentHashMap<String, Set<String>>();
  /**
   * Holds at most one scheduled BulkStatsSender, and null means none is running. scheduleBulkStats
   * sets it with compareAndSet, so only one task survives a race.
   */
  private final AtomicReference<ScheduledFuture<?>> bulkStatsTask = new AtomicReference<ScheduledFuture<?>>(null);
  /**
   * The current lease used in licensing. May be null.
   */
  private volatile LicenseLease lease;
  /** Set once the periodic lease refresh is scheduled. */
  final AtomicBoolean leaseUpdaterScheduled = new AtomicBoolean();
  /**
   * createClient reads the proxy from HttpProxyHolder, so the client built by the next
   * getOrCreateClient call uses the new proxy.
   */
  private final HttpProxyHolder.ProxyChangeListener proxyChangeListener = new HttpProxyHolder.ProxyChangeListener() {
    @Override
    public void call(ProxyProvider proxyProvider) {
      //will reload new client with proxy on next request
      replaceClient(null);
    }
  };
  /** Executor for renewing lease. */
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(newThreadFactory());

  private static ThreadFactory newThreadFactory() {
    return new LeaseThreadFactory();
  }
    
  /**
   * Runs once per instance, from getInstance. It registers for redeploy events, prepares
   * LeaseStorage and starts listening for proxy changes.
   */
  private LeaseManager() {
    StatisticsCollectorFactory.getInstance().addRedeployStatisticsObserver(this);
    logger.debug("LeaseManager added as RedeployStatisticsObserver");
    LeaseStorage.initialize();
    HttpProxyHolder.getInstance().addListener(proxyChangeListener);
  }

  /**
   * The new client's status is checked first, so a deactivated client stops activation before any
   * lease is requested. A replacement lease is then acquired; whether that succeeds or fails with
   * LeaseRenewalException, the server is told of the reactivation and the new client becomes
   * current. On success the lease may be migrated and bulk statistics are scheduled; on renewal
   * failure the lease is cleared and the exception is rethrown. Any other exception from
   * checkClientStatus or acquireReplacementLease closes the new client and leaves the current
   * client and lease as they were.
   */
  public final synchronized LicenseLease activate(
          final String licenseKey,
          final String clientGuid) throws LeaseException, Licensing.ActivationException {
    final LicenseServerClient activeClient = createClient(LicenseConfig.getLicenseServerUrl());
    // The notification must run before replaceClient, because checkClientStatusSafely compares
    // against the previous client, which replaceClient then closes and swaps out.
    final Runnable checkAndReplaceClient = new Runnable() {
      @Override
      public void run() {
        checkClientStatusSafely(licenseKey, clientGuid, activeClient);
        replaceClient(activeClient);
      }
    };
    try {
      checkClientStatus(licenseKey, clientGuid, activeClient);
      LicenseLease acquiredLease = activeClient.acquireReplacementLease(licenseKey, clientGuid);
      checkAndReplaceClient.run();
      // migrateToZtlm reads the client through getOrCreateClient, so replacing the client first
      // makes migration use the newly activated client's token.
      lease = migrateToZtlm(acquiredLease);
      // Scheduling comes after the lease is assigned because scheduleBulkStats does nothing
      // without a currently valid lease.
      scheduleBulkStats(getOrCreateClient());
    } catch (LeaseRenewalException e) {
      checkAndReplaceClient.run();
      lease = null;
      throw e;
    } finally {
      // A client that never became current is closed here; replaceClient closes it otherwise.
      if (client.get() != activeClient) {
        activeClient.close();
      }
    }
    return lease;
  }

  private void execute(Runnable runnable) {
    executor.execute(runnable);
  }

  
  /**
   * Skipped for the default client GUID. Only an ActivationException with fault code 23, which the
   * code treats as deactivation, aborts; every other failure is logged and activation goes on.
   */
  private static void checkClientStatus(String licenseKey, String clientGuid, LicenseServerClient activeClient) throws Licensing.ActivationException {
    if (ClientDefaults.getDefaultClientGuid().equals(clientGuid)) {
      //no need to check server
      return;
    }
    try {
      activeClient.getLicenseStatus(licenseKey, clientGuid);
    } catch (Licensing.ActivationException e) {
      logger.debug("Got exception with message '{}' when checking client status", e.getMessage());
      if (e.getFaultCode() == 23) {
        //client is deactivated. lets throw and stop activation attempt
        throw e;
      }
    } catch (Exception e) {
      logger.debug("LS client checking failed: {}", e.getMessage());
    }
  }

  /**
   * Chooses which server to notify. If the current client points to a different root URL than
   * activeClient, the old server is told; otherwise activeClient is told. Example: a current
   * client on server A and an activeClient on server B means A is notified.
   */
  private void checkClientStatusSafely(String licenseKey, String clientGuid, LicenseServerClient activeClient) {
    if (ClientDefaults.getDefaultClientGuid().equals(clientGuid)) {
      //no need to check server
      return;
    }
    LicenseServerClient oldClient = client.get();
    LicenseServerClient clientToCheck = activeClient;
    if (oldClient != null) {
      if (!oldClient.getServerRootUrl().equals(activeClient.getServerRootUrl())) {
        //the current client points to another server, notify that one
        clientToCheck = oldClient;
      }
    }
    clientToCheck.notifyReactivation(licenseKey, clientGuid);
  }


  @Nonnull
  private LicenseLease migrateToZtlm(@Nonnull LicenseLease acquiredLease) {
    if (!acquiredLease.isRetained()) {
      return acquiredLease;
    }
    LicenseServerClient oldClient = getOrCreateClient();
    LicenseServerClient migrationClient = null;
    try {
      String realTimeLicensingUrl = LicenseConfig.ZTLM_URL_PREFIX + oldClient.getToken();
      migrationClient = createClient(realTimeLicensingUrl);
      LicenseLease migratedLease = migrationClient.acquireOfflineLease(acquiredLease.getLeaseDays());
      logger.info("User has been migrated from {} to ZTLM {}", oldClient.getServerRootUrl(), realTimeLicensingUrl);
      // Sent before replaceClient, because replacing closes the old client.
      oldClient.notifyMigration(null);
      replaceClient(migrationClient);
      LicenseConfig.setLicenseServerUrl(null);
      LicenseNameStore.store(realTimeLicensingUrl);
      LeaseStorage.clearStoredLease();
      return migratedLease;
    } catch (Exception e) {
      String errorMessage = e.getClass().getName() + " " + e.getMessage();
      logger.error("Migration to ZTLM failed {}", errorMessage);
    
      //keep the original lease and report the failure
      oldClient.notifyMigration(errorMessage);
      if (migrationClient != null) {
        migrationClient.close();
      }
      return acquiredLease;
    }
  }

  private boolean isReady() {
    //no client activated
    if (client.get() == null) {
      return true;
    }
    //client activated and a lease is present
    if (lease != null) {
      return true;
    }
    //client activated but no lease
    return false;
  }

  /**
    * Refreshes the lease.
    * @return the refreshed lease
    * @throws LeaseException
    * @throws Licensing.ActivationException
    */
  public final synchronized LicenseLease refreshLease() throws LeaseException, Licensing.ActivationException {
    // The lease returned by LeaseUpdater replaces the current one. The following scheduleBulkStats
    // call does nothing if a sender is already scheduled.
    lease = new LeaseUpdater(getOrCreateClient(), createLeaseUpdaterCallback()).update(lease);
    scheduleBulkStats(getOrCreateClient());
    return lease;
  }

  private LeaseUpdater.Callback createLeaseUpdaterCallback() {
    return new LeaseRefreshCallback(this);
  }

  private void recordRedeployEvent(StatisticsCollector.RedeployStatisticsEvent event) {
    // no need, if there's no client
    if (client.get() == null) {
      return;
    }
    // no need for single calls if the ls supports bulk statistics
    if (isBulkStatisticsEnabled()) {
      return;
    }
    LicenseServerClient liveClient = getOrCreateClient();
    liveClient.submitRedeployStatistics(event);
  }

  /**
    * Goes offline by acquiring an offline lease for specified number of days.
    * @throws Licensing.ActivationException
    */
  public final synchronized LicenseLease goOffline(int seatExpirationDays) throws Licensing.ActivationException {
    logger.info("going offline ..");
    LicenseLease offlineLease;
    try {
      offlineLease = getOrCreateClient().acquireOfflineLease(seatExpirationDays);
      offlineLease = migrateToZtlm(offlineLease);
      offlineLease.save();
      if (LeaseStorage.shouldMarkOffline()) {
        LeaseStorage.setOffline(true);
      }

      lease = null;
      logger.infoEcho("Successfully acquired an offline token. Valid until {}", offlineLease.getValidUntilText());
      return offlineLease;
    } catch (LeaseException e) {
      logger.warnEcho("Unable to acquire the offline token! {}", e.getMessage());
      throw new Licensing.ActivationException(5, e, e.getDetails());
    }
  }

  /**
    * Deactivates offline seat on the server side.
    * 
    * If the deletion on the server fails an exception will be thrown.
    * @throws Licensing.ActivationException
    */
  public final void deactivateOfflineSeat() throws Licensing.ActivationException {
    LeaseStorage.setOffline(false);
    LicenseLease lease = LeaseStorage.readOfflineLease();
    if (lease == null) {
      logger.infoEcho("No offline token exists.. nothing to be done!");
      return;
    }
    // firstly lets delete the lease server-side
    logger.info("Deleting lease on server-side ..");
    boolean result = getOrCreateClient().deleteLease(lease);
    if (result) {
      clearLease();
      logger.infoEcho("Offline seat successfully deactivated.");
    } else {
      logger.info("Deleting lease on server side failed! Seat on the server will remain occupied!");
      throw new Licensing.ActivationException(20, null);
    }
  }

  /**
   * Only checks that a lease is stored; unlike LicenseLease.loadOfflineLease, it does not verify
   * the signature.
   */
  public static boolean hasOfflineLease() {
    return LeaseStorage.readOfflineLease() != null;
  }

  /**
   * Remove the local lease if it has expired.
   */
  public final void removeExpiredOfflineLease() {
    LicenseLease lease = LeaseStorage.readOfflineLease();
    if (lease == null) {
      return;
    }
    if (!lease.isValidNow()) {
      clearLease();
      logger.infoEcho("Local expired offline seat deleted.");
    }
  }

  /**
   * Clears both the stored offline lease and the in-memory one.
   */
  private void clearLease() {
    LeaseStorage.deleteOfflineLease();
    lease = null;
  }

  @Override
  public final String toString() {
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
            .append("lease", lease)
            .toString();
  }

  public static synchronized LeaseManager getInstance() {
    if (instance == null) {
      instance = new LeaseManager();
    }
    return instance;
  }

  /**
   * As a side effect, creates and installs a client from the configured URL if none is current.
   */
  public final Licensing.ActivationException getLastError() {
    LicenseServerClient liveClient = getOrCreateClient();
    return liveClient.getPendingStatus();
  }

    /**
     * Never creates a client just to report an event. With no current client, or when the server
     * accepts bulk statistics, the event is dropped here and reloads reach the server through
     * BulkStatsSender instead.
     */
    @Override
    public final void onRedeployStatisticsEvent(StatisticsCollector.RedeployStatisticsEvent event) {
      logger.debug("LeaseManager.onRedeployStatisticsEvent: {}", event);
      if (client.get() == null) {
      // no need, if there's no client
      return;
      }
      if (isBulkStatisticsEnabled()) {
        return;
      }
      getOrCreateClient().submitRedeployStatistics(event);
    }
   
    /**
     * Only asks the current client, or a newly created one, to check server availability; the
     * client reference changes only if none existed.
     */
    public final void resetClient() {
      getOrCreateClient().checkServerAvailability();
    }

  /**
   * A null client schedules nothing. ClientLoadTask runs on the executor, so loading does not
   * block the caller.
   */
  private void submitBulkStatsTask(LicenseServerClient liveClient) {
    if(liveClient == null) {
      return;
    }
    executor.execute(new ClientLoadTask(this, liveClient));
  }

  /**
   * Stores the features under the client's root URL, persists whether bulk statistics are on, and
   * then tries to schedule the sender, which depends on this map entry.
   */
  void onClientLoaded(LicenseServerClient liveClient) {
    Set<String> featureNames = liveClient.getFeatures();
    clientFeatures.put(liveClient.getServerRootUrl(), featureNames);
    logger.info("Loaded client features for url: {} -> {}", liveClient.getServerRootUrl(), featureNames);
    LeaseStorage.setBulkStatisticsEnabled(isBulkStatisticsEnabled());
    scheduleBulkStats(liveClient);
  }

  /**
   * Returns early when a task already exists, when there is no currently valid lease, or when the
   * current client lacks the bulk-statistics feature. Otherwise the sender runs at once and then
   * 15 minutes after each run finishes.
   */
  void scheduleBulkStats(LicenseServerClient liveClient) {
    ScheduledFuture<?> stats = bulkStatsTask.get();
    if (stats != null) {
      return;
    }
    if (lease == null || !lease.isValidNow()) {
      return;
    }
    if(!isBulkStatisticsEnabled()) {
      return;
    }
    
    ScheduledFuture<?> currentFuture = executor.scheduleWithFixedDelay(new BulkStatsSender(liveClient), 0, 15, TimeUnit.MINUTES);
    boolean set = bulkStatsTask.compareAndSet(null, currentFuture);
    if(!set) {
      //other thread came faster than us.
      //cancel ours to avoid sending statistics twice
      currentFuture.cancel(true);
    }
  }

  /**
   * False while no client is current or while its features have not been loaded; otherwise true
   * only if the server listed "bulk-statistics".
   */
  boolean isBulkStatisticsEnabled() {
    LicenseServerClient liveClient = client.get();
    if(liveClient == null) {
      return false;
    }
    Set<String> featureNames = clientFeatures.get(liveClient.getServerRootUrl());
    if(featureNames == null) {
      return false;
    }
    return featureNames.contains("bulk-statistics");
  }

  /**
   * Creates a lease client for the specified <code>activationURL</code>.
   * Ensures that only a client with a server url is returned.
   * 
   * @param activationURL Url where to connect to.
   * @return configured LS client
   */
  private static LicenseServerClient createClient(String activationURL) {
    ProxyProvider proxy = HttpProxyHolder.getInstance().getProxy();
    LicenseServerClient result = new LicenseServerClient(activationURL, proxy);
    
    if (result.getServerRootUrl() != null) {
        return result;
    }

    result.close();
    throw new IllegalStateException("LS client not configured. " + activationURL);
  }

  /**
   * Cancelling with interruption and clearing bulkStatsTask lets scheduleBulkStats start a fresh
   * sender bound to the new client; until that happens, no bulk statistics are sent. Feature
   * loading for the new client starts last, after it has become current.
   */
  private void replaceClient(LicenseServerClient newClient) {
    LicenseServerClient oldClient = client.get();
    if (oldClient != null) {
      oldClient.close();
    }
    ScheduledFuture<?> stats = bulkStatsTask.get();
    if (stats != null) {
      stats.cancel(true);
      bulkStatsTask.set(null);
    }
    client.set(newClient);
    submitBulkStatsTask(newClient);
      
  }

  /**
   * Lazily builds a client from LicenseConfig's URL when none is current, for example after a
   * proxy change cleared it, and installs it through replaceClient.
   */
  private LicenseServerClient getOrCreateClient() {
    final LicenseServerClient liveClient = client.get();
    if(liveClient != null) {
      return liveClient;
    }
    String licenseServerUrl = LicenseConfig.getLicenseServerUrl();
    LicenseServerClient newClient = createClient(licenseServerUrl);
    replaceClient(newClient);
    return newClient;
  }

  void scheduleLeaseUpdater(final Runnable runnable, int delay, final TimeUnit timeUnit) {
    logger.debug("scheduling lease updater: {}, {}, runnable: {}", delay, timeUnit, runnable);
    executor.scheduleWithFixedDelay(runnable, delay, delay, timeUnit);
  }

  private synchronized void shutdown() {
    replaceClient(null);
    executor.shutdown();
    this.lease = null;
    clientFeatures.clear();
    instance = null;
  }
}
