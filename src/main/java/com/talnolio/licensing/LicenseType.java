/*
 * Seat types of a licence; the code is the seat count a lease reports when the server names none.
 */
package com.talnolio.licensing;

public enum LicenseType {
  LS_FLOATING(1);

  private final int code;

  LicenseType(int code) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
}
