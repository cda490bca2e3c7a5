/*
 * Drives LeaseManager, LicenseServerClient, LeaseStorage and the background tasks against the
 * process that StandIn runs, which refuses leases and reports every client as pending. Before each
 * test, StandIn.start points the storage directory at a new temporary directory and resets the
 * server URLs, so stored leases and changed properties do not carry over. The manager is a
 * singleton shared by all tests, so its client and cached features do carry over. Several tests
 * call getLastError first, before they use that client.
 */
package com.talnolio.javarebel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.http.standard.HttpProxyHolder;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.StatisticsCollector;
import org.zeroturnaround.javarebel.StatisticsCollectorFactory;

/** The licence server jobs, through LeaseManager and LicenseServerClient to the stand-in. */
public class LicenseServerJobsTest {

  /**
   * The process-wide singleton, so its state is shared across every test in this class.
   */
  private final LeaseManager manager = LeaseManager.getInstance();

  @Before
  public void startStandIn() throws Exception {
    StandIn.start();
  }

  /**
   * Builds an offline lease whose window is relative to now: (-1000, 60000) started a second ago
   * and ends in a minute. The signature bytes do not verify, which is why loadOfflineLease later
   * gives null for it.
   */
  static LicenseLease offlineLease(long fromOffsetMillis, long untilOffsetMillis) {
    long now = System.currentTimeMillis();
    return new LicenseLease.LeaseBuilder().leaseId(42L).clientGuid("guid").licenseKey("key")
        .clientRandomness("cr").serverRandomness("sr").signature(new byte[] {1, 2, 3})
        .validFrom(CalendarFormat.toCalendar(now + fromOffsetMillis))
        .validUntil(CalendarFormat.toCalendar(now + untilOffsetMillis)).offline(true).build();
  }

  @Test
  public void serverSourceReturnsTheRefusalAsAnErrorResult() throws Exception {
    // The leases endpoint answers NO_FREE_SEATS, so the result is neither valid nor usable, and
    // the code survives into the error text.
    LicenseResult result = new LicenseServerSource().obtainLicense();
    assertFalse(result.isValid() || result.isUsable());
    assertTrue(result.getError().toString().contains("NO_FREE_SEATS"));
  }

  @Test
  public void activateIsRefusedWithTheServerAnswer() throws Exception {
    try {
      // The error must carry the status text of the leases reply, and the status endpoint must
      // also have been called, with fault code 5.
      manager.activate("key", "client-guid");
      fail();
    } catch (Licensing.ActivationException e) {
      assertEquals(5, e.getFaultCode());
      assertTrue(e.getErrorMessage().toString().contains("refuses every lease"));
    }
    assertTrue(StandIn.received("/ls/jrebel/license-status"));
  }

  @Test
  public void lastErrorIsThePendingStateAndResetPingsTheServer() throws Exception {
    // A client that the server keeps pending shows up as a LeaseRenewalException with fault code
    // 12. resetClient then requests the configured server URL itself with GET.
    Licensing.ActivationException error = manager.getLastError();
    assertTrue(error instanceof LeaseRenewalException);
    assertEquals(12, error.getFaultCode());
    manager.resetClient();
    assertTrue(StandIn.received("GET /ls/test-token"));
  }

  @Test(expected = Licensing.ActivationException.class)
  public void goOfflineIsRefused() throws Exception {
    manager.goOffline(3);
  }

  @Test
  public void offlineSeatIsKeptWhenTheServerRefusesToDeleteIt() {
    // The lease is valid for another minute. Deleting it is refused with fault code 20, and the
    // stored copy must survive that refusal.
    LeaseStorage.saveOfflineLease(offlineLease(-1000, 60000));
    assertTrue(LeaseManager.hasOfflineLease());
    try {
      manager.deactivateOfflineSeat();
      fail();
    } catch (Licensing.ActivationException e) {
      assertEquals(20, e.getFaultCode());
    }
    assertTrue(LeaseManager.hasOfflineLease());
  }

  @Test
  public void expiredOfflineLeaseIsRemovedAndAValidOneKept() {
    LeaseStorage.saveOfflineLease(offlineLease(-1000, 60000));
    // Removal depends only on the end time: the first lease has not ended and stays, the second
    // ended a second ago and is removed.
    manager.removeExpiredOfflineLease();
    assertTrue(LeaseManager.hasOfflineLease());
    LeaseStorage.saveOfflineLease(offlineLease(-60000, -1000));
    manager.removeExpiredOfflineLease();
    assertFalse(LeaseManager.hasOfflineLease());
  }

  @Test
  public void redeployEventIsPostedWhenTheServerLacksBulkStatistics() throws Exception {
    manager.getLastError();
    // StandIn never sets standin.bulk in the server's JVM, so the features reply says
    // bulk-statistics is false. The single event is then posted on its own, as one redeploy
    // lasting 777.
    StatisticsCollectorFactory.getInstance().fireRedeployStatisticsEvent(new StatisticsCollector.RedeployStatisticsEvent(777));
    assertTrue(StandIn.received("redeploys=1&duration=777"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void proxyChangeMakesTheNextCallBuildANewClient() throws Exception {
    manager.getLastError();
    // Reads the private AtomicReference that holds the manager's current client.
    Field current = LeaseManager.class.getDeclaredField("client");
    current.setAccessible(true);
    LicenseServerClient oldClient = ((AtomicReference<LicenseServerClient>) current.get(manager)).get();
    int before = StandIn.requests.size();
    // Pointing the proxy at the server itself must shut the old client down, so a call on it
    // throws IllegalStateException.
    HttpProxyHolder.getInstance().setProxy(new ProxyProvider("127.0.0.1", StandIn.PORT));
    try {
      try {
        oldClient.checkServerAvailability();
        fail("the client dropped on a proxy change stays open");
      } catch (IllegalStateException closed) {
        assertTrue(closed.getMessage().contains("shut down"));
      }
      manager.getLastError();
      boolean loaded = false;
      // The check runs before each 50 ms sleep, for up to 100 rounds (about five seconds), and
      // looks only at requests recorded after the proxy change for the new client's features
      // request.
      for (int i = 0; i < 100 && !loaded; i++, Thread.sleep(50)) {
        loaded = StandIn.requests.subList(before, StandIn.requests.size()).toString().contains("/agent/features");
      }
      assertTrue(loaded);
    } finally {
      // Clears the proxy so that later tests in the run reach the server directly.
      HttpProxyHolder.getInstance().setProxy(null);
    }
  }

  @Test
  public void bulkStatisticsArePostedAndTheSendTimeMarked() throws Exception {
    File stats = new File(System.getProperty("javarebel.storage.dir"), "stats.properties");
    System.setProperty("javarebel.stats.file", stats.getPath());
    try (Writer writer = new FileWriter(stats)) {
      // Dated keys use today's date in UTC, so the reload and remote-sync counts fall on the
      // current day.
      writer.write("LAST_REDEPLOY_TIMESTAMP=" + System.currentTimeMillis() + "\nRELOAD_COUNT." + LocalDate.now(java.time.ZoneOffset.UTC) + "=3\n"
          + "REMOTE_SYNC_COUNT." + LocalDate.now(java.time.ZoneOffset.UTC) + "=2\n");
    }
    LicenseServerClient client = new LicenseServerClient(StandIn.URL + "/ls/test-token", null);
    new ClientLoadTask(manager, client).run();
    // The features are stored under the server root, the token URL without its last segment, and
    // the server's reply leaves that entry empty.
    assertEquals(0, manager.clientFeatures.get(StandIn.URL + "/ls").size());
    new BulkStatsSender(client).run();
    assertTrue(StandIn.received("/agent/bulk-statistics"));
    assertTrue(StandIn.received("%2C5%5D%5D"));
    // A successful post records a send time later than the epoch.
    assertTrue(LeaseStorage.getLastBulkStatsSendTime().getTime() > 0);
  }

  @Test
  public void bulkStatisticsAreNotSentWithoutReloadsSinceTheLastSend() throws Exception {
    // A stats file that does not exist means no reloads, so nothing is posted and the send time
    // stays at the epoch.
    System.setProperty("javarebel.stats.file", "/nonexistent/stats.properties");
    new BulkStatsSender(new LicenseServerClient(StandIn.URL + "/ls/test-token", null)).run();
    assertEquals(0, LeaseStorage.getLastBulkStatsSendTime().getTime() > 0 ? 1 : 0);
  }

  @Test
  public void leaseValidityRules() {
    // A lease counts as valid only once it has started and before it ends. A window reaching seven
    // months ahead fails even while now lies inside it.
    assertTrue(offlineLease(-1000, 60000).isValidNow());
    assertFalse(offlineLease(1000, 60000).isValidNow());
    assertFalse(offlineLease(-60000, -1000).isValidNow());
    Calendar sevenMonths = Calendar.getInstance();
    sevenMonths.add(Calendar.MONTH, 7);
    assertFalse(offlineLease(-1000, sevenMonths.getTimeInMillis() - System.currentTimeMillis()).isValidNow());
  }

  @Test
  public void storedOfflineLeaseRoundTripsButDoesNotVerify() {
    LicenseLease lease = offlineLease(-1000, 60000);
    lease.save();
    LicenseLease read = LeaseStorage.readOfflineLease();
    // Identity hashes such as "@1a2b" are stripped before comparing, since the read copy is a
    // different object.
    assertEquals(lease.toString().replaceAll("@\\w+", ""), read.toString().replaceAll("@\\w+", ""));
    assertEquals("guid", read.getClientGuid());
    // readOfflineLease returns the stored lease as it is, while loadOfflineLease gives null for
    // one whose signature fails.
    assertNull(LicenseLease.loadOfflineLease());
    LeaseStorage.clearStoredLease();
    assertFalse(LeaseManager.hasOfflineLease());
  }

  @Test
  public void untrustedOrMalformedServerUrlsGetNoRoot() {
    // A value that is not a URL gives no root. Trailing slashes and the last path segment are
    // dropped, so URL/a/tok// gives URL/a.
    assertNull(new LicenseServerClient("abc", null).getServerRootUrl());
    assertEquals(StandIn.URL + "/a", new LicenseServerClient(StandIn.URL + "/a/tok//", null).getServerRootUrl());
  }
}
