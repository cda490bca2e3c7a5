/*
 * The SHA-1 digest that signs the client's requests to the licence server.
 */
package com.talnolio.javarebel;

import org.apache.commons.codec.digest.DigestUtils;

final class SignatureHasher {

  private SignatureHasher() {
  }

  static byte[] hash(byte[] input) {
    return DigestUtils.sha1(input);
  }
}
