/*
 * Builds the IDE notifications report from blocked counts held in a system property, and checks
 * that trySend lets only the first of two back-to-back calls through.
 */
package org.zeroturnaround.jrebel.client.metrics.message;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;

/** The IDE notifications report. */
public class IdeNotificationsMessageBuilderTest {

  @Test
  public void reportCarriesTheBlockedCountsAndIsSentOncePerSevenDays() {
    // Each name=count pair becomes a "blocked.<name>" entry with a numeric value in the JSON.
    System.setProperty("ide.notifications.blocked", "update=2,license=1");
    String json = new IdeNotificationsMessageBuilder()
        .build(new Licensing.SDKLicenseInfo(), new UserMetadata(), new JRebelMetadata()).toJson();
    assertTrue(json.contains("\"type\":\"IdeNotifications\""));
    assertTrue(json.contains("\"blocked.update\":2") && json.contains("\"blocked.license\":1"));

    // The second call in a row is refused, so trySend keeps its state between calls within the
    // run.
    assertTrue(IdeNotificationsMessageBuilder.trySend());
    assertFalse(IdeNotificationsMessageBuilder.trySend());
  }
}
