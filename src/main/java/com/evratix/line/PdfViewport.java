/*
 * Tracks where a page sits inside a view. The scale is the view width over the page width, times
 * the zoom. Each mutator ends with clamp, which pins the page to the origin when it fits the view
 * and otherwise keeps it covering the view.
 */
package com.evratix.line;

public final class PdfViewport {
    public float pageWidth = 595f, pageHeight = 842f, zoom = 1f, x, y, width, height;
    public float scale() { return width / pageWidth * zoom; }
    public void resize(float width, float height) { this.width = Math.max(1f, width); this.height = Math.max(1f, height); clamp(); }
    public void page(float width, float height) { pageWidth = width; pageHeight = height; zoom = 1f; x = 0; y = 0; clamp(); }
    public void pan(float dx, float dy) { x += dx; y += dy; clamp(); }
    public void zoomTo(float requested, float focusX, float focusY) {
        float previous = zoom;
        zoom = Math.max(1f, Math.min(3f, requested));
        float ratio = zoom / previous;
        // Keeps the focus point still on screen. With x=0, focus 100 and zoom going from 1 to 2, x
        // becomes 100-(100-0)*2 = -100.
        x = focusX - (focusX - x) * ratio;
        y = focusY - (focusY - y) * ratio;
        clamp();
    }
    void clamp() {
        float scaledWidth = pageWidth * scale(), scaledHeight = pageHeight * scale();
        x = scaledWidth <= width ? 0 : Math.max(width - scaledWidth, Math.min(0, x));
        y = scaledHeight <= height ? 0 : Math.max(height - scaledHeight, Math.min(0, y));
    }
}
