/*
 * A place where a licence file may be; locate gives null when there is no readable file there.
 */
package com.talnolio.javarebel;

import java.io.File;
import java.io.IOException;

import org.zeroturnaround.javarebel.LicensingLogger;
import org.zeroturnaround.javarebel.LicensingLoggerFactory;

import com.talnolio.licensing.UserLicense;

interface LicenseLocator {

  UserLicense locate();

  final class FileLocator implements LicenseLocator {

    private static final LicensingLogger logger = LicensingLoggerFactory.getInstance("Licensing");

    private final File file;

    FileLocator(String path) {
      this.file = path != null ? new File(path) : null;
    }

    FileLocator(String dir, String name) {
      this.file = dir != null ? new File(dir, name) : null;
    }

    @Override
    public UserLicense locate() {
      if (file == null || !file.isFile()) {
        return null;
      }
      try {
        return UserLicense.read(file);
      } catch (IOException e) {
        logger.warn("Unable to read license file {}: {}", file, e.getMessage());
        return null;
      }
    }
  }
}
