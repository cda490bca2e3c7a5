// Stand-in for the host that loads this library: adds the common properties to a metrics message.
package org.zeroturnaround.jrebel.client.metrics;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public class MixPanelMetricsUtil {
  private MixPanelMetricsUtil() {
  }

  public static void addCommonMetricsProperties(ReportMessage m, JRebelMetadata j, UserMetadata u, Licensing.SDKLicenseInfo s) {
    m.add("time", System.currentTimeMillis());
    m.add("javaVersion", System.getProperty("java.version"));
  }
}
