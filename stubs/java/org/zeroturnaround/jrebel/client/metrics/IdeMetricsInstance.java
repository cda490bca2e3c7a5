// Stand-in for the host that loads this library: builds metrics messages, prints them and runs the callbacks.
package org.zeroturnaround.jrebel.client.metrics;

import java.util.List;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessagingCallback;
import org.zeroturnaround.javarebel.reporting.MessagingErrorCallback;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;

public class IdeMetricsInstance {
  private static final IdeMetricsInstance INSTANCE = new IdeMetricsInstance();

  public static IdeMetricsInstance getInstance() {
    return INSTANCE;
  }

  public void sendMessage(MessageBuilder builder, List<MessagingCallback> success, List<MessagingErrorCallback> errors) {
    ReportMessage message;
    try {
      message = builder.build(new Licensing.SDKLicenseInfo(), new UserMetadata(), new JRebelMetadata());
      System.out.println(message.toJson());
    } catch (RuntimeException e) {
      if (errors != null) {
        for (MessagingErrorCallback callback : errors) {
          callback.call(null, e);
        }
      }
      return;
    }
    if (success != null) {
      for (MessagingCallback callback : success) {
        callback.call(message);
      }
    }
  }
}
