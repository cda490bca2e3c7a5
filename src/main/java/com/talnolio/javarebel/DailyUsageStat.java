/*
 * The reload count of one day, sent to the licence server with bulk statistics.
 */
package com.talnolio.javarebel;

import java.util.Date;

final class DailyUsageStat {

  final Date date;
  final long count;

  DailyUsageStat(Date date, long count) {
    this.date = date;
    this.count = count;
  }

  @Override
  public String toString() {
    return date.getTime() + ":" + count;
  }
}
