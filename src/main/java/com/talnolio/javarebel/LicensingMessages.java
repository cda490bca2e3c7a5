/*
 * The user-facing message for a licence server reply code, with the server's status text as the
 * details.
 */
package com.talnolio.javarebel;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.LicensingMessage;

final class LicensingMessages {

  /**
   * Reply codes from the licence server mapped to the text shown to the user; the static block
   * fills it once and after that it is only read.
   */
  private static final Map<String, String> MESSAGES = new HashMap<String, String>();

  static {
    MESSAGES.put("REBEL_CLIENT_CONFIRMED", "This client is confirmed, but has no seat yet.");
    MESSAGES.put("REBEL_CLIENT_PENDING", "This client is waiting for the administrator's confirmation.");
    MESSAGES.put("REBEL_CLIENT_TIMED_OUT", "The confirmation of this client timed out.");
    MESSAGES.put("CONFIRMATION_EMAIL_FAILED", "The confirmation e-mail could not be sent.");
    MESSAGES.put("REBEL_CLIENT_ACTIVATED", "This client is activated; restart to take a seat.");
    MESSAGES.put("SEAT_RESERVED_LESS_THAN_A_HOUR_AGO", "A seat was taken for this user less than an hour ago.");
    MESSAGES.put("REBEL_USER_BLOCKED", "This user is blocked on the License Server.");
    MESSAGES.put("OFFLINE_LEASES_FORBIDDEN", "The License Server does not allow offline seats.");
    MESSAGES.put("LEASE_EXPIRED", "The lease has expired.");
    MESSAGES.put("OPTIMISTIC_LOCKING_EXCEPTION", "The License Server was busy; try again.");
  }

  private LicensingMessages() {
  }

  /**
   * A code with no entry, null included, falls back to a generic refusal that keeps the code, so
   * "NO_FREE_SEATS" gives "The License Server refused the request (NO_FREE_SEATS)."
   */
  static LicensingMessage messageFor(String code, String status) {
    String message = MESSAGES.get(code);
    if (message == null) {
      message = "The License Server refused the request (" + code + ").";
    }
    // The server's status text passes through unchanged as the third argument, and the middle
    // argument is always null here.
    return new LicensingMessage(message, null, status);
  }
}
