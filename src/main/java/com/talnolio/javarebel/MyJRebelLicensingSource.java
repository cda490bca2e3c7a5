/*
 * Builds a license from a subscription token when the token source can fetch one, and otherwise
 * returns null so the chain continues. The loaded token must pass isValid, meaning a verified
 * signature and an unexpired date, before LicenseFactory converts it. A missing token and an
 * invalid one raise different LeaseExceptions. Any other exception becomes a generic
 * LeaseException, so failures here always stop the chain.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public final class MyJRebelLicensingSource implements LicenseSource {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing");

  private final TokenSource tokenSource;

  /**
   * Uses the server-backed token source; the private constructor lets a different TokenSource be
   * supplied.
   */
  public MyJRebelLicensingSource() {
    this(new MyJRebelTokenSource());
  }

  private MyJRebelLicensingSource(TokenSource tokenSource) {
    this.tokenSource = tokenSource;
  }

  @Override
  public final LicenseResult obtainLicense() throws LeaseException {
    LicenseResult licenseResult = null;

    logger.info("Trying myJRebel licensing ..");

    try {
      // When no authentication token is available the result stays null, and the chain treats that
      // as no license found.
      if (isEnabled()) {
        //This will fetch the token, verify signature and validate it
        licenseResult = resolveLicense();
      }
    } catch (LeaseException e) {
      throw e;
    } catch (Exception e) {
      logger.error(e);
      throw new LeaseException("UNEXPECTED ERROR INITIALIZING MYJREBEL LICENSING!");
    }

    return licenseResult;
  }

  /**
   * Checks if there is a way to fetch a subscription token.
   *
   * @return true iff there is a way to fetch a subscription token; false otherwise
   */
  public final boolean isEnabled() {
    return tokenSource.isAvailable();
  }

  private LicenseResult resolveLicense() throws LeaseException {
    SubscriptionToken token = tokenSource.loadToken();

    // isValid verifies the signature again each time, including for tokens restored from storage,
    // whose signature is otherwise not checked.
    if (token != null && token.isValid()) {
      return licenseFromToken(token);
    } else {
      if (token == null) {
        throw new LeaseException("FAILED TO GET INFO ABOUT YOUR MYJREBEL SUBSCRIPTIONS FROM subscriptions.example!");
      } else {
        throw new LeaseException("FAILED TO INITIALIZE MYJREBEL LICENSING!");
      }
    }
  }

  private static LicenseResult licenseFromToken(SubscriptionToken token) {
    return LicenseFactory.fromToken(token);
  }
}
