/*
 * Checks the subscription server's signature over a token payload, with the same public key.
 */
package com.talnolio.javarebel;

import java.nio.charset.StandardCharsets;

final class SignatureVerifier2 {

  private SignatureVerifier2() {
  }

  static boolean verify(String payload, byte[] signature) {
    return SignatureVerifier.verify(payload.getBytes(StandardCharsets.UTF_8), signature);
  }
}
