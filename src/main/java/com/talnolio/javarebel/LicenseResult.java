/*
 * The outcome of a licensing source: a licence of some type with its details and, for leases and
 * subscriptions, the time it ends; or the error that kept a source from giving one.
 */
package com.talnolio.javarebel;

import java.util.Calendar;
import java.util.Map;

import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.LicensingMessage;

public final class LicenseResult {

  private final LicenceType licenceType;
  private final Calendar validUntil;
  private final Map<String, Object> details;
  private final LicensingMessage error;

  LicenseResult(LicenceType licenceType, Calendar validUntil, Map<String, Object> details, LicensingMessage error) {
    this.licenceType = licenceType;
    this.validUntil = validUntil;
    this.details = details;
    this.error = error;
  }

  /** A licence with no error that has not ended, whatever its type. */
  public boolean isUsable() {
    return error == null && (validUntil == null || Calendar.getInstance().before(validUntil));
  }

  /** A usable licence of a licensed type. */
  public boolean isValid() {
    return isUsable() && licenceType != null && licenceType != LicenceType.UNLICENSED;
  }

  public LicenceType getLicenceType() {
    return licenceType;
  }

  public Map<String, Object> getDetails() {
    return details;
  }

  public LicensingMessage getError() {
    return error;
  }

  @Override
  public String toString() {
    return error != null ? "LicenseResult[error=" + error + "]"
        : "LicenseResult[" + licenceType + ", validUntil=" + CalendarFormat.format(validUntil) + ", " + details + "]";
  }
}
