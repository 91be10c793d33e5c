/*
 * Maps a camera frame onto the visible area of a preview view. crop picks the centered region
 * whose aspect ratio matches the view, corrected for rotation, and luminance copies that region's
 * Y bytes row by row into a compact array.
 */
package com.evratix.line;

final class ScanPreviewGeometry {
    static int[] crop(int frameWidth, int frameHeight, int displayRotation, int viewWidth, int viewHeight) {
        if (frameWidth <= 0 || frameHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) {
            return new int[] { 0, 0, frameWidth, frameHeight };
        }
        // A 90 or 270 rotation means the view's width runs along the frame's height, so the ratio
        // is inverted.
        double viewAspect = displayRotation == 90 || displayRotation == 270
            ? viewHeight / (double) viewWidth
            : viewWidth / (double) viewHeight;
        int width = frameWidth;
        int height = frameHeight;
        // Example: a 1280x960 frame at rotation 90 in a 300x210 view gives viewAspect 0.7. Since
        // 1.33 > 0.7, width becomes 672 and the result is {304, 0, 672, 960}.
        if (frameWidth / (double) frameHeight > viewAspect) {
            width = Math.max(1, (int) Math.round(frameHeight * viewAspect));
        } else {
            height = Math.max(1, (int) Math.round(frameWidth / viewAspect));
        }
        width = Math.min(width, frameWidth);
        height = Math.min(height, frameHeight);
        return new int[] { (frameWidth - width) / 2, (frameHeight - height) / 2, width, height };
    }

    /**
     * The crop must lie inside the frame, and frameWidth must be the row stride of the leading Y
     * plane.
     */
    static byte[] luminance(byte[] frame, int frameWidth, int[] crop) {
        byte[] out = new byte[crop[2] * crop[3]];
        for (int row = 0; row < crop[3]; row++) {
            int source = (crop[1] + row) * frameWidth + crop[0];
            System.arraycopy(frame, source, out, row * crop[2], crop[2]);
        }
        return out;
    }
}
