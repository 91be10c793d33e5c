/* Part of the PDF stand-in (see ShadowPdfDocument): moves pixels between Android bitmaps and the
 * AWT images PDFBox reads and writes. */
package standin;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;

final class Images {
    static BufferedImage awt(Bitmap bitmap) {
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        return image;
    }

    static Bitmap android(BufferedImage image) {
        int width = image.getWidth(), height = image.getHeight();
        int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private Images() {}
}
