/*
 * A licence file as read from disk. The file is text: "key=value" lines (the licence), then one
 * line "signature=<Base64 RSA-SHA1 signature over the licence lines>". The licence bytes are the
 * file's lines before the signature line, each ending with "\n", in UTF-8.
 */
package com.talnolio.licensing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.codec.binary.Base64;

public final class UserLicense {

  private static final String SIGNATURE_PREFIX = "signature=";

  private final byte[] license;
  private final byte[] signature;
  private final File loadedFromFile;

  private UserLicense(byte[] license, byte[] signature, File loadedFromFile) {
    this.license = license;
    this.signature = signature;
    this.loadedFromFile = loadedFromFile;
  }

  public static UserLicense read(File file) throws IOException {
    StringBuilder license = new StringBuilder();
    byte[] signature = new byte[0];
    for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
      if (line.startsWith(SIGNATURE_PREFIX)) {
        signature = Base64.decodeBase64(line.substring(SIGNATURE_PREFIX.length()).trim());
      } else {
        license.append(line).append('\n');
      }
    }
    return new UserLicense(license.toString().getBytes(StandardCharsets.UTF_8), signature, file);
  }

  public byte[] getLicense() {
    return license;
  }

  public byte[] getSignature() {
    return signature;
  }

  public File getLoadedFromFile() {
    return loadedFromFile;
  }
}
