/*
 * Builds a real sales report PDF from saved bills and opens it in the preview screen, checking
 * paging, the repeated table header, zoom, and a file name that reaches outside the exports
 * folder.
 */
package com.evratix.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Button;

import java.io.File;
import java.util.UUID;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SalesReportPdfTest {
    /**
     * Each bill gets a different total (4500 + i) and all fall in today's range, so the report
     * lists every one. The preview looks for report.pdf in exports, which is why the file is
     * written there.
     */
    static File report(int bills) throws Exception {
        Store store = new Store(RuntimeEnvironment.getApplication());
        store.set("shop", "ร้านป้าแดง");
        for (int i = 0; i < bills; i++) {
            JSONArray items = QuickCart.add(new JSONArray(), "กาแฟเย็น", 4500 + i);
            store.saveSplit(UUID.randomUUID().toString(), "", 4500 + i, "cash", 10000, 0, 0, items);
        }
        File exports = new File(RuntimeEnvironment.getApplication().getFilesDir(), "exports");
        exports.mkdirs();
        File pdf = new File(exports, "report.pdf");
        SalesDateRange today = SalesDateRange.of(System.currentTimeMillis(), System.currentTimeMillis());
        SalesReportPdf.write(pdf, store, today.from, today.to, null);
        store.close();
        return pdf;
    }

    /**
     * Samples every second pixel on every second row and counts those whose red channel is below
     * 128 as ink.
     */
    static int ink(Bitmap page, int top, int bottom) {
        int dark = 0;
        for (int y = top; y < bottom; y += 2) for (int x = 0; x < page.getWidth(); x += 2) if ((page.getPixel(x, y) >> 16 & 0xFF) < 128) dark++;
        return dark;
    }

    @Test public void longLedgerSpillsOntoSecondPageAndPreviews() throws Exception {
        report(20);
        PdfPreviewActivity preview = Robolectric.buildActivity(PdfPreviewActivity.class,
            new Intent().putExtra("file", "report.pdf")).setup().get();
        assertEquals("1 / 2", preview.counter.getText().toString());
        // The page is drawn 595 units wide, so scale turns those units into bitmap pixels for the
        // checks below.
        float scale = preview.bitmap.getWidth() / 595f;
        assertTrue("header drawn", ink(preview.bitmap, 0, (int) (70 * scale)) > 100);
        Button previous = preview.previous, next = preview.next;
        assertFalse(previous.isEnabled());
        next.performClick();
        assertEquals("2 / 2", preview.counter.getText().toString());
        // Previous is disabled on the first page and next on the last, so a click cannot move past
        // either end.
        assertFalse(next.isEnabled());
        // the second page repeats the table header on its pale band
        assertEquals(0xFFEEF5FC, preview.bitmap.getPixel((int) (300 * scale), (int) (76 * scale)));
        previous.performClick();
        assertEquals("1 / 2", preview.counter.getText().toString());
        Ui.tap(preview, "＋");
        // Each zoom button steps by 0.5: 1 becomes 1.5 and then goes back to 1.
        assertEquals(1.5f, preview.pageView.viewport.zoom, 0.001f);
        Ui.tap(preview, "−");
        assertEquals(1f, preview.pageView.viewport.zoom, 0.001f);
    }

    @Test public void refusesNameWithDirectory() {
        PdfPreviewActivity preview = Robolectric.buildActivity(PdfPreviewActivity.class,
            new Intent().putExtra("file", "../report.pdf")).setup().get();
        // A name containing a directory is rejected before any file is opened.
        assertEquals("เปิด PDF ไม่สำเร็จ: ชื่อไฟล์ไม่ถูกต้อง", Ui.message());
    }
}
