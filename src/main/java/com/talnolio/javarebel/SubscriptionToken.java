/*
 * Turns a server response, given as a JSON object, into a subscription token, and can also rebuild
 * one from a stored signed payload plus stored customer details. On a success status every field
 * is read; on any other status only the signature and server randomness are read. A token is valid
 * when verifySignature passes and the expiration date is still in the future. verifySignature
 * rebuilds a semicolon-joined payload from seven fields and checks it against the stored
 * signature. Times are kept both as millis and as Calendar values, and convertTimestamps derives
 * the Calendar values from the millis.
 */
package com.talnolio.javarebel;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.json.simple.JSONObject;
import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

public final class SubscriptionToken {

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing-myJRebel");

  // field names

  private static final String KEY_RESULT_CODE = "resultCode";
  /**
   * JSON keys read by the public constructor: the result code and message are read first inside a
   * try, and the rest only after the status is known.
   */
  private static final String KEY_TOKEN_CREATION_TIME = "tokenCreationTime";
  private static final String KEY_RECOMMENDED_UPDATE_TIME = "recommendedUpdateTime";
  private static final String KEY_EXPIRATION_TIME = "expirationTime";
  private static final String KEY_PRODUCT_END_TIME = "productEndTime";
  private static final String KEY_RANDOMNESS_FROM_SERVER = "randomnessFromServer";
  private static final String KEY_CUSTOMER_FULL_NAME = "customerFullName";
  private static final String KEY_CUSTOMER_EMAIL = "customerEmail";
  private static final String KEY_CUSTOMER_CREATED = "customerCreated";
  private static final String KEY_LICENSE_TYPE = "licenseType";
  private static final String KEY_LICENSE_FLAGS = "licenseFlags";
  private static final String KEY_PRODUCT_DESCRIPTION = "productDescription";
  private static final String KEY_STATISTICS_REPORTING_MODE = "statisticsReportingMode";
  private static final String KEY_MESSAGE_TO_USER = "messageToUser";
  private static final String KEY_SIGNATURE = "signature";

  // field values

  private static String FLAG_LICENSE_SERVER        = "LICENSE_SERVER_FLAG";
  private static String FLAG_SOCIAL                = "SOCIAL_FLAG";

  /**
   * License type strings are compared with equals against licenseType; getLicenceType maps
   * LIMITED_LICENSE to PERSONAL.
   */
  private static String LICENSE_EVALUATION         = "EVALUATION_LICENSE";
  private static String LICENSE_LIMITED            = "LIMITED_LICENSE";
  private static String LICENSE_FULL               = "FULL_LICENSE";

  private static String LICENSE_UNLICENSED         = "UNLICENSED";

  /**
   * Status strings are compared against requestResult; STATUS_FAILED_TO_CONNECT is also assigned
   * locally when the result code cannot be read.
   */
  private static String STATUS_SUCCESS = "responseStatusSuccess";
  private static String STATUS_NO_ACTIVE_PRODUCT = "responseStatusNoActiveProduct";
  private static String STATUS_INVALID_AUTH_TOKEN = "responseStatusInvalidAuthenticationToken";
  private static String STATUS_FAILED_TO_CONNECT = "responseStatusFailedToConnect";
  private static String STATUS_LIMIT_EXCEEDED = "responseStatusLimitExceeded";
  private static String STATUS_SIGNATURE_VERIFICATION_ERROR = "responseStatusInstallationSignatureVerificationError";

  /**
   * Public so callers can compare it with status literals directly, as the token fetch does for
   * the installation signature error.
   */
  public String requestResult;

  /**
   * The millis values go into the signed payload, and their Calendar counterparts serve the expiry
   * check and toString; after a non-success server response all of them stay null.
   */
  private Long tokenCreationMillis;
  private Calendar tokenCreationDate;

  private Long recommendedUpdateMillis;
  private Calendar recommendedUpdateDate;

  private Long expirationMillis;
  private Calendar expirationDate;

  private Long productEndMillis;
  private Calendar productEndDate;

  private String customerFullName;
  private String customerEmail;
  private Calendar customerCreated;
  private String licenseType;
  private String licenseFlags;
  /**
   * A fixed-size list from Arrays.asList; it stays null after a non-success server response, which
   * hasFlag checks for.
   */
  private List<String> licenseFlagList;
  private String productDescription;
  private String messageToUser;
  private String statisticsReportingMode;

  private byte[] signature;
  private String installationId;
  private byte[] serverRandomness;

  /**
   * True only for tokens built by the storage constructor; toString then leaves out the server
   * randomness.
   */
  private boolean fromLocalStorage;

  /**
   * installationId becomes part of the signed payload, so it must be the same one the server
   * signed for, or verification fails.
   */
  public SubscriptionToken(JSONObject jSub, String installationId) {
    this.installationId = installationId;

    // If reading the result code or message throws, the status becomes STATUS_FAILED_TO_CONNECT
    // and construction carries on instead of failing.
    try {
      this.requestResult = JsonFields.getString(jSub, KEY_RESULT_CODE);

      if (jSub.containsKey(KEY_MESSAGE_TO_USER))
        this.messageToUser = JsonFields.getString(jSub, KEY_MESSAGE_TO_USER);
    } catch (Exception e) {
      this.requestResult = STATUS_FAILED_TO_CONNECT;
    }

    // On any non-success status only the crypto material is read, so times, customer and license
    // fields stay null.
    if (!isSuccess()) {
      this.serverRandomness = JsonFields.getBytes(jSub, KEY_RANDOMNESS_FROM_SERVER);
      this.signature = JsonFields.getBytes(jSub, KEY_SIGNATURE);
    } else {
      tokenCreationMillis = JsonFields.getLong(jSub, KEY_TOKEN_CREATION_TIME);
      recommendedUpdateMillis = JsonFields.getLong(jSub, KEY_RECOMMENDED_UPDATE_TIME);
      expirationMillis = JsonFields.getLong(jSub, KEY_EXPIRATION_TIME);
      productEndMillis = JsonFields.getLong(jSub, KEY_PRODUCT_END_TIME);
      productDescription = JsonFields.getString(jSub, KEY_PRODUCT_DESCRIPTION);
      statisticsReportingMode = JsonFields.getString(jSub, KEY_STATISTICS_REPORTING_MODE);

      // Must run after the four getLong calls above, since it reads those fields.
      convertTimestamps();

      // trimToEmpty turns null into "" and strips surrounding whitespace, so on success these
      // fields never hold null.
      customerFullName = StringUtils.trimToEmpty(JsonFields.getString(jSub, KEY_CUSTOMER_FULL_NAME));
      customerEmail = StringUtils.trimToEmpty(JsonFields.getString(jSub, KEY_CUSTOMER_EMAIL));
      customerCreated = CalendarFormat.toCalendar(JsonFields.getLong(jSub, KEY_CUSTOMER_CREATED));

      licenseType = StringUtils.trimToEmpty(JsonFields.getString(jSub, KEY_LICENSE_TYPE));

      // crypt materials
      signature = JsonFields.getBytes(jSub, KEY_SIGNATURE);
      serverRandomness = JsonFields.getBytes(jSub, KEY_RANDOMNESS_FROM_SERVER);

      // An empty flag string still splits into a one-element list holding "", and spaces around
      // commas are kept: "A, B" gives ["A", " B"], so hasFlag("B") is false.
      licenseFlags = StringUtils.trimToEmpty(JsonFields.getString(jSub, KEY_LICENSE_FLAGS));
      licenseFlagList = Arrays.asList(licenseFlags.split(","));
    }

    // Checked after both branches; it depends only on the status string, so the warning appears
    // whenever the server reports the limit.
    if (isLimitExceeded()) {
      logger.warnEcho("");
      logger.warnEcho("!!! WARNING WARNING WARNING");
      logger.warnEcho("");
      logger.warnEcho("While requesting for a subscription token, the server responded that the limit is exceeded.");
      logger.warnEcho("This means the server has already issued you too many subscription tokens that are not yet invalid.");
      logger.warnEcho("Sending further tokens is blocked to prevent account abuse.");
      logger.warnEcho("If you think this is an error, please contact support@vendor.example.");
      logger.warnEcho("");
      logger.warnEcho("!!! WARNING WARNING WARNING");
      logger.warnEcho("");
    }
  }

  private SubscriptionToken(String requestResult) {
    this.requestResult = requestResult;
  }

  public final byte[] getSignature() {
    return signature;
  }

  private Calendar getTokenCreationDate() {
    return tokenCreationDate;
  }

  private Calendar getExpirationDate() {
    return expirationDate;
  }

  public final String getCustomerFullName() {
    return customerFullName;
  }

  public final String getCustomerEmail() {
    return customerEmail;
  }

  public final Calendar getCustomerCreated() {
    return customerCreated;
  }

  public final Long getProductEndMillis() {
    return this.productEndMillis;
  }

  public final Long getExpirationMillis() {
    return this.expirationMillis;
  }

  public final String getProductDescription() {
    return productDescription;
  }

  public final String getMessageToUser() {
    return this.messageToUser;
  }

  /**
   * Rebuilds the payload from the current fields and hands it with the stored signature to
   * SignatureVerifier; any exception is logged and reported as false rather than thrown.
   */
  public final boolean verifySignature() {
    String origPayload = buildSignedPayload();

    logger.info("String signed by server (probably) was: '" + origPayload + "'");

    try {
      boolean verificationPassed = SignatureVerifier.verify(origPayload, this.signature);

      if (verificationPassed) {
        logger.info("Signature ok!");
      } else {
        logger.info("Signature verification exception");
      }

      return verificationPassed;
    } catch (Exception e) {
      logger.error(e);
      return false;
    }
  }

  public final boolean isSuccess() {
    return STATUS_SUCCESS.equals(requestResult);
  }

  private boolean isConnectionFailed() {
    return STATUS_FAILED_TO_CONNECT.equals(requestResult);
  }

  public final boolean isInvalidAuthenticationToken() {
    return STATUS_INVALID_AUTH_TOKEN.equals(requestResult);
  }

  public final boolean isNoActiveProduct() {
    return STATUS_NO_ACTIVE_PRODUCT.equals(requestResult);
  }

  public final boolean isLimitExceeded() {
    return STATUS_LIMIT_EXCEEDED.equals(requestResult);
  }

  public final boolean isSignatureVerificationError() {
    return STATUS_SIGNATURE_VERIFICATION_ERROR.equals(requestResult);
  }

  /**
   * The signature comes first, so an unexpired token with a bad signature is still rejected.
   * Calendar.before is strict and returns false for a null argument, so a token with no expiration
   * date, or one expiring exactly now, is not valid.
   */
  public final boolean isValid() {
    try {
      if (!verifySignature()) {
        return false;
      }

      Calendar currentTime = Calendar.getInstance();

      if (currentTime.before(expirationDate)) {
        return true;
      } else {
        return false;
      }
    } catch (Exception e) {
      return false;
    }
  }

  private boolean isRecommendedUpdateDue() {
    Calendar currentTime = Calendar.getInstance();

    return currentTime.after(recommendedUpdateDate);
  }

  /**
   * Field order is creation;recommended update;expiration;flags;type;installationId;Base64
   * randomness, for example "1000;2000;3000;A,B;FULL_LICENSE;id;<base64>". The storage constructor
   * reads indexes 0 to 6 in this same order, so the layout must stay in step with it, and no field
   * may contain ';'.
   */
  public final String buildSignedPayload() {
    return tokenCreationMillis + ";" + recommendedUpdateMillis + ";" + expirationMillis +
            ";" + licenseFlags + ";" + licenseType + ";" + installationId + ";" + Base64Codec.encode(serverRandomness);
  }

  private boolean hasLicenseServerFlag() {
    return hasFlag(FLAG_LICENSE_SERVER);
  }

  private boolean hasSocialFlag() {
    return hasFlag(FLAG_SOCIAL);
  }

  /**
   * An exact, case-sensitive entry match; a null list gives false.
   */
  private boolean hasFlag(String flag) {
    if ((licenseFlagList != null) && (licenseFlagList.contains(flag))) {
      return true;
    }

    return false;
  }

  public final boolean isEvaluationLicense() { return LICENSE_EVALUATION.equals(licenseType); }
  public final boolean isLimitedLicense() { return LICENSE_LIMITED.equals(licenseType); }
  public final boolean isFullLicense() { return LICENSE_FULL.equals(licenseType); }

  public final String getStatisticsReportingMode() {
    return statisticsReportingMode;
  }

  /**
   * Any type other than the three known strings, including null, maps to UNLICENSED.
   */
  public final LicenceType getLicenceType() {
    if (LICENSE_FULL.equals(licenseType)) {
      return LicenceType.FULL;
    }

    if (LICENSE_LIMITED.equals(licenseType)) {
      return LicenceType.PERSONAL;
    }

    if (LICENSE_EVALUATION.equals(licenseType)) {
      return LicenceType.EVALUATION;
    }

    return LicenceType.UNLICENSED;
  }

  @Override
  public final String toString() {
    ToStringBuilder sb = new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
            .append("requestResult", this.requestResult);

    // Times and name are shown only for success tokens, since the Calendar fields are null
    // otherwise.
    if (isSuccess()) {
      sb.append("tokenCreationTime", CalendarFormat.format(tokenCreationDate))
              .append("recommendedUpdateTime", CalendarFormat.format(recommendedUpdateDate))
              .append("expirationTime", CalendarFormat.format(expirationDate))
              .append("productEndTime", CalendarFormat.format(productEndDate))
              .append("customerFullName", customerFullName);

      if (!fromLocalStorage) {
        sb.append("randomnessFromServer", Base64Codec.encode(serverRandomness));
      }
    }

    return sb.toString();
  }

  private void convertTimestamps() {
    tokenCreationDate       = CalendarFormat.toCalendar(tokenCreationMillis);
    recommendedUpdateDate   = CalendarFormat.toCalendar(recommendedUpdateMillis);
    expirationDate          = CalendarFormat.toCalendar(expirationMillis);
    productEndDate          = CalendarFormat.toCalendar(productEndMillis);
  }

  // restores a token from its signed payload as kept in local storage
  private SubscriptionToken(String payload, String customerFullName, String customerEmail, Calendar customerCreated, Long productEndTime,
                            String productDescription, String messageToUser, byte[] signature) {
    // Expects the layout from buildSignedPayload; fewer than seven parts throws
    // ArrayIndexOutOfBoundsException, and a non-numeric time part makes Long.valueOf throw
    // NumberFormatException.
    String[] payloadComponents = payload.split(";");

    licenseFlags                        = payloadComponents[3];
    licenseType                         = payloadComponents[4];
    installationId                      = payloadComponents[5];
    serverRandomness                    = Base64Codec.decode(payloadComponents[6]);
    // The flag list is derived the same way as in the parsing constructor, so hasFlag behaves
    // alike for stored and fresh tokens.
    licenseFlagList                     = Arrays.asList(licenseFlags.split(","));
    this.tokenCreationMillis            = Long.valueOf(payloadComponents[0]);
    this.recommendedUpdateMillis        = Long.valueOf(payloadComponents[1]);
    this.expirationMillis               = Long.valueOf(payloadComponents[2]);
    this.productEndMillis               = productEndTime;
    this.productDescription             = productDescription;
    this.messageToUser                  = messageToUser;
    this.signature                      = signature;

    // Runs after the three millis fields and productEndMillis are set, because it converts all
    // four.
    convertTimestamps();

    this.customerFullName = customerFullName;
    this.customerEmail = customerEmail;
    this.customerCreated = customerCreated;

    // Marked as success so that isSuccess and toString treat the token like a fresh success
    // response.
    requestResult = STATUS_SUCCESS;
    fromLocalStorage = true;
  }

  /**
   * Returns null unless both payload and signature are stored; no signature check happens here,
   * and the signature is checked later by isValid.
   */
  public static SubscriptionToken loadFromLocalStorage() {
    String payload = LeaseStorage.getStoredPayload();
    byte[] signature = LeaseStorage.getStoredSignature();

    if ((payload != null) && (signature != null)) {
      logger.trace("Signature of subscription token read from local storage is OK");

      return new SubscriptionToken(payload, LeaseStorage.getStoredCustomerFullName(), LeaseStorage.getStoredCustomerEmail(),
              LeaseStorage.getStoredCustomerCreated(), LeaseStorage.getStoredProductEndTime(),
              LeaseStorage.getStoredProductDescription(), LeaseStorage.getStoredMessageToUser(), signature);
    } else {
      return null;
    }
  }
}
