/*
 * Holds one lease as received from the license server, built from a LeaseBuilder plus an offline
 * flag. verifySignature rebuilds the signed payload, which differs for offline and online leases,
 * and checks it against the stored signature. isValidNow accepts a lease only inside its validity
 * window and only if the lease ends no more than six months ahead. Offline leases are persisted
 * and reloaded through LeaseStorage, and reloading rejects any lease whose signature fails.
 * getLeaseDays gives the whole-day length that LeaseManager reuses when migrating a lease.
 */
package com.talnolio.javarebel;

import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

/**
 * Represents lease information fetched from the server.
 */
public final class LicenseLease {
  
  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-LS");

  /**
   * Part of both signature payloads, so it must match the value the server signed.
   */
  private final String clientGuid;

  private final String licenseKey;

  /** Unique ID for this lease. */
  private final Long leaseId;

  /** The randomness sent by the client. */
  private final String clientRandomness;

  /** The randomness sent by the server. */
  private final String serverRandomness;

  /** The signature we got from the server. */
  private final byte[] signature;

  /** The date from which the lease is valid. */
  private final Calendar validFrom;

  /** The date until which the lease is valid. */
  private final Calendar validUntil;

  /** True if the returned lease is offline; */
  private final boolean offline;

  private final String licensee;

  private final String orderId;

  private final Integer seatCount;

  private final String serverGuid;

  private final String serverVersion;

  private final List<String> zeroIds;

  private final String seatPoolType;

  private final boolean evaluationLicense;

  private final Calendar lastRedeployTime;

  private final Calendar lastRemoteSyncTime;

  /**
   * When true, LeaseManager migrates the lease, exchanging it for an offline lease from a ZTLM
   * server.
   */
  private final boolean retainLease;

  /**
   * The offline flag comes from the caller rather than the builder, and it decides which payload
   * verifySignature rebuilds.
   */
  private LicenseLease(LeaseBuilder builder, boolean offline) {
    this.offline = offline;
    this.clientGuid = builder.clientGuid;
    this.licenseKey = builder.licenseKey;
    this.leaseId = builder.leaseId;
    this.clientRandomness = builder.clientRandomness;
    this.serverRandomness = builder.serverRandomness;
    this.signature = builder.signature;

    this.seatCount = builder.seatCount;
    this.licensee = builder.licensee;
    this.orderId = builder.orderId;
    this.serverGuid = builder.serverGuid;
    this.serverVersion = builder.serverVersion;
    this.zeroIds = builder.zeroIds;
    this.seatPoolType = builder.seatPoolType;
    this.evaluationLicense = builder.evaluationLicense;
    this.retainLease = builder.retainLease;
    this.lastRedeployTime = builder.lastRedeployTime;
    this.lastRemoteSyncTime = builder.lastRemoteSyncTime;
    this.validFrom = builder.validFrom;
    this.validUntil = builder.validUntil;
  }

  public final Calendar getValidFrom() {
    return validFrom;
  }

  public final Calendar getValidUntil() {
    return validUntil;
  }

  public final String getLicenseKey() {
    return licenseKey;
  }

  /**
   * Readable form of the end date, used in log messages such as the one logged after going
   * offline.
   */
  public final String getValidUntilText() {
    return CalendarFormat.format(validUntil);
  }

  public final Long getLeaseId() {
    return leaseId;
  }

  String getClientGuid() {
    return clientGuid;
  }

  public final String getClientRandomness() {
    return clientRandomness;
  }

  public final String getServerRandomness() {
    return serverRandomness;
  }

  public final byte[] getSignature() {
    return signature;
  }

  public final boolean isOffline() {
    return offline;
  }

  public final String getLicensee() {
    return licensee;
  }

  public final String getOrderId() {
    return orderId;
  }

  public final Integer getSeatCount() {
    return seatCount;
  }

  public final String getServerGuid() {
    return serverGuid;
  }

  public final String getServerVersion() {
    return serverVersion;
  }

  public final List<String> getZeroIds() {
    return zeroIds;
  }

  public final String getSeatPoolType() {
    return seatPoolType;
  }

  public final boolean isEvaluationLicense() {
    return evaluationLicense;
  }

  public final boolean isRetained() {
    return retainLease;
  }

  @Override
  public final String toString() {
    // Requires validFrom and validUntil to be non-null, since getTime() is called on both. Leaves
    // out the license key, client GUID, signature, licensee and seat count.
    return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
            .append("leaseId", leaseId)
            .append("offline", offline)
            .append("clientRandomness", clientRandomness)
            .append("serverRandomness", serverRandomness)
            .append("validFrom", validFrom.getTime())
            .append("validUntil", validUntil.getTime())
            .append("serverGuid", serverGuid)
            .append("serverVersion", serverVersion)
            .append("zeroIds", zeroIds)
            .append("seatPoolType", seatPoolType)
            .append("evaluationLicense", evaluationLicense)
            .toString();
  }

  public final boolean verifySignature() {
    String payload;
    // The offline payload also covers the validity window in milliseconds, so a stored lease with
    // altered dates fails verification. The online payload covers only the GUID and the two
    // randomness values.
    if (offline) {
      payload = SignatureBuilder.buildOfflinePayload(clientGuid,
              Long.valueOf(validFrom.getTimeInMillis()),
              Long.valueOf(validUntil.getTimeInMillis()),
              clientRandomness, 
              serverRandomness);
    } else {
      payload = SignatureBuilder.buildPayload(clientGuid, clientRandomness, serverRandomness);
    }
    // String.getBytes() encodes with the platform default charset.
    return SignatureVerifier.verify(payload.getBytes(), signature);
  }

  /**
   * Both window bounds are inclusive. A lease inside its window is still rejected if it ends more
   * than six months ahead. Example: with validUntil seven months from now, the first three tests
   * fail, LeaseStorage.onLeaseValidityTooLong is called, and the result is false.
   */
  public final boolean isValidNow() {
    final long currentTime = System.currentTimeMillis();
    final long fromTime = validFrom.getTimeInMillis();
    final long untilTime = validUntil.getTimeInMillis();
    if (currentTime >= fromTime && currentTime <= untilTime && !isValidityTooLong()) {
      return true;
    } else if (currentTime < fromTime) {
      logger.info("(license not valid because current time is *before* validity window)");
    } else if (currentTime > untilTime) {
      logger.info("(license not valid because current time is *after* validity window)");
    } else if (isValidityTooLong()) {
      LeaseStorage.onLeaseValidityTooLong();
    }
    return false;
  }

  /** True if the lease is valid for more than six months from now. */
  private boolean isValidityTooLong() {
    final Calendar sixMonthsAhead = Calendar.getInstance();
    // Calendar.add clamps the day of month, so adding six months to a 31st lands on the last day
    // of a shorter target month.
    sixMonthsAhead.add(Calendar.MONTH, 6);
    return sixMonthsAhead.before(validUntil);
  }

  /**
   * Only offline leases are persisted; calling this on an online lease just logs and returns.
   */
  public final void save() {
    if (!offline) {
      logger.info("Not saving LSLicenseDto that is not an offline lease!");
      return;
    }
    LeaseStorage.saveOfflineLease(this);
  }

  /**
   * Returns null when nothing is stored or when the stored lease's signature does not verify, so
   * callers must treat null as "no usable offline lease".
   */
  public static LicenseLease loadOfflineLease() {
    final LicenseLease lease = LeaseStorage.readOfflineLease();
    if (lease == null) {
      return null;
    }
    if (!lease.verifySignature()) {
      logger.warnEcho("Signature validation for offline lease information FAILED! Unable use the offline lease.");
      return null;
    }
    return lease;
  }

  public final Calendar getLastRedeployTime() {
    return lastRedeployTime;
  }

  public final Calendar getLastRemoteSyncTime() {
    return lastRemoteSyncTime;
  }

  /**
   * Returns -1 for online leases. Otherwise it returns whole days by truncating division, so a
   * window of 30 days and 23 hours yields 30. LeaseManager requests this many days for the
   * replacement lease during migration.
   */
  public final int getLeaseDays() {
    if (!offline) {
      return -1;
    }
    final long millisInDay = TimeUnit.DAYS.toMillis(1);
    final long leaseMillis = validUntil.getTimeInMillis() - validFrom.getTimeInMillis();
    return (int) (leaseMillis / millisInDay);
  }

  /**
   * Collects a lease's fields from a server reply or from storage. build keeps the offline flag
   * and signature given; buildUnsigned makes a lease with no signature, which never verifies.
   */
  public static final class LeaseBuilder {
    private String clientGuid;
    private String licenseKey;
    private Long leaseId;
    private String clientRandomness;
    private byte[] clientRandomnessBytes;
    private String serverRandomness;
    private byte[] signature;
    private Calendar validFrom;
    private Calendar validUntil;
    private boolean offline;
    private String licensee;
    private String orderId;
    private Integer seatCount;
    private String serverGuid;
    private String serverVersion;
    private List<String> zeroIds;
    private String seatPoolType;
    private boolean evaluationLicense;
    private Calendar lastRedeployTime;
    private Calendar lastRemoteSyncTime;
    private boolean retainLease;

    public LeaseBuilder clientGuid(String value) { clientGuid = value; return this; }
    public LeaseBuilder licenseKey(String value) { licenseKey = value; return this; }
    public LeaseBuilder leaseId(Long value) { leaseId = value; return this; }
    public LeaseBuilder clientRandomness(String value) { clientRandomness = value; return this; }
    public LeaseBuilder clientRandomnessBytes(byte[] value) { clientRandomnessBytes = value; return this; }
    public LeaseBuilder serverRandomness(String value) { serverRandomness = value; return this; }
    public LeaseBuilder signature(byte[] value) { signature = value; return this; }
    public LeaseBuilder validFrom(Calendar value) { validFrom = value; return this; }
    public LeaseBuilder validUntil(Calendar value) { validUntil = value; return this; }
    public LeaseBuilder offline(boolean value) { offline = value; return this; }
    public LeaseBuilder licensee(String value) { licensee = value; return this; }
    public LeaseBuilder orderId(String value) { orderId = value; return this; }
    public LeaseBuilder seatCount(Integer value) { seatCount = value; return this; }
    public LeaseBuilder serverGuid(String value) { serverGuid = value; return this; }
    public LeaseBuilder serverVersion(String value) { serverVersion = value; return this; }
    public LeaseBuilder zeroIds(List<String> value) { zeroIds = value; return this; }
    public LeaseBuilder seatPoolType(String value) { seatPoolType = value; return this; }
    public LeaseBuilder evaluationLicense(boolean value) { evaluationLicense = value; return this; }
    public LeaseBuilder lastRedeployTime(Calendar value) { lastRedeployTime = value; return this; }
    public LeaseBuilder retainLease(boolean value) { retainLease = value; return this; }

    public LicenseLease build() {
      return new LicenseLease(this, offline);
    }

    public LicenseLease buildUnsigned() {
      signature = null;
      return new LicenseLease(this, offline);
    }
  }

}
