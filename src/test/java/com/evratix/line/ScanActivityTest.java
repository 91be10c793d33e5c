package com.evratix.line;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {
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
}
