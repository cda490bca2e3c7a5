/*
 * Looks for a license file in an ordered list of locations and builds a license result from the
 * first one found. The file is mapped to key-value pairs, parsed into LicenseInfo, rejected if it
 * is a product that needs a license server, and checked against a bundled RSA public key with a
 * SHA-1 digest. Its data is then copied into a LicenseBuilder, which for non-full licences also
 * gets support and update expiry dates from the file or from defaults. Other failures are logged
 * and yield null, so the chain moves on.
 */
package com.talnolio.javarebel;

import com.talnolio.licensing.LicenseKeys;
import com.talnolio.licensing.UserLicense;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.time.DateUtils;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.RSADigestSigner;
import org.zeroturnaround.javarebel.LicenceType;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

import com.talnolio.javarebel.conf.LicenseConfig;

public final class LicenseFileSource implements LicenseSource {

	private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing");
  private List<LicenseLocator> locations = new ArrayList<LicenseLocator>();

  /**
   * Locations are tried in order: the configured license file, then jrebel.lic in the primary
   * directory, then jrebel.lic in the secondary directory.
   */
  public LicenseFileSource() {
    locations.add(new LicenseLocator.FileLocator(LicenseConfig.getLicenseFile()));
    locations.add(new LicenseLocator.FileLocator(LicenseConfig.getPrimaryLicenseDirectory(), "jrebel.lic"));
    locations.add(new LicenseLocator.FileLocator(LicenseConfig.getSecondaryLicenseDirectory(), "jrebel.lic"));
  }

  public LicenseFileSource(String fileName) {
  locations.add(new LicenseLocator.FileLocator(fileName));
  }

  private UserLicense findLicenseFile() {
    UserLicense userLicense = null;

    for (LicenseLocator loc : locations) {
      // The first location that returns a license wins, and later ones are not consulted.
      if ((userLicense = loc.locate()) != null) return userLicense;
    }

    return null;
  }

  @Override
  public final LicenseResult obtainLicense() throws LeaseException {
    logger.info("Trying license file licensing ..");

    UserLicense userLicense = findLicenseFile();

    if (userLicense != null) {
      try {
        Map<String, String> licenseMapping = new LicenseMapper(userLicense).toMap();

        logger.info("License information: " + licenseMapping);

        LicenseInfo info = LicenseInfo.fromMap(licenseMapping);

        // This check runs before the signature check and throws LeaseException, which is rethrown
        // below and ends the whole source chain instead of letting other sources be tried.
        rejectRebelSuite(info);
        // A bad signature throws a plain Exception, which the catch below logs before the method
        // returns null.
        verifyLicenseSignature(userLicense);

        return buildLicense(info, userLicense.getLoadedFromFile());
      } catch (LeaseException e) {
        throw e;
      } catch (Exception e) {
        logger.error("Exception when checking the license file", e);
      }
    }

    return null;
  }

    private static void rejectRebelSuite(LicenseInfo info) throws LeaseException {
        if ("RebelSuite".equals(info.getProduct())) {
          throw new LeaseException("This license can only be used with the License Server.");
        }
    }

    /**
     * Verifies the signature over the raw license bytes with the public key from LicenseKeys;
     * init(false, ...) puts the signer into verify mode.
     */
    private static void verifyLicenseSignature(UserLicense userLicense) throws Exception {
        RSAKeyParameters publicKey = LicenseKeys.getPublicKey();

        RSADigestSigner signer = new RSADigestSigner(new SHA1Digest());
        signer.init(false, publicKey);

        signer.update(userLicense.getLicense(), 0, userLicense.getLicense().length);

        if (!signer.verifySignature(userLicense.getSignature())) {
          throw new Exception(new String(Base64.decodeBase64("SW52YWxpZCBzaWduYXR1cmUh")));
        }
    }

    private static LicenseResult buildLicense(LicenseInfo info, File loadedFrom) {
        LicenseBuilder licenseBuilder = new LicenseBuilder();

        licenseBuilder.setOwner(info.getOwner());
        licenseBuilder.setOrganization(info.getOrganization());
        licenseBuilder.setEmail(info.getEmail());
        licenseBuilder.setComment(info.getComment());
        licenseBuilder.setSeats(info.getSeats());
        licenseBuilder.setLicenseId(info.getLicenseId());
        licenseBuilder.setIssueDate(info.getIssueDate());
        licenseBuilder.setLicenceType(info.getLicenceType());
        licenseBuilder.setFeatures(info.getFeatures());

        String rebelVersion = info.getVersion();
        // A license without a version is treated as version "1.x".
        if (rebelVersion == null) {
          rebelVersion = "1.x";
        }

        licenseBuilder.setVersion(rebelVersion);
        licenseBuilder.setEdition(info.getEdition());
        licenseBuilder.setAddOns(info.getAddOns());
        licenseBuilder.setLicenseInfo(info);

        if (LicenceType.FULL == info.getLicenceType()) {
          // nothing to adjust for full licences
        } else {
          // A validity code of -1 uses the expiry dates from the file; any other code uses the
          // defaults. For dedicated licences support expires one day earlier and updates one day
          // later, so 10 March and 10 March become 9 March and 11 March; for other types the
          // offset is 0.
          if (info.getValidityCode() == -1) {

            int dedicatedOffset = (LicenceType.DEDICATED.equals(info.getLicenceType()) ? 1 : 0);
            Date supportExpires = DateUtils.addDays(info.getSupportExpiry(), -dedicatedOffset);

            licenseBuilder.setSupportExpiry(supportExpires != null ? DateUtils.toCalendar(supportExpires) : null);

            Date updatesExpire = DateUtils.addDays(info.getUpdatesExpiry(), dedicatedOffset);
            licenseBuilder.setUpdatesExpiry(updatesExpire != null ? DateUtils.toCalendar(updatesExpire) : null);
          }
          else {
            licenseBuilder.setSupportExpiry(LicenseDefaults.defaultSupportExpiry());
            licenseBuilder.setUpdatesExpiry(LicenseDefaults.defaultUpdatesExpiry());
          }
        }

        licenseBuilder.setLicenseFile(loadedFrom);

        return licenseBuilder.build();
    }
}
