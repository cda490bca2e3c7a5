/*
 * A place a licence can come from; obtainLicense returns null when the source has none.
 */
package com.talnolio.javarebel;

public interface LicenseSource {

  LicenseResult obtainLicense() throws LeaseException;
}
