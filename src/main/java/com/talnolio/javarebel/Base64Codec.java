/*
 * Base64 text for the binary values exchanged with the servers, and random bytes for request
 * randomness; null stays null.
 */
package com.talnolio.javarebel;

import java.security.SecureRandom;

import org.apache.commons.codec.binary.Base64;

final class Base64Codec {

  private static final SecureRandom RANDOM = new SecureRandom();

  private Base64Codec() {
  }

  static String encode(byte[] bytes) {
    return bytes == null ? null : Base64.encodeBase64String(bytes);
  }

  static byte[] decode(String text) {
    return text == null ? null : Base64.decodeBase64(text);
  }

  static byte[] randomBytes(int count) {
    byte[] bytes = new byte[count];
    RANDOM.nextBytes(bytes);
    return bytes;
  }
}
