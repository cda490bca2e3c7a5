// Stand-in for the host that loads this library: called when a report message was sent.
package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

@FunctionalInterface
public interface MessagingCallback {
  void call(ReportMessage message);
}
