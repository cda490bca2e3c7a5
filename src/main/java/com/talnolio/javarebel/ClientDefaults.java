/*
 * Client identities: the default client GUID, which stands for "no activated client", and this
 * installation's GUID, made once and kept in LeaseStorage.
 */
package com.talnolio.javarebel;

import java.util.UUID;

final class ClientDefaults {

  private static final String DEFAULT_CLIENT_GUID = "00000000-0000-0000-0000-000000000000";

  private ClientDefaults() {
  }

  static String getDefaultClientGuid() {
    return DEFAULT_CLIENT_GUID;
  }

  static synchronized String getInstallationGuid() {
    String guid = LeaseStorage.get(LeaseStorage.INSTALLATION_GUID);
    if (guid == null) {
      guid = UUID.randomUUID().toString();
      LeaseStorage.set(LeaseStorage.INSTALLATION_GUID, guid);
    }
    return guid;
  }
}
