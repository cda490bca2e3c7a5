// Stand-in for the host that loads this library: the kinds of report message.
package org.zeroturnaround.javarebel.reporting;

public enum MessageType {
  IdeNotifications
}
