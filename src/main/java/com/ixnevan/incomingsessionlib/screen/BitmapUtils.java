/*
 * Converts an Android Bitmap into a raw RGBA byte array and reports fixed per-config values;
 * copyBitmapToBytes reads packed ARGB ints and packArgbToBytes reorders each into four bytes.
 */
package com.ixnevan.incomingsessionlib.screen;

import android.graphics.Bitmap;

public class BitmapUtils {
    public static void copyBitmapToBytes(byte[] bytes, int pitch, Bitmap bitmap) {
        // pitch is in bytes, so the stride is pitch/4 pixels and must be at least the bitmap width
        // for getPixels; columns past the width stay zero, e.g. width 3 with pitch 16 leaves each
        // row's fourth pixel as four zero bytes, and bytes needs four entries per int.
        int[] nativeImage = new int[pitch / 4 * bitmap.getHeight()];
        bitmap.getPixels(nativeImage, 0, pitch / 4, 0, 0, bitmap.getWidth(), bitmap.getHeight());
        packArgbToBytes(bytes, nativeImage);
    }

    private static void packArgbToBytes(byte[] bytes, int[] pixels) {
        int lastIndex = 0;
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // Output order is red, green, blue, alpha, e.g. 0x80112233 becomes 0x11, 0x22, 0x33,
            // 0x80.
            bytes[lastIndex++] = (byte) ((pixel & 0x00FF0000) >> 16);
            bytes[lastIndex++] = (byte) ((pixel & 0x0000FF00) >> 8);
            bytes[lastIndex++] = (byte) ((pixel & 0x000000FF));
            bytes[lastIndex++] = (byte) ((pixel & 0xFF000000) >> 24);
        }
    }

    /**
     * Returns 0 when the config is null or is not one of the four listed.
     */
    public static int getBitsPerPixelForConfig(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        if (config != null) {
            switch (config) {
                case ARGB_4444:
                    return 16;
                case ARGB_8888:
                    return 32;
                case RGB_565:
                    return 16;
                case ALPHA_8:
                    return 8;
            }
        }
        return 0;
    }

    /**
     * Like the method above, this returns 0 for a null or unlisted config.
     */
    public static int getSampleSizeForConfig(Bitmap bitmap) {
        Bitmap.Config config = bitmap.getConfig();
        if (config != null) {
            switch (config) {
                case ARGB_4444:
                    return 7;
                case ARGB_8888:
                    return 1;
                case RGB_565:
                    return 4;
                case ALPHA_8:
                    return 8;
            }
        }
        return 0;
    }
}
