/*
 * A licensing failure that carries the message to show the user.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.LicensingMessage;

public class LeaseException extends Exception {

  private static final long serialVersionUID = 1L;

  private final LicensingMessage licensingMessage;

  public LeaseException(String message) {
    this(new LicensingMessage(message));
  }

  public LeaseException(LicensingMessage message) {
    this(message, null);
  }

  public LeaseException(LicensingMessage message, Throwable cause) {
    super(String.valueOf(message), cause);
    this.licensingMessage = message;
  }

  public final LicensingMessage getLicensingMessage() {
    return licensingMessage;
  }

  public final LicensingMessage getDetails() {
    return licensingMessage;
  }
}
