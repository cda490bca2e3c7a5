/*
 * An activation failure whose code marks a managed licence that is still pending, so that a lease
 * could not be renewed.
 */
package com.talnolio.javarebel;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;

public final class LeaseRenewalException extends Licensing.ActivationException {

  private static final long serialVersionUID = 1L;

  public LeaseRenewalException(int faultCode, LicensingMessage message) {
    super(faultCode, null, message);
  }
}
