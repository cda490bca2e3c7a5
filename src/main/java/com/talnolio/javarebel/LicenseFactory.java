/*
 * Licence results for a licence server lease and for a subscription token; both end when the
 * lease or token ends.
 */
package com.talnolio.javarebel;

import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.LicenceType;

final class LicenseFactory {

  private LicenseFactory() {
  }

  static LicenseResult fromLease(LicenseLease lease) {
    Map<String, Object> details = new LinkedHashMap<String, Object>();
    details.put("licensee", lease.getLicensee());
    details.put("seats", lease.getSeatCount());
    details.put("leaseId", lease.getLeaseId());
    details.put("offline", lease.isOffline());
    LicenceType type = lease.isEvaluationLicense() ? LicenceType.EVALUATION : LicenceType.FULL;
    return new LicenseResult(type, lease.getValidUntil(), details, null);
  }

  static LicenseResult fromToken(SubscriptionToken token) {
    Map<String, Object> details = new LinkedHashMap<String, Object>();
    details.put("owner", token.getCustomerFullName());
    details.put("email", token.getCustomerEmail());
    details.put("product", token.getProductDescription());
    details.put("message", token.getMessageToUser());
    return new LicenseResult(token.getLicenceType(), CalendarFormat.toCalendar(token.getExpirationMillis()), details, null);
  }
}
