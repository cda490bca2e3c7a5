/*
 * The status fields of every licence server reply; LeaseData adds the fields of a lease reply.
 * Times are epoch milliseconds, binary values Base64 text, and a reply is signed when it carries a
 * signature.
 */
package com.talnolio.javarebel;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.simple.JSONObject;

class LicenseStatus {

  final String code;
  final String error;
  final String status;
  final String protocolVersion;

  LicenseStatus(JSONObject json) {
    code = (String) json.get("code");
    error = (String) json.get("error");
    status = (String) json.get("status");
    protocolVersion = (String) json.get("protocolVersion");
  }

  static final class LeaseData extends LicenseStatus {

    final String licenseKey;
    final Long leaseId;
    final Calendar validFrom;
    final Calendar validUntil;
    final String serverRandomness;
    final String clientRandomness;
    final Integer licenseType;
    final String serverGuid;
    final String serverVersion;
    final boolean retainLease;
    final boolean signed;
    final byte[] signature;
    final String clientGuid;
    final String licensee;
    final String orderId;
    final List<String> zeroIds = new ArrayList<String>();
    final String seatPoolType;
    final Calendar lastRedeployTime;
    final boolean evaluationLicense;

    LeaseData(JSONObject json) {
      super(json);
      licenseKey = (String) json.get("licenseKey");
      leaseId = number(json, "leaseId");
      validFrom = CalendarFormat.toCalendar(number(json, "validFrom"));
      validUntil = CalendarFormat.toCalendar(number(json, "validUntil"));
      serverRandomness = (String) json.get("serverRandomness");
      clientRandomness = (String) json.get("clientRandomness");
      Long type = number(json, "licenseType");
      licenseType = type != null ? Integer.valueOf(type.intValue()) : null;
      serverGuid = (String) json.get("serverGuid");
      serverVersion = (String) json.get("serverVersion");
      retainLease = Boolean.TRUE.equals(json.get("retainLease"));
      signature = JsonFields.getBytes(json, "signature");
      signed = signature != null;
      clientGuid = (String) json.get("clientGuid");
      licensee = (String) json.get("licensee");
      orderId = (String) json.get("orderId");
      List<?> ids = (List<?>) json.get("zeroIds");
      if (ids != null) {
        for (Object id : ids) {
          zeroIds.add(String.valueOf(id));
        }
      }
      seatPoolType = (String) json.get("seatPoolType");
      lastRedeployTime = CalendarFormat.toCalendar(number(json, "lastRedeployTime"));
      evaluationLicense = Boolean.TRUE.equals(json.get("evaluationLicense"));
    }

    private static Long number(JSONObject json, String key) {
      Number value = (Number) json.get(key);
      return value != null ? value.longValue() : null;
    }
  }
}
