// Stand-in for the host that loads this library: reports counts of blocked IDE notifications from a system property.
package org.zeroturnaround.jrebel.ide.common.notifications;

import java.util.LinkedHashMap;
import java.util.Map;

public class NotificationPermissions {
  private NotificationPermissions() {
  }

  public static Map<String, Object> getBlockedNotificationMetrics() {
    Map<String, Object> result = new LinkedHashMap<String, Object>();
    String value = System.getProperty("ide.notifications.blocked");
    if (value == null || value.trim().isEmpty()) {
      return result;
    }
    for (String entry : value.split(",")) {
      int eq = entry.indexOf('=');
      if (eq <= 0) {
        continue;
      }
      String name = entry.substring(0, eq).trim();
      try {
        result.put("blocked." + name, Long.valueOf(entry.substring(eq + 1).trim()));
      } catch (NumberFormatException e) {
        // skip malformed counts
      }
    }
    return result;
  }
}
