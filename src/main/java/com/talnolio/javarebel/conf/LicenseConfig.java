/*
 * Licensing settings, read from Java system properties on each call so that a changed property
 * takes effect at once; only ZTLM_URL_PREFIX is read once. setLicenseServerUrl writes the property
 * back.
 */
package com.talnolio.javarebel.conf;

import java.io.File;

import org.apache.http.client.config.RequestConfig;

import com.talnolio.javarebel.LicenseNameStore;

public final class LicenseConfig {

  public static final String LICENSE_SERVER_URL = "javarebel.license.server";
  public static final String LICENSE_FILE = "javarebel.license.file";
  public static final String LICENSE_DIR = "javarebel.license.dir";
  public static final String LICENSE_DIR2 = "javarebel.license.dir2";
  public static final String LICENSING_MODE = "javarebel.licensing.mode";
  public static final String DEFINED_USER_ID = "javarebel.license.user";
  public static final String SUBSCRIPTION_URL = "javarebel.subscription.url";
  public static final String STORAGE_DIR = "javarebel.storage.dir";

  /**
   * Address prefix of the real-time licensing server that retained leases migrate to; the client
   * token is appended to it. Empty when not configured.
   */
  public static final String ZTLM_URL_PREFIX = System.getProperty("javarebel.ztlm.url", "");

  private LicenseConfig() {
  }

  /** The configured server URL, or the one stored after a migration when none is configured. */
  public static String getLicenseServerUrl() {
    String url = System.getProperty(LICENSE_SERVER_URL);
    return url != null ? url : LicenseNameStore.load();
  }

  public static void setLicenseServerUrl(String url) {
    if (url == null) {
      System.clearProperty(LICENSE_SERVER_URL);
    } else {
      System.setProperty(LICENSE_SERVER_URL, url);
    }
  }

  public static String getLicenseServer() {
    return getLicenseServerUrl();
  }

  public static String getLicenseFile() {
    return System.getProperty(LICENSE_FILE);
  }

  public static String getPrimaryLicenseDirectory() {
    return System.getProperty(LICENSE_DIR, getStorageDirectory().getPath());
  }

  public static String getSecondaryLicenseDirectory() {
    return System.getProperty(LICENSE_DIR2, System.getProperty("user.home"));
  }

  /** 0 selects the licence file, 2 the subscription and any other value the licence server. */
  public static int getLicensingMode() {
    return Integer.getInteger(LICENSING_MODE, 1);
  }

  public static RequestConfig getHttpClientConfig() {
    return RequestConfig.custom().setConnectTimeout(10000).setSocketTimeout(30000).build();
  }

  public static String getDefinedUserId() {
    return System.getProperty(DEFINED_USER_ID);
  }

  public static String getSubscriptionUrl() {
    return System.getProperty(SUBSCRIPTION_URL);
  }

  public static File getStorageDirectory() {
    return new File(System.getProperty(STORAGE_DIR, System.getProperty("user.home") + File.separator + ".javarebel"));
  }
}
