/*
 * Address prefix of the real-time licensing server that retained leases migrate to; the client
 * token is appended to it. A setting, empty when not configured.
 */
package com.talnolio.javarebel.conf;

public final class LicenseConfig2 {

  public static final String ZTLM_URL_PREFIX = System.getProperty("javarebel.ztlm.url", "");

  private LicenseConfig2() {
  }
}
