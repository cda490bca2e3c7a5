/*
 * The fields of a licence file. Dates are written yyyy-MM-dd, the licence type as a LicenceType
 * name, and a missing validity code is 0.
 */
package com.talnolio.javarebel;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.time.DateUtils;
import org.zeroturnaround.javarebel.LicenceType;

final class LicenseInfo {

  private final Map<String, String> fields;

  private LicenseInfo(Map<String, String> fields) {
    this.fields = fields;
  }

  static LicenseInfo fromMap(Map<String, String> fields) {
    return new LicenseInfo(fields);
  }

  private Date date(String key) {
    String value = fields.get(key);
    try {
      return value != null ? DateUtils.parseDate(value, "yyyy-MM-dd") : null;
    } catch (ParseException e) {
      throw new IllegalArgumentException("Invalid date in " + key + ": " + value, e);
    }
  }

  String getProduct() { return fields.get("product"); }
  String getOwner() { return fields.get("owner"); }
  String getOrganization() { return fields.get("organization"); }
  String getEmail() { return fields.get("email"); }
  String getComment() { return fields.get("comment"); }
  String getLicenseId() { return fields.get("licenseId"); }
  String getFeatures() { return fields.get("features"); }
  String getVersion() { return fields.get("version"); }
  String getEdition() { return fields.get("edition"); }
  String getAddOns() { return fields.get("addOns"); }
  Date getIssueDate() { return date("issueDate"); }
  Date getSupportExpiry() { return date("supportExpiry"); }
  Date getUpdatesExpiry() { return date("updatesExpiry"); }

  Integer getSeats() {
    String seats = fields.get("seats");
    return seats != null ? Integer.valueOf(seats) : null;
  }

  LicenceType getLicenceType() {
    String type = fields.get("licenceType");
    return type != null ? LicenceType.valueOf(type) : LicenceType.UNLICENSED;
  }

  int getValidityCode() {
    String code = fields.get("validityCode");
    return code != null ? Integer.parseInt(code) : 0;
  }
}
