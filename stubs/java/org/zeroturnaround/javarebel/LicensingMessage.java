// Stand-in for the host that loads this library: a licensing message with optional advice and details.
package org.zeroturnaround.javarebel;

public class LicensingMessage {
  private final String message;
  private final String advice;
  private final String details;

  public LicensingMessage(String message) {
    this(message, null, null);
  }

  public LicensingMessage(String message, String advice, String details) {
    this.message = message;
    this.advice = advice;
    this.details = details;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    for (String part : new String[] {message, advice, details}) {
      if (part != null) {
        if (sb.length() > 0) {
          sb.append(' ');
        }
        sb.append(part);
      }
    }
    return sb.toString();
  }
}
