/*
 * Decodes barcode text from the luminance plane of a camera frame using ZXing. In linear mode the
 * reader accepts the common one-dimensional retail and industrial formats plus QR; otherwise it
 * looks for QR only. If a linear-mode attempt finds nothing, the luminance plane is rotated a
 * quarter turn and decoded once more. Both attempts share one reader, which is reset after each
 * attempt.
 */
package com.evratix.line;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/** Decodes POS barcodes from YUV frames. */
public final class BarcodeDecoder {
    public static String decode(byte[] yuv, int width, int height, boolean linear) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, true);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, linear
            ? Arrays.asList(BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.UPC_A,
                BarcodeFormat.UPC_E, BarcodeFormat.CODE_128, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
                BarcodeFormat.ITF, BarcodeFormat.CODABAR, BarcodeFormat.QR_CODE)
            : Collections.singletonList(BarcodeFormat.QR_CODE));
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        // The source covers the whole frame without mirroring and reads only the first
        // width*height bytes, which are the Y values of a planar YUV frame.
        String result = read(reader, new PlanarYUVLuminanceSource(yuv, width, height, 0, 0, width, height, false));
        if (result == null && linear) {
            // Retry with the frame rotated by 90 degrees so vertical linear codes can be read.
            byte[] rotated = new byte[width * height];
            // Pixel (x, y) moves to row x, column height-1-y of an image that is height pixels
            // wide. For example, with width 4 and height 2, pixel (0, 0) lands at index 0*2+2-0-1
            // = 1.
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    rotated[x * height + height - y - 1] = yuv[y * width + x];
            // Width and height swap places because the rotated image is height pixels wide and
            // width pixels tall.
            result = read(reader, new PlanarYUVLuminanceSource(rotated, height, width, 0, 0, height, width, false));
        }
        return result;
    }

    /**
     * Failures to find, checksum or parse a code come back as null rather than an exception. The
     * reset in finally leaves the reader ready for the next attempt.
     */
    private static String read(MultiFormatReader reader, LuminanceSource source) {
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException ignored) {
            return null;
        } finally {
            reader.reset();
        }
    }
}
