/*
 * Converts typed amount text into whole cents and turns cents back into text, plus splits a sale
 * total into cash, non-cash and change. parse checks and scales the input, raw gives the plain
 * text used in QR amount fields, and format adds thousands separators for display.
 */
package com.evratix.line;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;

/** Amounts are handled as whole cents. */
public final class Money
{
    /**
     * Accepts up to seven integer digits and at most two decimals, so "12.5" becomes 1250 and the
     * largest input, "9999999.99", becomes 999999999; anything else throws with a Thai message
     * meant for the user.
     */
    public static long parse(String text)
    {
        if(text == null || !text.matches("[0-9]{1,7}(\\.[0-9]{0,2})?"))
            throw new IllegalArgumentException(
                "กรอกจำนวนเงินไม่เกิน 9,999,999.99 บาท (ทศนิยม 2 ตำแหน่ง)");
        // Rounding with UNNECESSARY cannot fail here: the pattern allows no more than two
        // decimals, so shifting two places leaves a whole number.
        long cents = new BigDecimal(text).movePointRight(2).setScale(
            0,RoundingMode.UNNECESSARY).longValueExact();
        if(cents < 0 || cents > 999999999L)
            throw new IllegalArgumentException("จำนวนเงินเกินขอบเขต");
        return cents;
    }

    public static String raw(long cents)
    {
        // For 1250 this gives "12.50", with no grouping separators.
        return String.format(Locale.US,"%d.%02d",cents / 100,cents % 100);
    }

    public static String format(long cents)
    {
        // Sign and absolute value are handled apart, so -123456 prints as "-1,234.56" rather than
        // attaching a minus to the cents part.
        return (cents < 0 ? "-" : "") + String.format(Locale.US,"%,d.%02d",
            Math.abs(cents) / 100,Math.abs(cents) % 100);
    }

    /**
     * Returns {cash part, non-cash part, change}. A cash sale takes the whole total as cash, a
     * mixed sale takes mixedCash, and any other method takes none. Example: total 10000, mixed,
     * mixedCash 4000, received 5000 gives {4000, 6000, 1000}.
     */
    public static long[] payment(long total,String method,long received,long mixedCash)
    {
        if(total <= 0)
            throw new IllegalArgumentException("กรอกราคามากกว่า 0");
        long cash;
        if(method.equals("cash"))
            cash = total;
        else if(method.equals("mixed"))
            cash = mixedCash;
        else
            cash = 0;

        // A mixed sale must leave both parts above zero, so cash has to lie strictly between 0 and
        // total.
        if(method.equals("mixed") && (cash <= 0 || cash >= total))
            throw new IllegalArgumentException(
                "เงินสดต้องมากกว่า 0 และน้อยกว่ายอดรวม");
        if(cash > 0 && received < cash)
            throw new IllegalArgumentException("รับเงินสดยังไม่ครบ");
        // received is checked and used only when some cash is due; otherwise change is 0.
        long change = cash > 0 ? received - cash : 0;
        return new long[] { cash,total - cash,change };
    }
}
