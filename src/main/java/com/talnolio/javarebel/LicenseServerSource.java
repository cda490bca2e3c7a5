/*
 * Gets a license by refreshing the lease with the configured license server and returns null when
 * no server is configured. Every failure becomes an error license result instead of an exception,
 * so the chain can keep it as a fallback.
 */
package com.talnolio.javarebel;

import org.apache.commons.codec.binary.Base64;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;

import com.talnolio.javarebel.conf.LicenseConfig;

public final class LicenseServerSource implements LicenseSource {

	private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing");

  @Override
  public final LicenseResult obtainLicense() {
    if (!isLicenseServerConfigured()) return null;

    logger.info("Trying licenseServer licensing");

    try {
      LicenseLease license = LeaseManager.getInstance().refreshLease();

      return LicenseFactory.fromLease(license);
    } catch (Licensing.ActivationException ae) {
      return createFailureLicense(new LeaseException(ae.getErrorMessage(), ae));
    } catch (LeaseException e) {
      return createFailureLicense(e);
    } catch (Exception e) {
      // Logs the top-level description, then walks and logs each nested cause in turn down to the
      // innermost one.
      logger.error(new String(Base64.decodeBase64("RXhjZXB0aW9uIG9jY3VycmVkIHdoaWxlIGluaXRpYWxpemluZyBsaWNlbnNlIHNlcnZlciBsaWNlbnNpbmc6IA==")) + describeThrowable(e));

      Throwable cause = e;

      while (cause.getCause() != null) {
        cause = cause.getCause();

        logger.error("Cause: " + describeThrowable(cause));
      }

      return createFailureLicense(new LeaseException(new LicensingMessage(e.getMessage()), e));
    }
  }

  /**
   * Falls back to the class name when the throwable has no message.
   */
  private static String describeThrowable(Throwable t) {
    String msg = t.getMessage();

    return msg != null ? msg : t.getClass().getName();
  }

  public static boolean isLicenseServerConfigured() {
    return LicenseConfig.getLicenseServer() != null;
  }

    private static LicenseResult createFailureLicense(LeaseException exc) {
        return new LicenseErrorFactory().fromException(exc);
    }
}
