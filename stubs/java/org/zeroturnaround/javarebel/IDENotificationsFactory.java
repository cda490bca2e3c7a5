// Stand-in for the host that loads this library: gives out the shared IDE notifications instance.
package org.zeroturnaround.javarebel;

public class IDENotificationsFactory {
  private static final IDENotifications INSTANCE = new IDENotifications();

  private IDENotificationsFactory() {
  }

  public static IDENotifications getInstance() {
    return INSTANCE;
  }
}
