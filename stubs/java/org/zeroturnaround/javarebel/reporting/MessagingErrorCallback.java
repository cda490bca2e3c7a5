// Stand-in for the host that loads this library: called when sending a report message failed.
package org.zeroturnaround.javarebel.reporting;

import org.zeroturnaround.javarebel.reporting.model.ReportMessage;

@FunctionalInterface
public interface MessagingErrorCallback {
  void call(ReportMessage message, Throwable error);
}
