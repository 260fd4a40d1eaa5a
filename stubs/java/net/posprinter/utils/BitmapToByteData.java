// Stand-in for the posprinter SDK (net.posprinter), which the registry does not serve: a
// receipt printer SDK. Turns a bitmap into rows of 1-bit dots (8 dots a byte, high bit first).
package net.posprinter.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class BitmapToByteData {
    public enum BmpType { Dithering, Grey }

    public enum AlignType { Left, Center, Right }

    /** The dots of the bitmap placed on a line of width dots, as width/8 bytes per row. */
    static byte[] rasterBytes(Bitmap bitmap, AlignType align, int width) {
        int bytesPerRow = (width + 7) / 8;
        int imageWidth = Math.min(bitmap.getWidth(), bytesPerRow * 8);
        int left = align == AlignType.Center ? (bytesPerRow * 8 - imageWidth) / 2
                : align == AlignType.Right ? bytesPerRow * 8 - imageWidth : 0;
        byte[] data = new byte[bytesPerRow * bitmap.getHeight()];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < imageWidth; x++) {
                int pixel = bitmap.getPixel(x, y);
                int grey = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
                if (Color.alpha(pixel) > 127 && grey < 128) {
                    int dot = left + x;
                    data[y * bytesPerRow + dot / 8] |= (byte) (0x80 >> (dot % 8));
                }
            }
        }
        return data;
    }
}
