/*
 * Supplies subscription tokens to the licensing source, and is available only while an
 * authentication token is stored. loadToken always asks the server through fetchToken first and
 * then reads the stored token. fetchToken parses the server response, stores it when it is a
 * success with a valid signature, and clears the stored token on the three rejection statuses.
 * loadToken returns the fresh response only for invalid-authentication and no-active-product
 * results and otherwise returns the stored token.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public final class MyJRebelTokenSource implements TokenSource {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-myJRebel");

  /**
   * Checks if the myJRebel licensing is available.
   *
   * @return true if the myJRebel licensing is ready to be used
   */
  @Override
  public final boolean isAvailable() {
    return LeaseStorage.getAuthenticationToken() != null;
  }

  /**
   * Either re-fetches the current subscription token or returns a cached one if fetching fails.
   *
   * @return null if fetching the token fails and there is no local cache
   */
  @Override
  public final SubscriptionToken loadToken() {
    SubscriptionToken subscriptionToken = fetchToken();

    // Read after the fetch, so any store or clear done by fetchToken happens before this read.
    SubscriptionToken cachedToken = SubscriptionToken.loadFromLocalStorage();

    // A null fetch result (no authentication token, no parsed response, or an exception) falls
    // back to the stored token. The two rejection statuses are returned as they came, and every
    // other response, including an unverified success, yields the stored token instead.
    if (subscriptionToken == null) {
      logger.infoEcho("Failed to download subscription token from myJRebel server. Trying to use a locally stored token ..");

      return cachedToken;
    } else if (subscriptionToken.isInvalidAuthenticationToken() || subscriptionToken.isNoActiveProduct()) {
      // if the token is not valid then the cache is already erased
      return subscriptionToken;

    } else {
      // otherwise use the locally stored token
      return cachedToken;
    }
  }

  /**
   * Requests a subscription token from the myJRebel server, stores it when its signature is valid
   * and clears the stored token when the server rejects the authentication or installation.
   *
   * @return the server response, or null if none could be obtained
   */
  private static SubscriptionToken fetchToken() {
    // Stays null when no authentication token is stored or the parser returns null.
    SubscriptionToken sub = null;

    try {
      byte[] authenticationToken = LeaseStorage.getAuthenticationToken();

      if (authenticationToken != null) {
        sub = TokenParser.parse(authenticationToken);

        if (sub != null) {

          if (sub.isSuccess()) {
            // A success whose signature fails is not stored, but it is still returned to
            // loadToken.
            if (sub.verifySignature()) {
              LeaseStorage.storeToken(sub);
              logger.info("Valid subscription token received: " + sub);
            } else {
              logger.warn("Subscription token received; SERVER SIGNATURE VERIFICATION NOT PASSED!");
            }
          } else if (sub.isInvalidAuthenticationToken()) {
            logger.warnEcho("myJRebel server responded, but it seems that your authentication token is not valid! Please try re-activating JRebel!");

            LeaseStorage.clearStoredToken();
          } else if (sub.isNoActiveProduct()) {
            logger.warnEcho("myJRebel server responded, but it seems that you don't have an active product subscription!");

            LeaseStorage.clearStoredToken();
          } else if ("responseStatusInstallationSignatureVerificationError".equals(sub.requestResult)) {
            logger.warnEcho("myJRebel server responded, but your installation information didn't pass signature verification!");

            LeaseStorage.clearStoredToken();
          } else {
            logger.warnEcho("myJRebel server didn't respond or something else went very wrong!");
          }
        } else {
          logger.info("Acquiring a response from myJRebel server failed!");
        }
      } else {
        logger.warnEcho("Cannot retrieve subscription token - you have not set your authentication token! Are you a myJRebel user and have you activated your JRebel?");
      }
    } catch (Exception e) {
      return null;
    }

    return sub;
  }
}
