// Stand-in for Star StarIO / StarIO Extension (com.starmicronics), which the registry does not
// serve: a receipt printer SDK. Makes command builders that write Star Line Mode commands: a raster image
// (ESC * r A .. b n1 n2 data .. ESC * r B), a cut (ESC d n) and a drawer pulse (BEL / SUB).
package com.starmicronics.starioextension;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

public class StarIoExt {
    public enum Emulation { StarPRNT, StarGraphic }

    /**
     * The emulation is ignored, so both values get the same Line Mode builder, unlike StarIO
     * Extension, which builds commands for the chosen emulation.
     */
    public static ICommandBuilder createCommandBuilder(Emulation emulation) {
        return new LineModeBuilder();
    }

    private static class LineModeBuilder implements ICommandBuilder {
        private final ByteArrayOutputStream mCommands = new ByteArrayOutputStream();

        @Override
        public void beginDocument() {
            add(0x1B, 0x40);
        }

        @Override
        public void endDocument() {
        }

        /**
         * diffusion is ignored: pixels are thresholded, not dithered as StarIO Extension does when
         * it is true.
         */
        @Override
        public void appendBitmap(Bitmap bitmap, boolean diffusion, int width, boolean bothScale) {
            Bitmap image = bitmap;
            if (bitmap.getWidth() > width) {
                int height = bothScale ? bitmap.getHeight() * width / bitmap.getWidth() : bitmap.getHeight();
                image = Bitmap.createScaledBitmap(bitmap, width, Math.max(1, height), true);
            }
            int bytesPerRow = (image.getWidth() + 7) / 8;
            add(0x1B, 0x2A, 0x72, 0x41);
            for (int y = 0; y < image.getHeight(); y++) {
                add(0x62, bytesPerRow % 256, bytesPerRow / 256);
                byte[] row = new byte[bytesPerRow];
                for (int x = 0; x < image.getWidth(); x++) {
                    int pixel = image.getPixel(x, y);
                    int grey = (Color.red(pixel) * 30 + Color.green(pixel) * 59 + Color.blue(pixel) * 11) / 100;
                    if (Color.alpha(pixel) > 127 && grey < 128) {
                        row[x / 8] |= (byte) (0x80 >> (x % 8));
                    }
                }
                mCommands.write(row, 0, row.length);
            }
            add(0x1B, 0x2A, 0x72, 0x42);
        }

        @Override
        public void appendCutPaper(CutPaperAction action) {
            boolean partial = action == CutPaperAction.PartialCut || action == CutPaperAction.PartialCutWithFeed;
            boolean feed = action == CutPaperAction.FullCutWithFeed || action == CutPaperAction.PartialCutWithFeed;
            add(0x1B, 0x64, (partial ? 1 : 0) + (feed ? 2 : 0));
        }

        @Override
        public void appendPeripheral(PeripheralChannel channel) {
            add(channel == PeripheralChannel.No1 ? 0x07 : 0x1A);
        }

        @Override
        public byte[] getCommands() {
            return mCommands.toByteArray();
        }

        private void add(int... bytes) {
            for (int b : bytes) {
                mCommands.write(b);
            }
        }
    }
}
