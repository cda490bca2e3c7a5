/*
 * Tries license sources in a fixed order and returns the first result that is valid or usable.
 * Failing that, it takes the result from the source picked by the configured licensing mode, then
 * the first non-null result. It throws LeaseException only when every source returned null. The
 * order is the mode-selected source, then the server, file and subscription sources.
 */
package com.talnolio.javarebel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.talnolio.javarebel.conf.LicenseConfig;
import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;
import org.zeroturnaround.javarebel.LicensingMessage;

public final class LicenseSourceChain implements LicenseSource {

  private static final int MODE_LICENSE_FILE = 0;
  private static final int MODE_LICENSE_SERVER = 1;
  private static final int MODE_MYJREBEL = 2;

  private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing");

  /**
   * Insertion order sets the try order; adding the mode-selected instance again is ignored, so for
   * mode 0 the order is file, server, subscription with three entries.
   */
  private final Set<LicenseSource> sources = new LinkedHashSet<LicenseSource>();

  private final LicenseFileSource licenseFileSource = new LicenseFileSource();
  private final LicenseServerSource licenseServerSource = new LicenseServerSource();
  private final MyJRebelLicensingSource myJRebelSource = new MyJRebelLicensingSource();

  public LicenseSourceChain(LicenseSource licenseSource) {
    // first the user preferred location
    sources.add(selectDefaultSource());

    // second the license server
    sources.add(licenseServerSource);

    // third the default jrebel.lic file locations
    sources.add(licenseFileSource);

    // fourth myJRebel
    sources.add(myJRebelSource);
  }

  @Override
  public final LicenseResult obtainLicense() throws LeaseException {
    Map<LicenseSource, LicenseResult> licenses = new LinkedHashMap<LicenseSource, LicenseResult>();

    for (LicenseSource source : sources) {
      // A LeaseException thrown by any source propagates at once, and the remaining sources are
      // not tried.
      LicenseResult lic = source.obtainLicense();

      // if this source produced a usable license, return it
      if (lic != null && (lic.isValid() || lic.isUsable())) {
        return lic;
      }

      // if we got a license, add it to the list
      if (lic != null) {
        licenses.put(source, lic);
      }   else {
        // if the license is null, the source didn't find a license file (etc)
        logger.info(" --> This licensing source didn't find valid licensing");
      }
    }

    // the user has selected a given licensing source that must always win
    LicenseResult lic = licenses.get(selectDefaultSource());

    // With no result from the preferred source, the first stored value in try order is taken.
    if (lic == null && !licenses.isEmpty()) {
      // return the first license from the list
      lic = licenses.values().iterator().next();
    }

    if (lic != null) {
      return lic;
    } else {
      logger.warn("All licenses sources have failed!");
      throw new LeaseException(new LicensingMessage("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND"));
    }
  }

  private LicenseResult pickLicense(Map<LicenseSource, LicenseResult> licenses) throws LeaseException {
    // the user has selected a given licensing source that must always win
    LicenseResult lic = licenses.get(selectDefaultSource());

    if (lic == null && !licenses.isEmpty()) {
      // return the first license from the list
      lic = licenses.values().iterator().next();
    }

    if (lic != null) {
      return lic;
    } else {
      logger.warn("All licenses sources have failed!");
      throw new LeaseException(new LicensingMessage("UNABLE TO INITIALIZE LICENSING - NO LICENSE FOUND"));
    }
  }

  /**
   * Mode 0 selects the file source and mode 2 the subscription source; any other value, including
   * 1, selects the server source. The same field instances are returned on each call, so the map
   * lookup above finds the entry stored under them.
   */
  private LicenseSource selectDefaultSource() {
    switch (LicenseConfig.getLicensingMode()) {
      case MODE_LICENSE_FILE:
        return licenseFileSource;
      case MODE_MYJREBEL:
        return myJRebelSource;
    }

    return licenseServerSource;
  }

  /**
   * Checks if the tool is currently able to use remote licensing.
   *
   * @return true iff the tool is currently able to use remote licensing; false otherwise
   */
  private boolean canUseRemoteLicensing() {
    return myJRebelSource.isEnabled() || LicenseServerSource.isLicenseServerConfigured();
  }

}
