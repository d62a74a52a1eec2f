package me.evnts.android.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.Map;

/**
 * Barcode and QR code rendering
 */
public class Codes {

    /**
     * @param format   barcode format, e.g. QR_CODE or CODE_128
     * @param contents text to encode
     * @param width    bitmap width in pixels
     * @param height   bitmap height in pixels
     * @param onColor  color of the set modules
     * @param offColor background color
     * @return rendered bitmap
     * @throws WriterException if the contents can't be encoded
     */
    public static Bitmap asBitmap(BarcodeFormat format, String contents, int width, int height,
                                  int onColor, int offColor) throws WriterException {
        Map<EncodeHintType, Object> hints = Collects.newHashMap();
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");

        BitMatrix matrix = new MultiFormatWriter().encode(contents, format, width, height, hints);
        int w = matrix.getWidth();
        int h = matrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = matrix.get(x, y) ? onColor : offColor;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
