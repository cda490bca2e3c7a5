// Stand-in for the host that loads this library: shows IDE notifications by printing them to System.err.
package org.zeroturnaround.javarebel;

public class IDENotifications {
  public enum IDENotificationLevel {
    INFO, WARNING, ERROR
  }

  public enum IDENotificationType {
    LICENSE_SERVER
  }

  public void notify(String title, String text, IDENotificationLevel level, IDENotificationType type) {
    System.err.println("[IDE " + level + "/" + type + "] " + title + ": " + text);
  }
}
