/*
 * Collects the fields of a licence read from a licence file into a LicenseResult.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.LicenceType;

final class LicenseBuilder {

  private final Map<String, Object> details = new LinkedHashMap<String, Object>();
  private LicenceType licenceType;

  void setOwner(String owner) { details.put("owner", owner); }
  void setOrganization(String organization) { details.put("organization", organization); }
  void setEmail(String email) { details.put("email", email); }
  void setComment(String comment) { details.put("comment", comment); }
  void setSeats(Integer seats) { details.put("seats", seats); }
  void setLicenseId(String licenseId) { details.put("licenseId", licenseId); }
  void setIssueDate(Date issueDate) { details.put("issueDate", issueDate); }
  void setFeatures(String features) { details.put("features", features); }
  void setVersion(String version) { details.put("version", version); }
  void setEdition(String edition) { details.put("edition", edition); }
  void setAddOns(String addOns) { details.put("addOns", addOns); }
  void setLicenseInfo(LicenseInfo info) { details.put("product", info.getProduct()); }
  void setSupportExpiry(Calendar supportExpiry) { details.put("supportExpiry", CalendarFormat.format(supportExpiry)); }
  void setUpdatesExpiry(Calendar updatesExpiry) { details.put("updatesExpiry", CalendarFormat.format(updatesExpiry)); }
  void setLicenseFile(File file) { details.put("licenseFile", file); }

  void setLicenceType(LicenceType licenceType) {
    this.licenceType = licenceType;
  }

  LicenseResult build() {
    return new LicenseResult(licenceType, null, details, null);
  }
}
