/*
 * Talks to a license server over HTTP to check license status, acquire, update and delete leases,
 * report usage statistics and read feature flags. The constructor splits the configured URL into a
 * server root and a trailing token, and drops the root when its host matches a blocked-domain
 * list. Each call builds a FormRequest through newSignedRequest, which adds the token, an
 * installation GUID, the client time and a hash of GUID and time, then passes it to sendRequest as
 * POST, DELETE or GET. sendRequest buffers the response, parses its JSON and turns non-200
 * statuses, non-SUCCESS codes and unsupported protocol versions into LeaseException or
 * Licensing.ActivationException. Lease replies then go through leaseBuilderFrom and finishLease,
 * which reject leases failing their signature or time checks.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.conf.LicenseConfig;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.licensing.LicenseType;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.zeroturnaround.http.ProxyProvider;
import org.zeroturnaround.javarebel.IDENotifications;
import org.zeroturnaround.javarebel.IDENotificationsFactory;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.javarebel.StatisticsCollector;

/**
 * Implements Closeable because it holds the HTTP client built in the constructor; close shuts that
 * client down and ignores any IOException.
 */
public final class LicenseServerClient implements Closeable {

    private static final LicensingLogger LOG = LicensingLoggerFactory.getInstance("Licensing-LS");

    /**
     * Sent as clientProtocolVersion on every signed request; the server's own version in replies
     * is checked separately by isSupportedProtocol, which accepts 1.0 and 1.1.
     */
    private static final String PROTOCOL_VERSION = "1.1";

    /** Request paths, appended to the server root URL */
    private static final String URL_PENDING = "/api/rebel-client/state/%s";
    private static final String URL_LICENSE_STATUS = "/jrebel/license-status";
    private static final String URL_NEW_LEASES = "/jrebel/leases";
    /**
     * The %s is filled with the lease id from LicenseLease.getLeaseId; both updateLease and
     * deleteLease use it.
     */
    private static final String URL_LEASE = "/jrebel/leases/%s";
    private static final String URL_STATISTICS = "/jrebel/statistics";
    private static final String URL_BULK_STATISTICS = "/agent/bulk-statistics";
    private static final String URL_FEATURES = "/agent/features";
    private static final String URL_ON_REACTIVATE = "/agent/on-reactivate";
    private static final String URL_ON_MIGRATE = "/agent/client-migrated";
    /**
     * Filled with serverRootUrl, then token, so the availability ping goes to the configured URL
     * without its trailing slashes.
     */
    private static final String URL_PING = "%s/%s";

    /** The security token configuration parameter */
    private final String token;

    /**
     * Built once in the constructor from the proxy provider and LicenseConfig's client settings,
     * and shared by every request, including checkServerAvailability.
     */
    private final CloseableHttpClient httpClient;
    
    /**
     * Null when the configured URL is blank, cannot be parsed, or its host fails isTrustedHost;
     * isServerRootUrlSet reports this.
     */
    private String serverRootUrl;

    /**
     * Delegates with no proxy provider, so HttpClientFactory receives null.
     */
    private LicenseServerClient(String serverUrl) {
        this(serverUrl, null);
    }

    protected LicenseServerClient( String serverUrl, ProxyProvider proxyProvider) {

        // Example: for a URL ending ".../root/abc//", trailing slashes are stripped to
        // ".../root/abc", the root becomes ".../root" and the token "abc". A URL with no slash,
        // such as "abc", keeps "abc" as the root, which extractHost rejects, and gets an empty
        // token.
        String strippedUrl = StringUtils.stripEnd(serverUrl, "/");
        String serverRootUrl = StringUtils.substringBeforeLast(strippedUrl, "/");
        this.serverRootUrl = isTrustedHost(serverRootUrl) ? serverRootUrl : null;
        
        // The token is everything after the last slash; it is empty when the URL has no slash.
        this.token = StringUtils.substringAfterLast(strippedUrl, "/");

        httpClient = HttpClientFactory.create(proxyProvider, LicenseConfig.getHttpClientConfig());

        // toString includes the token and installation GUID, so both appear in this info log line.
        LOG.info("Created new LicenseServer client ({})", this);
    }

    /**
     * Returns false when no host can be extracted, or when the last two dot-separated labels of
     * the host equal a decoded list entry; in that case it also clears LeaseStorage. Example: host
     * "a.b.c" compares "b.c", while a host with no dot, such as "localhost", skips the comparison
     * and returns true.
     */
    private static boolean isTrustedHost(String serverRootUrl) {
        String host = extractHost(serverRootUrl);
        if(host == null) {
            return false;
        }
        // split takes a regular expression, so the dot must be escaped.
        String[] labels = host.split("\\.");
        if(labels.length > 1) {
            String topDomain = labels[labels.length - 2] + "." + labels[labels.length - 1];
            String[] blockedDomains = {"bGFueXVzLmNvbQ==", "cWlueGkxOTkyLmNu"};
            for(String blockedDomain : blockedDomains) {
                if(new String(Base64.decodeBase64(blockedDomain)).equals(topDomain)) {
                    LeaseStorage.clearStorage();
                    return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Returns null for blank input and for anything URI.create or toURL rejects, such as a
     * relative address with no scheme; the error is only logged at debug level.
     */
    private static String extractHost(String serverRootUrl) {
        if (StringUtils.isBlank(serverRootUrl)) {
            return null;
        }
        try {
            URL url = URI.create(serverRootUrl).toURL();
            return url.getHost();
        } catch (Exception e) {
            LOG.debug("Invalid url: '{}'. Message: {}", serverRootUrl, e.getMessage());
            return null;
        }
    }

    /**
     * Token-level license status.
     */
    final LicenseStatus getLicenseStatus(String definedUserId, String installationId)
            throws LeaseException, Licensing.ActivationException {

        LOG.info("doGetLicenseStatus to {} ..", serverRootUrl);

        // Uses the caller's installationId for both the guid parameter and the signature, whereas
        // newRequest always uses ClientDefaults.getInstallationGuid.
        FormRequest request = newSignedRequest(URL_LICENSE_STATUS, serverRootUrl, installationId);
        // Params live in a LinkedHashMap, so this replaces any definedUserId that newSignedRequest
        // took from LicenseConfig and keeps that key's original position.
        request.addParam("definedUserId", definedUserId);

        JSONObject response = sendRequest(request.asPost());

        // sendRequest has already rejected every non-SUCCESS code except MIGRATE before the
        // response reaches LicenseStatus.
        return new LicenseStatus(response);
    }

    /**
     * sendRequest raises these codes as LeaseException rather than as an activation failure.
     */
    private static boolean isRetryableError(String code) {
        return "OPTIMISTIC_LOCKING_EXCEPTION".equals(code)
                    || "LEASE_EXPIRED".equals(code);
    }

    /**
     * Statuses that toActivationException maps to their own activation code; sendRequest checks
     * this list together with isOfflineLeasesForbidden before falling back to code 5.
     */
    private static boolean isKnownLicenseError(final String status) {
        return "REBEL_CLIENT_CONFIRMED".equals(status)
                    || "REBEL_CLIENT_PENDING".equals(status)
                    || "REBEL_CLIENT_TIMED_OUT".equals(status)
                    || "CONFIRMATION_EMAIL_FAILED".equals(status)
                    || "REBEL_CLIENT_ACTIVATED".equals(status)
                    || "SEAT_RESERVED_LESS_THAN_A_HOUR_AGO".equals(status)
                    || "REBEL_USER_BLOCKED".equals(status);
    }

    /**
     * Maps a server status to an activation code and a message from LicensingMessages. Example:
     * "REBEL_CLIENT_PENDING" gives 12, "OFFLINE_LEASES_FORBIDDEN" gives 25, and any unrecognised
     * status, including null, gives 5.
     */
    private static Licensing.ActivationException toActivationException(final String status) {
        int activationCode;
        LicensingMessage message;
        if ("REBEL_CLIENT_CONFIRMED".equals(status)) {
            activationCode = 13;
        } else if ("REBEL_CLIENT_PENDING".equals(status)) {
            activationCode = 12;
        } else if ("REBEL_CLIENT_TIMED_OUT".equals(status)) {
            activationCode = 14;
        } else if ("CONFIRMATION_EMAIL_FAILED".equals(status)) {
            activationCode = 15;
        } else if ("REBEL_CLIENT_ACTIVATED".equals(status)) {
            activationCode = 16;
        } else if ("SEAT_RESERVED_LESS_THAN_A_HOUR_AGO".equals(status)) {
            activationCode = 22;
        } else if ("REBEL_USER_BLOCKED".equals(status)) {
            activationCode = 23;
        } else if (isOfflineLeasesForbidden(status)) {
            activationCode = 25;
        } else {
            activationCode = 5;
        }
        message = LicensingMessages.messageFor(status, null);
        // Codes that Licensing.ActivationException classes as managed-license pending are wrapped
        // in LeaseRenewalException, so callers can tell them apart by type.
        if (Licensing.ActivationException.isManagedLicensePendingCode(activationCode)) {
            return new LeaseRenewalException(activationCode, message);
        } else {
            return new Licensing.ActivationException(activationCode, null, message);
        }
    }

    private static int errorCodeOf(final String status) {
        if ("REBEL_CLIENT_CONFIRMED".equals(status)) {
            return 13;
        } else if ("REBEL_CLIENT_PENDING".equals(status)) {
            return 12;
        } else if ("REBEL_CLIENT_TIMED_OUT".equals(status)) {
            return 14;
        } else if ("CONFIRMATION_EMAIL_FAILED".equals(status)) {
            return 15;
        } else if ("REBEL_CLIENT_ACTIVATED".equals(status)) {
            return 16;
        } else if ("SEAT_RESERVED_LESS_THAN_A_HOUR_AGO".equals(status)) {
            return 22;
        } else if ("REBEL_USER_BLOCKED".equals(status)) {
            return 23;
        } else if (isOfflineLeasesForbidden(status)) {
            return 25;
        }
        return 5;
    }

    /**
     * Acquires a lease
     *
     * @param oldDefinedUserId Email address of old user
     * @param oldGuid GUID of old user
     * @return the acquired lease
     */
    @Nonnull
    final LicenseLease acquireReplacementLease(String oldDefinedUserId, String oldGuid) throws LeaseException, Licensing.ActivationException {
        // Passing -1 makes acquireLease request a regular lease, while the old user id and GUID
        // are sent as extra parameters.
        return acquireLease(-1, oldDefinedUserId, oldGuid);
    }
        
    /**
     * Acquires an offline lease
     *
     * @param leaseDuration Offline duration in days.
     * @return the acquired lease
     */
    @Nonnull
    final LicenseLease acquireOfflineLease(int leaseDuration) throws LeaseException, Licensing.ActivationException {
        // No old identity is sent; a duration of 0 still counts as offline because acquireLease
        // tests offlineDays >= 0.
        return acquireLease(leaseDuration, null, null);
    }

    /**
     * Acquires a regular lease (non-offline) or an offline lease.
     *
     * @param offlineDays Offline license duration in days. Value ">= 0" denotes offline license.
     * @param oldDefinedUserId previous user id, sent when not null
     * @param oldGuid previous installation GUID, sent when not null
     * @return the acquired lease
     */
    @Nonnull
    private LicenseLease acquireLease(int offlineDays, String oldDefinedUserId, String oldGuid)
            throws LeaseException, Licensing.ActivationException {

        LOG.info("doAcquireLease to {}, offline: {}", serverRootUrl, offlineDays);

        FormRequest request = newRequest(URL_NEW_LEASES);

        // Negative values, such as the -1 from acquireReplacementLease, add no offline parameters.
        if (offlineDays >= 0) {
            request.addParam("offline", Boolean.TRUE.toString());
            request.addParam("offlineDays", String.valueOf(offlineDays));
        }

        if (oldDefinedUserId != null) {
            request.addParam("oldDefinedUserId", oldDefinedUserId);
        }
        if (oldGuid != null) {
            request.addParam("oldGuid", oldGuid);
        }

        // Eight random bytes, Base64 encoded, sent to the server and also stored in the new lease
        // as its client randomness.
        String randomness = Base64Codec.encode(Base64Codec.randomBytes(8));
        request.addParam("randomness", randomness);

        JSONObject response = sendRequest(request.asPost());

        LicenseStatus.LeaseData data = new LicenseStatus.LeaseData(response);

        LOG.info("License registered to {}. License type: {}, LS version: {}, LS guid: {}, License orderId: {}, zero-ids: {}",
                data.licensee, data.licenseType, data.serverVersion, data.serverGuid, data.orderId, data.zeroIds);

        // Licensee, order id and the other identity fields come from the response here, unlike
        // updateLease, which copies them from the existing lease.
        return finishLease(
                data,
                leaseBuilderFrom(data)
                        .clientRandomness(randomness).licensee(data.licensee).orderId(data.orderId)
                        .zeroIds(data.zeroIds)
                        .seatPoolType(data.seatPoolType)
                        .lastRedeployTime(data.lastRedeployTime)
                        .evaluationLicense(data.evaluationLicense));
    }

    private LicenseLease buildLease(final LicenseStatus.LeaseData data, final String packageRandomness) throws LeaseException {
        LicenseLease.LeaseBuilder builder = leaseBuilderFrom(data)
                .clientRandomness(packageRandomness)
                .licensee(data.licensee)
                .orderId(data.orderId)
                .zeroIds(data.zeroIds)
                .seatPoolType(data.seatPoolType)
                .lastRedeployTime(data.lastRedeployTime)
                .evaluationLicense(data.evaluationLicense);
        return finishLease(data, builder);
    }

    private LicenseLease renewLease(final LicenseLease newLease, final LicenseStatus.LeaseData data) throws LeaseException {
        LicenseLease.LeaseBuilder builder = leaseBuilderFrom(data)
                .licensee(newLease.getLicensee())
                .orderId(newLease.getOrderId())
                .zeroIds(newLease.getZeroIds())
                .clientRandomness(newLease.getClientRandomness())
                .seatPoolType(newLease.getSeatPoolType())
                .lastRedeployTime(newLease.getLastRedeployTime())
                .evaluationLicense(newLease.isEvaluationLicense());
        return finishLease(data, builder);
    }

    /**
     * Sets the fields shared by every lease built from a response. The response's client
     * randomness is decoded into bytes separately from the clientRandomness string each caller
     * sets. seatCount falls back to the LS_FLOATING code when licenseType is missing, and the
     * lease is marked offline only for the MIGRATE code, which sendRequest returns without its
     * SUCCESS or protocol checks.
     */
    private static LicenseLease.LeaseBuilder leaseBuilderFrom(final LicenseStatus.LeaseData data) {
        return new LicenseLease.LeaseBuilder().licenseKey(data.licenseKey)
                        .leaseId(data.leaseId).validFrom(data.validFrom).validUntil(data.validUntil)
                        .serverRandomness(data.serverRandomness)
                        .clientRandomnessBytes(Base64Codec.decode(data.clientRandomness))
                        .seatCount(data.licenseType != null ? data.licenseType : LicenseType.LS_FLOATING.getCode())
                        .serverGuid(data.serverGuid)
                        .serverVersion(data.serverVersion)
                        .retainLease(data.retainLease)
                        .offline("MIGRATE".equals(data.code));
    }

    @Nonnull
    private static LicenseLease finishLease(final LicenseStatus.LeaseData data, final LicenseLease.LeaseBuilder builder) throws LeaseException {
        LicenseLease lease;

        // A signed response adds signature and client GUID before build, and an unsigned one uses
        // buildUnsigned.
        if (data.signed) {
            lease = builder.signature(data.signature).clientGuid(data.clientGuid).build();
        } else {
            lease = builder.buildUnsigned();
        }

        // Both kinds must pass verifySignature and isValidNow, so finishLease never returns a
        // lease that fails either check.
        if ( !lease.verifySignature() || !lease.isValidNow()) {
            throw new LeaseException("Lease is not valid!");
        }

        return lease;
    }

    /**
     * Writes the notice through warnEcho, framed by asterisk lines; sendRequest calls it just
     * before notifyLicenseServerTooOld.
     */
    private static void warnLicenseServerTooOld() {
        LOG.warnEcho("*******************");
        LOG.warnEcho("*******************");
        LOG.warnEcho("License Server 3 or newer required.");
        LOG.warnEcho("JRebel {} does not support this License Server version.", RebelConf.getRebelVersion());
        LOG.warnEcho("Contact your administrator to upgrade to License Server 3.");
        LOG.warnEcho("*******************");
        LOG.warnEcho("*******************");
    }

    /**
     * Any exception from the IDE notification is logged and dropped, so sendRequest still goes on
     * to throw its activation failure.
     */
    private static void notifyLicenseServerTooOld() {
        try {
            IDENotificationsFactory.getInstance().notify("License Server 3 or newer required",
                    new StringBuilder()
                            .append("JRebel ")
                            .append(RebelConf.getRebelVersion())
                            .append(" does not support this License Server version.\n")
                            .append("Contact your administrator to upgrade to License Server 3.")
                            .toString(),
                    IDENotifications.IDENotificationLevel.ERROR, IDENotifications.IDENotificationType.LICENSE_SERVER);
        } catch (Exception exception) {
            LOG.warn("IdeNotification failed", exception);
        }
    }

    private static String newRandomToken() {
        return Base64Codec.encode(Base64Codec.randomBytes(8));
    }

    /**
     * Update an existing lease (usually used to validate it).
     *
     * @return a new lease object
     */
    final LicenseLease updateLease(LicenseLease lease) throws LeaseException, Licensing.ActivationException {
        LOG.info("updateLease to {} ..", serverRootUrl);

        // The lease id goes straight into the request path.
        String url = String.format(URL_LEASE, lease.getLeaseId().toString());

        JSONObject response = sendRequest(newRequest(url).asPost());

        LicenseStatus.LeaseData data = new LicenseStatus.LeaseData(response);

        // The response's server and client randomness must pass SignatureVerifier.verify before
        // any lease is built; otherwise this throws LeaseException.
        if ( !SignatureVerifier.verify(data.serverRandomness, data.clientRandomness)) {
            throw new LeaseException("Signature validation failed!");
        }

        // Licensee, order id, zero-ids, client randomness, seat pool, last redeploy time and
        // evaluation flag are carried over from the existing lease; only the fields set by
        // leaseBuilderFrom come from the response.
        return finishLease(
                data,
                leaseBuilderFrom(data)
                    .licensee(lease.getLicensee())
                    .orderId(lease.getOrderId())
                    .zeroIds(lease.getZeroIds())
                    .clientRandomness(lease.getClientRandomness())
                    .seatPoolType(lease.getSeatPoolType())
                    .lastRedeployTime(lease.getLastRedeployTime())
                    .evaluationLicense(lease.isEvaluationLicense()));
    }

    /**
     * Reports a single redeploy with its turnaround time; any Exception, including activation
     * errors, is logged as a warning and not propagated.
     */
    final void submitRedeployStatistics(StatisticsCollector.RedeployStatisticsEvent event) {
        LOG.trace("submitStatistics to {} ..", serverRootUrl);

        try {
            FormRequest request = newRequest(URL_STATISTICS);
            request.addParam("redeploys", "1");
            request.addParam("duration", String.valueOf(event.getTurnaroundTime()));

            sendRequest(request.asPost());
        } catch (Exception ex) {
            LOG.warn("Unable to submit statistics to License Server. Error: {}", ex.getMessage());
        }
    }

    /**
     * Unlike submitRedeployStatistics, failures propagate to the caller as LeaseException or
     * Licensing.ActivationException.
     */
    final void submitBulkStatistics(int sessionDuration, List<DailyUsageStat> reloads)
            throws LeaseException, Licensing.ActivationException {
        LOG.debug("bulkStatistics duration: {}, reloads: {}", sessionDuration, reloads);
        FormRequest request = newRequest(URL_BULK_STATISTICS);
        request.addParam("duration", String.valueOf(sessionDuration));
        request.addParam("redeploys", encodeReloadStatistics(reloads));
        sendRequest(request.asPost());
    }

    /**
     * Encodes each stat as a two-element array of epoch milliseconds and count. Example: time 1000
     * with 3 reloads and time 2000 with 5 give [[1000,3],[2000,5]]; an empty list gives [].
     */
    private static String encodeReloadStatistics(List<DailyUsageStat> reloads) {
        JSONArray redeploys = new JSONArray();
        for (DailyUsageStat stat : reloads) {
            JSONArray redeploy = new JSONArray();
            redeploy.add(stat.date.getTime());
            redeploy.add(stat.count);
            redeploys.add(redeploy);
        }
        return redeploys.toJSONString();
    }

    /**
     * Attempts to delete the lease inside License Server.
     *
     * @return false if the request failed
     */
    final boolean deleteLease(LicenseLease lease) {
        LOG.info("deleteLease to {} ..", serverRootUrl);

        try {
            // Sent as DELETE with the signed parameters in a form body, since FormRequest encloses
            // an entity whatever its method.
            sendRequest(newRequest(String.format(URL_LEASE, lease.getLeaseId().toString())).asDelete());
            return true;
        } catch (UnexpectedResponseException e) {
            // A 200 reply whose body is an empty JSON object, or text JSONValue cannot parse,
            // raises UnexpectedResponseException, which is counted here as deleted.
            return true;
        } catch (Exception ex) {
            // Any other failure, such as a non-200 status or an error code, is logged and reported
            // as false.
            LOG.warn("Unable to delete lease. Exception {} : {}", ex.getClass().getName(), ex.getMessage());
            return false;
        }
    }

    /**
     * Returns, rather than throws, the activation exception describing this installation's pending
     * state. A non-SUCCESS code from the server is raised by sendRequest and returned as is, a
     * LeaseException is wrapped with code 5, and a reply that passes every check falls back to the
     * REBEL_CLIENT_PENDING exception, code 12.
     */
    final Licensing.ActivationException getPendingStatus() {
        LOG.info("getPendingStatus to {} ..", serverRootUrl);

        String encodedGuid;
        try {
            // The GUID is placed in the path, so it is URL encoded; UTF-8 must be supported by
            // every Java platform, so the catch below does not occur in practice.
            encodedGuid = URLEncoder.encode(ClientDefaults.getInstallationGuid(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        String url = String.format(URL_PENDING, encodedGuid);

        FormRequest request = newRequest(url);
        try {
            // toGet puts the signed parameters in the query string through FormRequest.buildUri.
            JSONObject response = sendRequest(request.toGet());
            LOG.warn("Client status should fail with ActivationException: {}", response);
        } catch (Licensing.ActivationException e) {
            return e;
        } catch (LeaseException e) {
            return new Licensing.ActivationException(5, e, e.getLicensingMessage());
        }

        return toActivationException("REBEL_CLIENT_PENDING");
    }

    /**
     * Failures are only logged: LeaseException, which covers non-200 replies and retryable codes,
     * at debug level and any other exception as a warning.
     */
    final void notifyReactivation(String oldEmail, String oldGuid) {
        LOG.info("onReactivationWithEmailChange to {} with {} and {}", serverRootUrl, oldEmail, oldGuid);

        try {

            FormRequest request = newRequest(URL_ON_REACTIVATE);
            request.addParam("oldDefinedUserId", oldEmail);
            request.addParam("oldGuid", oldGuid);

            sendRequest(request.asPost());
        } catch (LeaseException e) {
            LOG.debug("Failed to notify LS about reactivation. Message: {}", e.getMessage());
        } catch (Exception e) {
            LOG.warn("Unable to notify about reactivation. Exception " + e.getClass().getName() + " : " + e.getMessage());
        }
    }

    /**
     * Sends success=true when the error is null or empty, and success=false with the error text
     * otherwise; any exception is logged and dropped.
     */
    final void notifyMigration(String error) {
        LOG.debug("onMigrate to ZTLM {}", error);
        try {
            FormRequest request = newRequest(URL_ON_MIGRATE);
            if (StringUtils.isEmpty(error)) {
                request.addParam("success", "true");
            } else {
                request.addParam("success", "false");
                request.addParam("error", error);
            }
            sendRequest(request.asPost());
        } catch (Exception e) {
            LOG.warn("Unable to notify about reactivation. Exception " + e.getClass().getName() + " : " + e.getMessage());
        }
    }

    /**
     * Sends an unsigned GET to the root URL plus token, bypassing sendRequest, and accepts any 2xx
     * status. Example: 204 gives 204/100 = 2 and passes, while 301 gives 3 and fails. Both non-2xx
     * replies and IOException surface as IllegalStateException.
     */
    final void checkServerAvailability() {
        LOG.info("checkLicenseServerAvailability to {}", serverRootUrl);
        try {
            String url = String.format(URL_PING, serverRootUrl, token);
            HttpResponse response = httpClient.execute(new HttpGet(url));
            // Consuming the body releases the pooled connection before the status is checked.
            EntityUtils.consumeQuietly(response.getEntity());
            int statusCode = response.getStatusLine().getStatusCode();
            if((statusCode / 100) != 2) {
                throw new IllegalStateException("Invalid LS response: " + response.getStatusLine());
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns an empty set instead of propagating any Exception; a ConnectionFailedException, from
     * a non-200 reply to both POST and GET, is logged only at debug level.
     */
    final Set<String> getFeatures() {
        try {
            return fetchFeatures();
        } catch (ConnectionFailedException e) {
            LOG.debug("Features not supported by LS: {}", e.getMessage());
            // This probably means LS doesn't yet support features.
        } catch (Exception e) {
            LOG.warn("Generic LS request error.", e);
        }
        return Collections.emptySet();
    }

    private Set<String> fetchFeatures() throws LeaseException, Licensing.ActivationException {
        JSONObject response;
        FormRequest request = newRequest(URL_FEATURES);

        try {
            // asPost sets this request's method field; toGet below builds a separate HttpGet, so
            // the retry does not depend on that field.
            response = sendRequest(request.asPost());
        } catch (ConnectionFailedException e) {
            // fall back to GET when the POST is rejected
            response = sendRequest(request.toGet());
        }
        return parseFeatures(response);
    }

    /**
     * Keeps only keys whose value is Boolean.TRUE. Example: {"a":true,"b":false,"c":"true"} yields
     * just "a", since the string "true" is not a Boolean. A missing features key gives an empty
     * set, while a non-object value fails the cast and reaches getFeatures' generic catch.
     */
    private static Set<String> parseFeatures(JSONObject responseBody) {
        @SuppressWarnings("unchecked")
        JSONObject rawFeatures = (JSONObject) responseBody.get("features");
        if (rawFeatures == null) {
            return Collections.emptySet();
        }
        Set<?> entries = rawFeatures.entrySet();
        Set<String> features = new LinkedHashSet<String>();
        for (Object object : entries) {
            @SuppressWarnings("rawtypes")
            Map.Entry entry = (Map.Entry) object;
            if (Boolean.TRUE.equals(entry.getValue())) {
                features.add((String) entry.getKey());
            }
        }
        return features;
    }

    private JSONObject sendRequest(final HttpUriRequest request) throws LeaseException, Licensing.ActivationException {
        try {
            String body = "";
            // FormRequest builds a new entity on each getEntity call, so reading the body here for
            // the trace log leaves it intact for execute.
            if (request instanceof HttpEntityEnclosingRequest) {
                HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
                try {
                    body = EntityUtils.toString(entity);
                } catch (IOException e) {
                    throw new IllegalArgumentException("Entity not readable", e);
                }
            }
            LOG.trace("HTTP request that we're sending: '{}' body: {}", request.getRequestLine(), body);
            CloseableHttpResponse response = httpClient.execute(request);
            // The entity is buffered into a StringEntity so it can be read twice, once for the
            // trace log and once for parsing; a streamed entity would be empty on the second read.
            response = (CloseableHttpResponse) bufferEntity(response);
            LOG.trace("Server response received. Response body: {} ; status code: {} ; headers: {}",
                    EntityUtils.toString(response.getEntity()),
                    response.getStatusLine(),
                    Arrays.toString(response.getAllHeaders()));
            // Only exactly 200 passes; every other status, other 2xx codes included, becomes
            // ConnectionFailedException, which fetchFeatures catches to retry with GET.
            if (response.getStatusLine().getStatusCode() != 200) {
                final String msg = httpFailureMessage(response.getStatusLine().getStatusCode());
                LOG.warn(msg);
                throw new ConnectionFailedException(msg);
            }
            // Non-JSON text makes parse return null and ends in UnexpectedResponseException; valid
            // JSON that is not an object fails the cast and ends in the generic catch as
            // LeaseException.
            JSONObject responseBody = (JSONObject) JSONValue.parse(EntityUtils.toString(response.getEntity()));
            if (responseBody == null || responseBody.isEmpty()) {
                throw new UnexpectedResponseException();
            }
            LicenseStatus status = new LicenseStatus(responseBody);

            // MIGRATE replies are returned before the SUCCESS and protocol checks;
            // leaseBuilderFrom marks leases built from them as offline.
            if ("MIGRATE".equals(status.code)) {
                return responseBody;
            }

            if ( !"SUCCESS".equals(status.code)) {
                LOG.warn("LS request not SUCCESS. Code: {}, error: {}, status: {}", status.code, status.error, status.status);
                // Example: REBEL_USER_BLOCKED becomes an activation exception with code 23,
                // LEASE_EXPIRED a LeaseException, and an unknown code an activation failure with
                // code 5.
                if (isKnownLicenseError(status.code) || isOfflineLeasesForbidden(status.code)) {
                    throw toActivationException(status.code);
                }
                if (isRetryableError(status.code)) {
                    throw new LeaseException(messageOf(status));
                }
                throw activationFailure(messageOf(status));
            }

            // Checked only after SUCCESS, so an error reply from a server with an unsupported
            // protocol is reported by its error code instead.
            if ( !isSupportedProtocol(status.protocolVersion)) {
                warnLicenseServerTooOld();
                notifyLicenseServerTooOld();
                throw activationFailure(new LicensingMessage("License Server 3 or newer required."));
            }

            return responseBody;
        } catch (Licensing.ActivationException aex) {
            // Both exception kinds are rethrown unchanged so the broader catches below do not
            // rewrap ConnectionFailedException, UnexpectedResponseException or the mapped
            // activation errors.
            throw aex;
        } catch (LeaseException lex) {
            throw lex;
        } catch (IOException e) {
            // Network failures from execute or from reading the entity get a message that names
            // the server root.
            LOG.warn("Http Request failed: {}", request, e);
            throw new LeaseException(new LicensingMessage("Unable to connect to license server host.",
                    "Check your network connection and/or VPN settings.",
                    String.format("(Server address: %s)", serverRootUrl)), e);
        } catch (Exception e) {
            // Anything else, such as a ClassCastException from the parse, is wrapped in
            // LeaseException with the original message.
            String message = "License Server connection failed.";
            LOG.warn("{} Class: {}, Error: {}", message, e.getClass().getName(),
                    StringUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage());
            throw new LeaseException(new LicensingMessage(message, null, e.getMessage()), e);
        }
    }

    private static boolean isOfflineLeasesForbidden(String errorCode) {
        return "OFFLINE_LEASES_FORBIDDEN".equals(errorCode);
    }

    /**
     * Example: 503 gives "Connection failed with HTTP 503 (Service Unavailable)." and 999 gives
     * "Connection failed with HTTP 999."; the range check keeps out codes the reason catalog would
     * reject.
     */
    private static String httpFailureMessage(final int status) {
        String httpReason = null;
        if (status >= 100 && status < 600) {
            httpReason = EnglishReasonPhraseCatalog.INSTANCE.getReason(status, Locale.ENGLISH);
        }
        final String reason;
        if (httpReason != null) {
            reason = String.format(" (%s)", httpReason);
        } else {
            reason = "";
        }
        return String.format("Connection failed with HTTP %d%s.", status, reason);
    }

    private static LicensingMessage messageOf(final LicenseStatus status) {
        return LicensingMessages.messageFor(status.code, status.status);
    }

    /**
     * Always throws; the return type lets callers write throw activationFailure(...) so the
     * compiler sees that the branch ends there.
     */
    private static Licensing.ActivationException activationFailure(
                final LicensingMessage message
            ) throws Licensing.ActivationException {
        throw new Licensing.ActivationException(5, null, message);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignore) {
                // ignored
            }
        }
    }

    /**
     * Reads the whole entity into a string, which consumes and releases the stream, then replaces
     * it with a repeatable StringEntity that keeps the content type, or ContentType's default when
     * none was sent. The same response object is returned, so the cast back to
     * CloseableHttpResponse in sendRequest holds.
     */
    private static HttpResponse bufferEntity(final HttpResponse response) throws IOException {
        response.setEntity(new StringEntity(EntityUtils.toString(response.getEntity()),
                ContentType.getOrDefault(response.getEntity())));
        return response;
    }

    /**
     * An IOException on close is ignored, so callers need no error handling here.
     */
    @Override
    public final void close() {
        if (httpClient != null) {
            try {
                httpClient.close();
            } catch (IOException ignore) {
                // ignored
            }
        }
    }

    @Override
    public final String toString() {
        // Includes the token and the installation GUID; the constructor logs this text at info
        // level.
        return new ToStringBuilder(this, ToStringStyle.DEFAULT_STYLE)
                .append("serverRootUrl", this.serverRootUrl)
                .append("token", this.token)
                .append("installationGuid", ClientDefaults.getInstallationGuid())
                .toString();
    }

    /**
     * Null when the constructor rejected the root URL.
     */
    final String getServerRootUrl() {
        return serverRootUrl;
    }

    final String getToken() {
        return token;
    }

    /**
     * Signs with the GUID from ClientDefaults; getLicenseStatus is the only caller that supplies
     * its own id to newSignedRequest.
     */
    private FormRequest newRequest(final String path) {
        return newSignedRequest(path, serverRootUrl, ClientDefaults.getInstallationGuid());
    }

    /**
     * Parameters go into the map in this order, with signature last. The serverRootUrl argument
     * hides the field of the same name, though both callers pass that field.
     */
    private FormRequest newSignedRequest(final String path, final String serverRootUrl, final String installationId) {
        FormRequest request = new FormRequest(serverRootUrl + path);
        // Milliseconds since the epoch; the same string is sent as clientTime and passed to sign,
        // so the signature matches this request's parameters.
        String clientTime = String.valueOf(Calendar.getInstance().getTimeInMillis());
        request.addParam("token", token);
        request.addParam("guid", installationId);
        request.addParam("clientTime", clientTime);
        request.addParam("clientProtocolVersion", PROTOCOL_VERSION);
        request.addParam("username", RebelConf.getRebelUser());
        request.addParam("rebelVersion", RebelConf.getRebelVersion());
        request.addParam("product", "JRebel");
        // Omitted when LicenseConfig returns null or an empty string.
        String definedUserId = LicenseConfig.getDefinedUserId();
        if(StringUtils.isNotEmpty(definedUserId)) {
            request.addParam("definedUserId", definedUserId);
        }

        String signature = sign(installationId, clientTime);
        request.addParam("signature", signature);
        return request;
    }

    /**
     * Hashes "guid;clientTime" with SignatureHasher and Base64-encodes the digest. Example: guid
     * g1 at time 1000 hashes the bytes of "g1;1000", taken in the platform default charset.
     */
    private static String sign(final String guid, final String clientTime) {
        String input = guid + ";" + clientTime;
        LOG.trace("Signing the string: {}", input);
        byte[] digest = SignatureHasher.hash(input.getBytes());
        return Base64Codec.encode(digest);
    }

    /**
     * Accepts exactly "1.0" or "1.1"; null or any other string, such as "2.0", returns false.
     */
    private static boolean isSupportedProtocol(final String protocolVersion) {
        if (protocolVersion != null &&
                (protocolVersion.equals("1.0") || protocolVersion.equals("1.1"))) {
            LOG.debug("License Server protocol: {}", protocolVersion);
            return true;
        }
        return false;
    }

    private static void logRequest(HttpUriRequest request) {
        String body = "";
        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            try {
                body = EntityUtils.toString(entity);
            } catch (IOException e) {
                throw new IllegalArgumentException("Entity not readable", e);
            }
        }
        LOG.trace("HTTP request that we're sending: '{}' body: {}", request.getRequestLine(), body);
    }

    private static void logResponse(HttpResponse response) throws IOException {
        LOG.trace("Server response received. Response body: {} ; status code: {} ; headers: {}",
                EntityUtils.toString(response.getEntity()),
                response.getStatusLine(),
                Arrays.toString(response.getAllHeaders()));
    }

    /**
     * True when the constructor accepted the root URL.
     */
    public final boolean isServerRootUrlSet() {
        return this.serverRootUrl != null;
    }

    /**
     * Code 5 activation failure that sendRequest raises for a null or empty JSON body; deleteLease
     * counts it as success. Its private constructor means only this class creates it.
     */
    static final class UnexpectedResponseException extends Licensing.ActivationException {

        private static final long serialVersionUID = 1L;

        private UnexpectedResponseException() {
            super(5, null,
                    new LicensingMessage("Unexpected response from server."));
        }
    }

    /**
     * A LeaseException for non-200 HTTP replies, so sendRequest's LeaseException catch passes it
     * through unchanged and fetchFeatures and getFeatures can catch it by type.
     */
    static final class ConnectionFailedException extends LeaseException {

        private static final long serialVersionUID = 1L;

        private ConnectionFailedException(String message) {
            super(new LicensingMessage(message));
        }
    }

    /**
     * An entity-enclosing request whose form parameters keep insertion order. Its HTTP method is
     * whatever asPost or asDelete last set, and is null before either is called; toGet returns a
     * separate HttpGet that carries the parameters in the query string.
     */
    static final class FormRequest extends HttpEntityEnclosingRequestBase {

        private final Map<String, String> params = new LinkedHashMap<String, String>();
        private String method;

        /**
         * URI.create throws IllegalArgumentException for a malformed address, which happens while
         * the request is built, before sendRequest is reached.
         */
        public FormRequest(final String uri) {
            setURI(URI.create(uri));
        }

        /**
         * Returns this for chaining; a repeated key overwrites its value but keeps its first
         * position.
         */
        public final FormRequest addParam(final String key, final String value) {
            params.put(key, value);
            return this;
        }

        /**
         * Builds a new UrlEncodedFormEntity on each call, so the entity can be read any number of
         * times and reflects parameters added later.
         */
        @Override
        public final HttpEntity getEntity() {
            try {
                return new UrlEncodedFormEntity(buildParams(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }

        private List<NameValuePair> buildParams() {
            List<NameValuePair> list = new ArrayList<NameValuePair>();
            Set<Map.Entry<String, String>> entries = params.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                list.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
            return list;
        }

        /**
         * Keeps the scheme, user info, host, port and raw path, builds the query from the
         * parameters and drops any fragment.
         */
        private URI buildUri() {
            URI uri = getURI();
            try {
                return new URIBuilder(uri).setParameters(buildParams()).setFragment(null).build();
            } catch (URISyntaxException e) {
                throw new IllegalStateException(e);
            }
        }

        private String buildQuery() {
            return URLEncodedUtils.format(buildParams(), "UTF-8");
        }

        /**
         * Null until asPost or asDelete has been called.
         */
        @Override
        public final String getMethod() {
            return method;
        }

        /**
         * Leaves this request's method unchanged, so a FormRequest already sent as POST can be
         * retried as GET, as fetchFeatures does.
         */
        public final HttpUriRequest toGet() {
            return new HttpGet(buildUri());
        }

        /**
         * Sets the method on this same object and returns it, so a later asDelete call changes the
         * same instance.
         */
        public final HttpUriRequest asPost() {
            method = "POST";
            return this;
        }

        public final HttpUriRequest asDelete() {
            method = "DELETE";
            return this;
        }
    }
}
