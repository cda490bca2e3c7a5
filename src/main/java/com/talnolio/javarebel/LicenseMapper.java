/*
 * Reads the "key=value" lines of a licence file's licence part into a map.
 */
package com.talnolio.javarebel;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import com.talnolio.licensing.UserLicense;

final class LicenseMapper {

  private final UserLicense license;

  LicenseMapper(UserLicense license) {
    this.license = license;
  }

  Map<String, String> toMap() throws IOException {
    Properties properties = new Properties();
    try (Reader reader = new InputStreamReader(new ByteArrayInputStream(license.getLicense()), StandardCharsets.UTF_8)) {
      properties.load(reader);
    }
    Map<String, String> map = new TreeMap<String, String>();
    for (String key : properties.stringPropertyNames()) {
      map.put(key, properties.getProperty(key));
    }
    return map;
  }
}
