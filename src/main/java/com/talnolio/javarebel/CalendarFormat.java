/*
 * Conversions between epoch milliseconds, Calendar values and readable dates; null stays null.
 */
package com.talnolio.javarebel;

import java.util.Calendar;

import org.apache.commons.lang3.time.DateFormatUtils;

final class CalendarFormat {

  private CalendarFormat() {
  }

  static String format(Calendar calendar) {
    return calendar == null ? null : DateFormatUtils.ISO_8601_EXTENDED_DATETIME_TIME_ZONE_FORMAT.format(calendar);
  }

  static Calendar toCalendar(Long millis) {
    if (millis == null) {
      return null;
    }
    Calendar calendar = Calendar.getInstance();
    calendar.setTimeInMillis(millis);
    return calendar;
  }
}
