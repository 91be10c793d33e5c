/*
 * Builds a bucketed sales chart for the half-open range from to exclusiveTo. It first lays out
 * bucket labels and end times, then adds each record's signed total to the first bucket whose end
 * lies after its effective_ts.
 */
package com.evratix.line;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class ReportSeries {
  public final String title;
  public final List<Long> amounts = new ArrayList<>();
  public final List<String> labels = new ArrayList<>();

  public ReportSeries(List<JSONObject> records, long from, long exclusiveTo) {
    long span = exclusiveTo - from;
    // Up to one day gives 3-hour buckets, over 62 days gives monthly buckets, and anything else
    // daily; a midnight-to-midnight day yields eight buckets, 00:00-03:00 through 21:00-24:00.
    boolean hourly = span <= 86400000L, monthly = span > 62 * 86400000L;
    title = hourly ? "ยอดขายตามช่วงเวลา" : monthly ? "ยอดขายรายเดือน" : "ยอดขายรายวัน";
    Calendar cursor = Calendar.getInstance();
    cursor.setTimeInMillis(from);
    // Monthly buckets start on the 1st, so the first bucket can begin before from, but records
    // before from are skipped below.
    if (monthly) cursor.set(Calendar.DAY_OF_MONTH, 1);
    List<Long> ends = new ArrayList<>();
    while (cursor.getTimeInMillis() < exclusiveTo) {
      Date start = new Date(cursor.getTimeInMillis());
      String label = new SimpleDateFormat(hourly ? "HH:mm" : monthly ? "MMM yy" : "d MMM", new Locale("th", "TH")).format(start);
      cursor.add(hourly ? Calendar.HOUR_OF_DAY : monthly ? Calendar.MONTH : Calendar.DATE, hourly ? 3 : 1);
      if (hourly) label += "-" + (cursor.getTimeInMillis() >= exclusiveTo ? "24:00" : new SimpleDateFormat("HH:mm", Locale.US).format(cursor.getTime()));
      labels.add(label);
      amounts.add(0L);
      ends.add(Math.min(exclusiveTo, cursor.getTimeInMillis()));
    }
    for (JSONObject sale : records) {
      long ts = sale.optLong("effective_ts");
      if (ts < from || ts >= exclusiveTo) continue;
      for (int b = 0; b < ends.size(); b++) if (ts < ends.get(b)) {
        amounts.set(b, amounts.get(b) + (sale.optString("kind").equals("sale") ? 1 : -1) * sale.optLong("total"));
        break;
      }
    }
  }
}
