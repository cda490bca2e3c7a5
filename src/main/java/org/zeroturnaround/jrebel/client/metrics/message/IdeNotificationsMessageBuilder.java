/*
 * Builds an IDE notifications metrics report and requests its sending when seven days have passed
 * since the last successful send. build creates the message from the common metrics properties
 * plus each blocked-notification metric. trySend checks the stored last-send time and, if due,
 * passes a new builder and callbacks to the metrics instance. Only the success callback updates
 * the stored time, so after a failed send a later call tries again.
 */
package org.zeroturnaround.jrebel.client.metrics.message;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.preferences.util.LongPreference;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.MessagingCallback;
import org.zeroturnaround.javarebel.reporting.MessagingErrorCallback;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.IdeMetricsInstance;
import org.zeroturnaround.jrebel.client.metrics.MixPanelMetricsUtil;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationPermissions;

/**
 * Builder of the <tt>IdeNotifications</tt> messages.
 */
public class IdeNotificationsMessageBuilder implements MessageBuilder {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(IdeNotificationsMessageBuilder.class);

  private static final int IDE_NOTIFICATIONS_DAYS_UNTIL_RESEND = 7;

  /**
   * Preference key for the epoch-millisecond time of the last successful send; its default of 0
   * makes the first check due.
   */
  private static final String PREF_IDE_NOTIFICATIONS_LAST_SENT = "ide.notifications-event.last-send-time";

  @Override
  public ReportMessage build(Licensing.SDKLicenseInfo sdkLicenseInfo, UserMetadata userMetadata, JRebelMetadata jRebelMetadata) {
    ReportMessage message = new ReportMessage(MessageType.IdeNotifications, sdkLicenseInfo);
    MixPanelMetricsUtil.addCommonMetricsProperties(message, jRebelMetadata, userMetadata, sdkLicenseInfo);
    // Each blocked-notification metric becomes its own message property, added after the common
    // ones.
    for (Map.Entry<String, Object> propEntry : NotificationPermissions.getBlockedNotificationMetrics().entrySet()) {
      message.add(propEntry.getKey(), propEntry.getValue());
    }
    return message;
  }

  public static boolean trySend() {
    LongPreference lastSent = PreferencesWrapper.getInstance().getLongPref(PREF_IDE_NOTIFICATIONS_LAST_SENT, 0L);

    // Example: a last send at day 0 checked at day 6 is under seven days of millis and returns
    // false; checked at exactly day 7, the >= test passes and a send is requested.
    if (System.currentTimeMillis() - lastSent.getValue() >= TimeUnit.DAYS.toMillis(IDE_NOTIFICATIONS_DAYS_UNTIL_RESEND)) {
      MessagingCallback successCallback = (message) -> {
        log.debug("successfully sent message");
        lastSent.setValue(System.currentTimeMillis());
      };
      MessagingErrorCallback errorCallback = (message, error) -> {
        log.debug("Failed to send message", error);
      };
      IdeMetricsInstance.getInstance().sendMessage(
          new IdeNotificationsMessageBuilder(),
          Collections.singletonList(successCallback),
          Collections.singletonList(errorCallback));
      // True only means a send was requested; its outcome arrives through the callbacks.
      return true;
    }
    return false;
  }
}
