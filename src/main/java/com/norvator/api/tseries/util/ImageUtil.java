/*
 * Converts Android bitmaps for printing. Both public methods share one dark-pixel test, so the
 * monochrome preview and the raster bytes always agree pixel for pixel.
 */
package com.norvator.api.tseries.util;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Turns images into printer dots.
 */
public class ImageUtil {
    /** The image in black and white: a pixel is black where its luminance is under half. */
    public static Bitmap getMonoChromeImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One int per pixel, so a large bitmap needs width*height*4 bytes here plus the new
        // bitmap.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = isDark(pixels[i]) ? Color.BLACK : Color.WHITE;
        }
        Bitmap mono = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mono.setPixels(pixels, 0, width, 0, 0, width, height);
        return mono;
    }

    /** The dots of the image row by row, 8 to a byte, high bit first (1 = print). */
    public static byte[] getRasterBitImage(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounds up to whole bytes; for example, width 10 gives 2 bytes per row, with the last 6
        // bits left at 0.
        int bytesPerRow = (width + 7) / 8;
        byte[] data = new byte[bytesPerRow * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isDark(bitmap.getPixel(x, y))) {
                    // For example, x = 9 sets byte 1 of the row with mask 0x80 >> 1 = 0x40.
                    data[y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }

    private static boolean isDark(int pixel) {
        // Weights red, green and blue by 30, 59 and 11 percent. Pure red gives 255*30/100 = 76,
        // which is dark. Mid grey (128,128,128) gives exactly 128, which is not dark.
        int grey = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
        // Pixels with alpha 127 or lower count as light whatever their colour, so transparent
        // areas do not print.
        return Color.alpha(pixel) > 127 && grey < 128;
    }
}
