/*
 * The licensing state kept between runs, in one properties file, licensing.properties, in the
 * directory that LicenseConfig.getStorageDirectory names: the installation GUID, the offline
 * lease, the subscription and authentication tokens, and the bulk statistics marks. Every read
 * loads the file and every change writes it back.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

import com.talnolio.javarebel.conf.LicenseConfig;

public final class LeaseStorage {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-Storage");

  static final String INSTALLATION_GUID = "installation.guid";
  private static final String AUTH_TOKEN = "auth.token";
  private static final String OFFLINE = "offline";
  private static final String BULK_STATS_SENT = "bulkStats.sent";
  private static final String BULK_STATS_ENABLED = "bulkStats.enabled";
  private static final String LEASE = "lease.";
  private static final String TOKEN = "token.";

  private LeaseStorage() {
  }

  private static File file() {
    return new File(LicenseConfig.getStorageDirectory(), "licensing.properties");
  }

  private static synchronized Properties load() {
    Properties properties = new Properties();
    File file = file();
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        properties.load(in);
      } catch (IOException e) {
        logger.warn("Unable to read {}: {}", file, e.getMessage());
      }
    }
    return properties;
  }

  private static synchronized void save(Properties properties) {
    File file = file();
    file.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(file)) {
      properties.store(out, "licensing state");
    } catch (IOException e) {
      logger.warn("Unable to write {}: {}", file, e.getMessage());
    }
  }

  private static void put(Properties properties, String key, Object value) {
    if (value == null) {
      properties.remove(key);
    } else {
      properties.setProperty(key, String.valueOf(value));
    }
  }

  static String get(String key) {
    return load().getProperty(key);
  }

  static synchronized void set(String key, Object value) {
    Properties properties = load();
    put(properties, key, value);
    save(properties);
  }

  private static synchronized void removeAll(String prefix) {
    Properties properties = load();
    for (String key : properties.stringPropertyNames()) {
      if (key.startsWith(prefix)) {
        properties.remove(key);
      }
    }
    save(properties);
  }

  private static Long getLong(String key) {
    String value = get(key);
    return value != null ? Long.valueOf(value) : null;
  }

  public static void initialize() {
    LicenseConfig.getStorageDirectory().mkdirs();
    ClientDefaults.getInstallationGuid();
  }

  /** Forgets everything, the installation GUID included. */
  static void clearStorage() {
    save(new Properties());
  }

  static void clearStoredLease() {
    deleteOfflineLease();
    setOffline(false);
  }

  static Date getLastBulkStatsSendTime() {
    Long time = getLong(BULK_STATS_SENT);
    return new Date(time != null ? time : 0L);
  }

  static void markBulkStatsSent() {
    set(BULK_STATS_SENT, System.currentTimeMillis());
  }

  static void setBulkStatisticsEnabled(boolean enabled) {
    set(BULK_STATS_ENABLED, enabled);
  }

  /** The offline mark is set once, when it is not set already. */
  static boolean shouldMarkOffline() {
    return !Boolean.parseBoolean(get(OFFLINE));
  }

  static void setOffline(boolean offline) {
    set(OFFLINE, offline);
  }

  static synchronized void saveOfflineLease(LicenseLease lease) {
    Properties p = load();
    put(p, LEASE + "id", lease.getLeaseId());
    put(p, LEASE + "clientGuid", lease.getClientGuid());
    put(p, LEASE + "licenseKey", lease.getLicenseKey());
    put(p, LEASE + "clientRandomness", lease.getClientRandomness());
    put(p, LEASE + "serverRandomness", lease.getServerRandomness());
    put(p, LEASE + "signature", Base64Codec.encode(lease.getSignature()));
    put(p, LEASE + "validFrom", lease.getValidFrom().getTimeInMillis());
    put(p, LEASE + "validUntil", lease.getValidUntil().getTimeInMillis());
    put(p, LEASE + "licensee", lease.getLicensee());
    put(p, LEASE + "seatCount", lease.getSeatCount());
    put(p, LEASE + "serverGuid", lease.getServerGuid());
    put(p, LEASE + "serverVersion", lease.getServerVersion());
    put(p, LEASE + "orderId", lease.getOrderId());
    put(p, LEASE + "zeroIds", lease.getZeroIds() != null ? StringUtils.join(lease.getZeroIds(), ",") : null);
    put(p, LEASE + "seatPoolType", lease.getSeatPoolType());
    put(p, LEASE + "evaluationLicense", lease.isEvaluationLicense());
    save(p);
  }

  /** The stored offline lease, unverified, or null when none is stored. */
  static LicenseLease readOfflineLease() {
    Properties p = load();
    if (p.getProperty(LEASE + "id") == null) {
      return null;
    }
    String seatCount = p.getProperty(LEASE + "seatCount");
    String zeroIds = p.getProperty(LEASE + "zeroIds");
    return new LicenseLease.LeaseBuilder()
        .leaseId(Long.valueOf(p.getProperty(LEASE + "id")))
        .clientGuid(p.getProperty(LEASE + "clientGuid"))
        .licenseKey(p.getProperty(LEASE + "licenseKey"))
        .clientRandomness(p.getProperty(LEASE + "clientRandomness"))
        .serverRandomness(p.getProperty(LEASE + "serverRandomness"))
        .signature(Base64Codec.decode(p.getProperty(LEASE + "signature")))
        .validFrom(CalendarFormat.toCalendar(Long.valueOf(p.getProperty(LEASE + "validFrom"))))
        .validUntil(CalendarFormat.toCalendar(Long.valueOf(p.getProperty(LEASE + "validUntil"))))
        .licensee(p.getProperty(LEASE + "licensee"))
        .seatCount(seatCount != null ? Integer.valueOf(seatCount) : null)
        .serverGuid(p.getProperty(LEASE + "serverGuid"))
        .serverVersion(p.getProperty(LEASE + "serverVersion"))
        .orderId(p.getProperty(LEASE + "orderId"))
        .zeroIds(zeroIds != null ? new ArrayList<String>(Arrays.asList(StringUtils.split(zeroIds, ','))) : null)
        .seatPoolType(p.getProperty(LEASE + "seatPoolType"))
        .evaluationLicense(Boolean.parseBoolean(p.getProperty(LEASE + "evaluationLicense")))
        .offline(true)
        .build();
  }

  static void deleteOfflineLease() {
    removeAll(LEASE);
  }

  /** A lease ending more than six months ahead cannot come from the server: it is not trusted. */
  static void onLeaseValidityTooLong() {
    logger.warn("Lease validity is longer than the License Server grants; the lease is not used.");
  }

  public static byte[] getAuthenticationToken() {
    return Base64Codec.decode(get(AUTH_TOKEN));
  }

  /** Kept when the user activates with a subscription account. */
  public static void storeAuthenticationToken(byte[] token) {
    set(AUTH_TOKEN, Base64Codec.encode(token));
  }

  static synchronized void storeToken(SubscriptionToken token) {
    Properties p = load();
    put(p, TOKEN + "payload", token.buildSignedPayload());
    put(p, TOKEN + "signature", Base64Codec.encode(token.getSignature()));
    put(p, TOKEN + "customerFullName", token.getCustomerFullName());
    put(p, TOKEN + "customerEmail", token.getCustomerEmail());
    put(p, TOKEN + "customerCreated", token.getCustomerCreated() != null ? token.getCustomerCreated().getTimeInMillis() : null);
    put(p, TOKEN + "productEndTime", token.getProductEndMillis());
    put(p, TOKEN + "productDescription", token.getProductDescription());
    put(p, TOKEN + "messageToUser", token.getMessageToUser());
    save(p);
  }

  static void clearStoredToken() {
    removeAll(TOKEN);
  }

  static String getStoredPayload() {
    return get(TOKEN + "payload");
  }

  static byte[] getStoredSignature() {
    return Base64Codec.decode(get(TOKEN + "signature"));
  }

  static String getStoredCustomerFullName() {
    return get(TOKEN + "customerFullName");
  }

  static String getStoredCustomerEmail() {
    return get(TOKEN + "customerEmail");
  }

  static Calendar getStoredCustomerCreated() {
    return CalendarFormat.toCalendar(getLong(TOKEN + "customerCreated"));
  }

  static Long getStoredProductEndTime() {
    return getLong(TOKEN + "productEndTime");
  }

  static String getStoredProductDescription() {
    return get(TOKEN + "productDescription");
  }

  static String getStoredMessageToUser() {
    return get(TOKEN + "messageToUser");
  }
}
