/*
 * Turns two timestamps into a half-open range of whole local days: from is the start of the first
 * day, and to is the start of the day after the last.
 */
package com.evratix.line;

import java.util.Calendar;

public final class SalesDateRange {
  public final long from, to;

  private SalesDateRange(long from, long to) {
    this.from = from;
    this.to = to;
  }


  public static long dayStart(long ts) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(ts);
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c.getTimeInMillis();
  }

  /**
   * From 10:00 on the 5th to 08:00 on the 7th gives midnight of the 5th up to midnight of the 8th.
   */
  public static SalesDateRange of(long fromTs, long toTs) {
    long from = dayStart(fromTs), lastDay = dayStart(toTs);
    if (lastDay < from) throw new IllegalArgumentException("วันสิ้นสุดต้องไม่ก่อนวันเริ่มต้น");
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(lastDay);
    c.add(Calendar.DATE, 1);
    return new SalesDateRange(from, c.getTimeInMillis());
  }
}
