package com.brivetor.device.paypointRefresh;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Raster image commands of the Rongta printer.
 */
class RongtaPrinterHelper {
    /** ESC a 0 */
    static final byte[] ESC_ALIGN_LEFT = {0x1B, 0x61, 0x00};

    /**
     * GS v 0 with the bitmap's dots, 8 to a byte, high bit first; a dot prints where the pixel is
     * dark and not transparent.
     */
    byte[] decodeBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerRow = (width + 7) / 8;
        byte[] data = new byte[8 + bytesPerRow * height];
        data[0] = 0x1D;
        data[1] = 0x76;
        data[2] = 0x30;
        data[3] = 0x00;
        data[4] = (byte) (bytesPerRow & 0xFF);
        data[5] = (byte) (bytesPerRow >> 8);
        data[6] = (byte) (height & 0xFF);
        data[7] = (byte) (height >> 8);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = bitmap.getPixel(x, y);
                int grey = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
                if (Color.alpha(pixel) > 127 && grey < 128) {
                    data[8 + y * bytesPerRow + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }
}
