// Stand-in for the host that loads this library: builds a report message from licence, user and agent metadata.
package org.zeroturnaround.javarebel.reporting.model.builder;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

public interface MessageBuilder {
  ReportMessage build(Licensing.SDKLicenseInfo sdkLicenseInfo, UserMetadata userMetadata, JRebelMetadata jRebelMetadata);
}
