/*
 * Checks RSA-SHA1 signatures made by the licence server against the public key in LicenseKeys.
 * Only that public key exists, so a missing or foreign signature never passes.
 */
package com.talnolio.javarebel;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.signers.RSADigestSigner;

import com.talnolio.licensing.LicenseKeys;

final class SignatureVerifier {

  private SignatureVerifier() {
  }

  static boolean verify(byte[] data, byte[] signature) {
    if (data == null || signature == null) {
      return false;
    }
    RSADigestSigner signer = new RSADigestSigner(new SHA1Digest());
    signer.init(false, LicenseKeys.getPublicKey());
    signer.update(data, 0, data.length);
    return signer.verifySignature(signature);
  }

  /** The signature is Base64 text over the UTF-8 bytes of the data. */
  static boolean verify(String data, String signature) {
    return data != null && verify(data, Base64Codec.decode(signature));
  }

  /** Checks the subscription server's signature over a token payload. */
  static boolean verify(String payload, byte[] signature) {
    return verify(payload.getBytes(StandardCharsets.UTF_8), signature);
  }
}
