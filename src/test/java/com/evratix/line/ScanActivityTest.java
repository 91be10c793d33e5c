/*
 * Runs the camera scanner screen under Robolectric's shadow camera, feeding it synthetic NV21
 * frames with a barcode painted in. The tests check both modes: QR, which returns the text under
 * "qr", and product, which returns "barcode". A blank frame must lead to another frame being read,
 * not to the scan ending. The layout is also checked for the floating theme and the packaged
 * artwork.
 */
package com.evratix.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
    /**
     * Searches depth first and returns the first ImageView met.
     */
    static ImageView image(View view) {
        if (view instanceof ImageView) return (ImageView) view;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            ImageView found = image(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    @Test public void compactScannerUsesPackagedThemeAndArt() {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class,
            new Intent().putExtra("product", true)).setup().get();
        assertTrue(scan.getWindow().isFloating());
        ImageView rear = image(scan.getWindow().getDecorView());
        assertEquals(R.drawable.scanner_rear, shadowOf(rear.getDrawable()).getCreatedFromResId());
    }

    /** An NV21 camera frame, 640x480, light grey with the code drawn dark in the middle. */
    static byte[] frame(String text, BarcodeFormat format, int width, int height) throws Exception {
        // 640 × 480 × 3 / 2 bytes is the NV21 size. The code is drawn only into the first 640 ×
        // 480 bytes, the luma plane, at value 10 against a fill of 200, centred.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 200);
        // A null text gives a frame with nothing to decode.
        if (text == null) return nv21;
        BitMatrix code = new MultiFormatWriter().encode(text, format, width, height);
        int left = (640 - code.getWidth()) / 2, top = (480 - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth(); x++)
                if (code.get(x, y)) nv21[(top + y) * 640 + left + x] = 10;
        return nv21;
    }

    static ScanActivity finished(ScanActivity scan) {
        // The scan has ended only when the activity is finishing with RESULT_OK. The result intent
        // is checked afterwards.
        Ui.await(scan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(scan).getResultCode());
        return scan;
    }

    @Test public void qrScannerOpensCameraAndReturnsDecodedQr() throws Exception {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class).setup().get();
        shadowOf(scan.camera).invokePreviewCallback(frame("merchant-qr-1234", BarcodeFormat.QR_CODE, 240, 240));
        assertEquals("merchant-qr-1234", shadowOf(finished(scan)).getResultIntent().getStringExtra("qr"));
    }

    @Test public void productScannerAsksForNextFrameAfterBlankOneThenReturnsBarcode() throws Exception {
        ScanActivity scan = Robolectric.buildActivity(ScanActivity.class, new Intent().putExtra("product", true)).setup().get();
        Camera camera = scan.camera;
        shadowOf(camera).invokePreviewCallback(frame(null, null, 0, 0));
        camera.setOneShotPreviewCallback(null); // a one-shot callback is spent after its frame
        byte[] code = frame("8851234567898", BarcodeFormat.EAN_13, 300, 120);
        // Each round advances the main looper by 180 ms and then delivers the frame, repeating
        // until the activity finishes. This gives the activity time to register its next one-shot
        // callback after the blank frame.
        Ui.await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(180));
            shadowOf(camera).invokePreviewCallback(code);
            return scan.isFinishing();
        });
        assertEquals("8851234567898", shadowOf(finished(scan)).getResultIntent().getStringExtra("barcode"));
    }
}
