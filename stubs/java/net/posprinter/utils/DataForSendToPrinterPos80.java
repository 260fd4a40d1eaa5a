// Stand-in for the posprinter SDK (net.posprinter), which the registry does not serve: a
// receipt printer SDK. Builds ESC/POS commands for an 80 mm printer.
package net.posprinter.utils;

import android.graphics.Bitmap;

public class DataForSendToPrinterPos80 {
    /** ESC @ */
    public static byte[] initializePrinter() {
        return new byte[]{0x1B, 0x40};
    }

    /** GS v 0 m xL xH yL yH d1...dk: the bitmap as a raster image, width dots wide. */
    public static byte[] printRasterBmp(int m, Bitmap bitmap, BitmapToByteData.BmpType type, BitmapToByteData.AlignType align, int width) {
        byte[] dots = BitmapToByteData.rasterBytes(bitmap, align, width);
        int bytesPerRow = (width + 7) / 8;
        int rows = bitmap.getHeight();
        byte[] command = new byte[8 + dots.length];
        command[0] = 0x1D;
        command[1] = 0x76;
        command[2] = 0x30;
        command[3] = (byte) m;
        command[4] = (byte) (bytesPerRow & 0xFF);
        command[5] = (byte) (bytesPerRow >> 8);
        command[6] = (byte) (rows & 0xFF);
        command[7] = (byte) (rows >> 8);
        System.arraycopy(dots, 0, command, 8, dots.length);
        return command;
    }

    /** GS V m n: feed n and cut (m = 66 partial cut after feeding). */
    public static byte[] selectCutPagerModerAndCutPager(int m, int n) {
        return new byte[]{0x1D, 0x56, (byte) m, (byte) n};
    }

    /** DLE DC4 1 m t: pulse drawer pin m for t x 100 ms, at once. */
    public static byte[] openCashboxRealtime(int m, int t) {
        return new byte[]{0x10, 0x14, 0x01, (byte) m, (byte) t};
    }
}
