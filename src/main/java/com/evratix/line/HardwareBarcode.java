/*
 * Collects code points from one input device into a scanned code. A change of device, or a pause
 * longer than IDLE_MS, starts a new buffer. Any gap over MAX_GAP_MS marks the burst as slow. idle
 * accepts only fast bursts of at least four characters. Input past 80 characters makes finish
 * return empty.
 */
package com.evratix.line;

/** Times a scanner's burst without sanctioning slow manual keyboard entry as a product payload. */
final class HardwareBarcode {
    static final long MAX_GAP_MS = 150;
    static final long IDLE_MS = 400;
    private final StringBuilder value = new StringBuilder();
    private long last;
    private int device = -1;
    private boolean overflow;
    private boolean fast;

    void clear() {
        value.setLength(0);
        last = 0;
        device = -1;
        overflow = false;
        fast = true;
    }

    void append(int codePoint, long now, int deviceId) {
        // The first call meets device -1, so it always clears, which sets fast to true.
        if (device != deviceId) clear();
        else if (last > 0 && now - last > IDLE_MS) clear();
        if (value.length() > 0 && now - last > MAX_GAP_MS) fast = false;
        device = deviceId;
        last = now;
        if (value.length() >= 80) overflow = true;
        else value.appendCodePoint(codePoint);
    }

    String finish() {
        String barcode = overflow ? "" : value.toString();
        clear();
        return barcode;
    }

    String idle() {
        if (value.length() >= 4 && fast) return finish();
        clear();
        return "";
    }
}
