/*
 * Keeps the address of the licence server that a migration moved this client to.
 */
package com.talnolio.javarebel;

public final class LicenseNameStore {

  private static final String KEY = "license.server.name";

  private LicenseNameStore() {
  }

  static void store(String licenseServerUrl) {
    LeaseStorage.set(KEY, licenseServerUrl);
  }

  public static String load() {
    return LeaseStorage.get(KEY);
  }
}
