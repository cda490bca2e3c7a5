/*
 * Checks how licence sources are picked and how each one reacts to bad input. The chain, the
 * licence-file source and the subscription source run against the process that StandIn starts.
 * Properties that a test changes are put back by the next StandIn.start, except the secondary
 * licence directory and the licensing mode, which the setup here sets itself.
 */
package com.talnolio.javarebel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;

/** The source chain, the licence file source and the subscription source. */
public class LicenseSourcesTest {

  /**
   * A new temporary secondary directory keeps licence files in the user's home out of reach.
   * Clearing the mode brings back the default of 1, the licence server.
   */
  @Before
  public void startStandIn() throws Exception {
    StandIn.start();
    System.setProperty("javarebel.license.dir2", Files.createTempDirectory("licence").toString());
    System.clearProperty("javarebel.licensing.mode");
  }

  /**
   * Writes a licence file whose signature line cannot verify against LicenseKeys; the product line
   * decides how the source treats it.
   */
  private static String licenceFile(String product) throws Exception {
    File file = File.createTempFile("licence", ".lic");
    String text = "product=" + product + "\nname=Test User\nsignature=AQID\n";
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    return file.getPath();
  }

  /**
   * Returns the message of the LeaseException that obtainLicense must throw, and fails the test if
   * it returns normally.
   */
  private static String failure(LicenseSource source) {
    try {
      source.obtainLicense();
      fail();
    } catch (LeaseException e) {
      return e.getMessage();
    }
    return null;
  }

  /** A stored subscription token in the layout SubscriptionToken reads back; its signature cannot verify. */
  private static void storeUnverifiedToken() {
    LeaseStorage.set("token.payload", "1;2;4102444800000;flags;type;id;AQ==");
    LeaseStorage.set("token.signature", "AQ==");
  }

  @Test
  public void chainReturnsTheServerRefusalAndFailsWithNoSource() throws Exception {
    // With a server URL configured, the chain passes on the server's NO_FREE_SEATS refusal as a
    // result rather than throwing.
    LicenseResult result = new LicenseSourceChain(null).obtainLicense();
    assertFalse(result.isUsable());
    assertTrue(result.getError().toString().contains("NO_FREE_SEATS"));

    // With the property cleared and a new storage directory, no source applies, so the chain
    // throws.
    System.clearProperty("javarebel.license.server");
    assertTrue(failure(new LicenseSourceChain(null)).contains("NO LICENSE FOUND"));
  }

  @Test
  public void fileSourceRejectsAWrongSignatureAServerLicenceAndNoFile() throws Exception {
    // A bad signature gives null, not an error. A RebelSuite product is refused outright. With no
    // file set and empty directories, the result is null.
    assertNull(new LicenseFileSource(licenceFile("Product")).obtainLicense());
    assertTrue(failure(new LicenseFileSource(licenceFile("RebelSuite"))).contains("only be used with the License Server"));
    assertNull(new LicenseFileSource().obtainLicense());
  }

  @Test
  public void subscriptionRefusalClearsTheStoredToken() throws Exception {
    // Without a stored authentication token, the subscription source does not apply and gives
    // null.
    assertNull(new MyJRebelLicensingSource().obtainLicense());
    LeaseStorage.storeAuthenticationToken(new byte[] {1, 2, 3});
    storeUnverifiedToken();
    // The server answers no active product, because standin.subscription is not set in its JVM.
    // The source then fails and the stored token payload must be cleared.
    assertTrue(failure(new MyJRebelLicensingSource()).contains("FAILED TO INITIALIZE"));
    assertTrue(StandIn.received("/subscription"));
    assertNull(LeaseStorage.getStoredPayload());
  }

  @Test
  public void subscriptionServerDownFallsBackToTheStoredToken() throws Exception {
    // Nothing listens on port 1, so the request fails. With no stored payload this gives FAILED TO
    // GET INFO.
    System.setProperty("javarebel.subscription.url", "http://127.0.0.1:1/subscription");
    LeaseStorage.storeAuthenticationToken(new byte[] {1, 2, 3});
    assertTrue(failure(new MyJRebelLicensingSource()).contains("FAILED TO GET INFO"));
    storeUnverifiedToken();
    // The stored token can still be loaded, but its signature fails, so the source then reports
    // FAILED TO INITIALIZE.
    assertNotNull(new MyJRebelTokenSource().loadToken());
    assertTrue(failure(new MyJRebelLicensingSource()).contains("FAILED TO INITIALIZE"));
  }

  private static SubscriptionToken token(String json) {
    return new SubscriptionToken((JSONObject) JSONValue.parse(json), "id");
  }

  @Test
  public void tokenStatusesFollowTheResultCode() {
    // The status follows resultCode alone. An empty object matches none of the statuses, and a
    // success carrying every field is still invalid because its signature does not verify.
    assertTrue(token("{\"resultCode\":\"responseStatusInvalidAuthenticationToken\"}").isInvalidAuthenticationToken());
    SubscriptionToken missing = token("{}");
    assertFalse(missing.isSuccess() || missing.isNoActiveProduct() || missing.isInvalidAuthenticationToken());
    SubscriptionToken unsigned = token("{\"resultCode\":\"responseStatusSuccess\",\"tokenCreationTime\":1,"
        + "\"recommendedUpdateTime\":2,\"expirationTime\":4102444800000,\"productEndTime\":4102444800000,"
        + "\"customerCreated\":1,\"licenseFlags\":\"A\",\"productDescription\":\"P\",\"statisticsReportingMode\":\"M\","
        + "\"customerFullName\":\"N\",\"customerEmail\":\"E\",\"licenseType\":\"T\",\"signature\":\"AQ==\",\"randomnessFromServer\":\"AQ==\"}");
    assertTrue(unsigned.isSuccess());
    assertFalse(unsigned.isValid());
  }
}
