/*
 * Support and updates expiry for licences whose file does not set them: one year from now.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

final class LicenseDefaults {

  private LicenseDefaults() {
  }

  static Calendar defaultSupportExpiry() {
    Calendar expiry = Calendar.getInstance();
    expiry.add(Calendar.YEAR, 1);
    return expiry;
  }

  static Calendar defaultUpdatesExpiry() {
    return defaultSupportExpiry();
  }
}
