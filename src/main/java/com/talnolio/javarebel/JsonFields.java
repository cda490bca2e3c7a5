/*
 * Typed reads of server JSON fields. getString and getLong need the field and throw when it is
 * missing; getBytes reads Base64 text and gives null when the field is missing.
 */
package com.talnolio.javarebel;

import org.json.simple.JSONObject;

final class JsonFields {

  private JsonFields() {
  }

  static String getString(JSONObject json, String key) {
    return (String) required(json, key);
  }

  static Long getLong(JSONObject json, String key) {
    return ((Number) required(json, key)).longValue();
  }

  static byte[] getBytes(JSONObject json, String key) {
    return Base64Codec.decode((String) json.get(key));
  }

  private static Object required(JSONObject json, String key) {
    Object value = json.get(key);
    if (value == null) {
      throw new IllegalArgumentException("Missing field: " + key);
    }
    return value;
  }
}
