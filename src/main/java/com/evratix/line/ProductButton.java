/*
 * A product button that shows the product name and draws a red quantity badge in its top-right
 * corner. setQuantity stores the badge text, widens the right padding so the label cannot run
 * under the badge, and requests a redraw; onDraw then paints the badge over the normal button
 * drawing.
 */
package com.evratix.line;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.widget.Button;

public final class ProductButton extends Button {
    private final Paint countPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String productName;
    private String count = "";
    public ProductButton(Context c, String n) {
        super(c); productName = n; setText(n); setTextSize(16); setAllCaps(false); setTextColor(0xff0644A4);
        setTypeface(null, Typeface.BOLD); setMinHeight(0); setMinimumHeight(0); countPaint.setColor(0xffCF2727);
        countPaint.setTypeface(Typeface.DEFAULT_BOLD); countPaint.setTextSize(12f * getResources().getDisplayMetrics().scaledDensity);
        setPadding(dp(10), dp(5), dp(28), dp(5));
    }
    private int dp(float v) { return Math.round(v * getResources().getDisplayMetrics().density); }
    public void setQuantity(long n) {
        count = n > 0 ? Long.toString(n) : "";
        // Padding grows to the badge width plus 12 dp but never drops below 28 dp, so a zero
        // count, whose text is empty, keeps the constructor's padding.
        int need = Math.max(dp(28), (int) Math.ceil(countPaint.measureText(count)) + dp(12));
        if (getPaddingRight() != need) setPadding(dp(10), dp(5), need, dp(5));
        setContentDescription(productName + (n > 0 ? " จำนวน " + n : "")); invalidate();
    }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!count.isEmpty()) {
            Paint.FontMetrics f = countPaint.getFontMetrics();
            canvas.drawText(count, getWidth() - dp(6) - countPaint.measureText(count), dp(2) - f.top, countPaint);
        }
    }
}
