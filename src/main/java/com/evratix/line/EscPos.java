package com.evratix.line;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/** ESC/POS byte builders independent of the Android printer object. */
final class EscPos {
    static void raster(OutputStream out, int width, int height, int[] rgb) throws IOException {
        if (width <= 0 || width % 8 != 0 || height <= 0 || height > 256 || rgb.length != width * height)
            throw new IllegalArgumentException("Invalid raster size");
        int widthBytes = width / 8;
        out.write(new byte[] {0x1D, 'v', '0', 0,
            (byte) widthBytes, (byte) (widthBytes >> 8), (byte) height, (byte) (height >> 8)});
        byte[] row = new byte[widthBytes];
        for (int y = 0; y < height; y++) {
            Arrays.fill(row, (byte) 0);
            for (int x = 0; x < width; x++) {
                int pixel = rgb[y * width + x];
                int value = (pixel >> 16 & 0xFF) * 299 + (pixel >> 8 & 0xFF) * 587 + (pixel & 0xFF) * 114;
                int alpha = pixel >>> 24;
                value = (value / 1000 * alpha + 255 * (255 - alpha)) / 255;
                if (value < 170) row[x / 8] |= (byte) (128 >> x % 8);
            }
            out.write(row);
        }
    }

    /** Paper-specific physical cut offset plus the user fine trim, clamped to the safe range. */
    static int tailMm(int paper, int trimMm) {
        if (paper != 58 && paper != 80) throw new IllegalArgumentException("paper");
        if (trimMm < -50 || trimMm > 50) throw new IllegalArgumentException("feed");
        return Math.max(0, (paper == 58 ? 20 : 0) + trimMm);
    }

    static void feed(OutputStream out, int mm) throws IOException {
        if (mm < 0 || mm > 100) throw new IllegalArgumentException("feed");
        for (int remaining = mm * 8; remaining > 0; ) {
            int dots = Math.min(255, remaining);
            out.write(new byte[] {0x1B, 'J', (byte) dots});
            remaining -= dots;
        }
    }

    /** Feeds the tail; with cutting on, at least 24 mm so the cut clears the head, then GS V 1 (partial cut). */
    static void finish(OutputStream out, int mm, boolean cut) throws IOException {
        feed(out, cut ? Math.max(24, mm) : mm);
        if (cut) out.write(new byte[] {0x1D, 'V', 1});
    }

    /** ESC p 0: a pulse on drawer pin 2, 50 ms on and 500 ms off. */
    static void drawer(OutputStream out) throws IOException {
        out.write(new byte[] {0x1B, 'p', 0, 25, (byte) 250});
    }

    static boolean openForSale(boolean enabled, boolean verified, long total) {
        return enabled && verified && total > 0;
    }
}
