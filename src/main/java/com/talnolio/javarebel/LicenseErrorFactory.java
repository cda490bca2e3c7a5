/*
 * The licence result of a failed source: unlicensed, with the failure's message.
 */
package com.talnolio.javarebel;

import java.util.Collections;

import org.zeroturnaround.javarebel.LicenceType;

final class LicenseErrorFactory {

  LicenseResult fromException(LeaseException exception) {
    return new LicenseResult(LicenceType.UNLICENSED, null, Collections.<String, Object>emptyMap(),
        exception.getLicensingMessage());
  }
}
