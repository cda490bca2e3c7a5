/*
 * The texts that the licence server signs for a lease: the online payload covers the client GUID
 * and both randomness values, the offline payload also the validity window in milliseconds.
 */
package com.talnolio.javarebel;

final class SignatureBuilder {

  private SignatureBuilder() {
  }

  static String buildPayload(String clientGuid, String clientRandomness, String serverRandomness) {
    return clientRandomness + ";" + serverRandomness + ";" + clientGuid;
  }

  static String buildOfflinePayload(String clientGuid, Long validFrom, Long validUntil,
                                    String clientRandomness, String serverRandomness) {
    return buildPayload(clientGuid, clientRandomness, serverRandomness) + ";" + validFrom + ";" + validUntil;
  }
}
