// Stand-in for the host that loads this library: licensing types for activation failures and SDK licence info.
package org.zeroturnaround.javarebel;

public final class Licensing {
  private Licensing() {
  }

  public static class ActivationException extends Exception {
    private static final long serialVersionUID = 1L;

    private final int faultCode;
    private final LicensingMessage errorMessage;

    public ActivationException(int faultCode, Throwable cause) {
      this(faultCode, cause, null);
    }

    public ActivationException(int faultCode, Throwable cause, LicensingMessage message) {
      super(cause);
      this.faultCode = faultCode;
      this.errorMessage = message;
    }

    public int getFaultCode() {
      return faultCode;
    }

    public LicensingMessage getErrorMessage() {
      return errorMessage;
    }

    @Override
    public String getMessage() {
      String text = "Activation failed (code " + faultCode + ")";
      return errorMessage == null ? text : text + ": " + errorMessage;
    }

    public static boolean isManagedLicensePendingCode(int code) {
      return code >= 12 && code <= 16;
    }
  }

  public static class SDKLicenseInfo {
  }
}
