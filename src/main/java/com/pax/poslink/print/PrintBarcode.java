/*
 * Turns a comma-separated barcode print parameter into an Android Bitmap sized to a given print
 * width. generate() parses the type, size and data-length fields and looks up the BarcodeSpec
 * registered for the type in BarCodeType.types. It checks the size and length against that spec,
 * derives a target width and height from the spec's dimension count and length-based factors, and
 * passes the data to the spec's ZXing-backed renderer. The renderer encodes with
 * MultiFormatWriter, crops blank columns at the left and right edges, and scales the result to the
 * requested size. Parse, validation and rendering failures all surface as PrintDataException.
 */
package com.pax.poslink.print;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.ArrayMap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.pax.poslink.internal.util.HexUtil;
import com.pax.poslink.log.FileLogger;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public class PrintBarcode {

    /**
     * The only implementation here always returns a bitmap scaled to exactly width by height, or
     * throws.
     */
    private interface BarcodeRenderer {
        Bitmap render(String text, int width, int height) throws WriterException;
    }

    private static class ZxingBarcodeRenderer implements BarcodeRenderer {

        /**
         * Hints shared by every render call on this instance; the constructor sets UTF-8 and a
         * margin of 2, and setHint can override either, as the PDF417 renderer does for the
         * character set.
         */
        private EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        private BarcodeFormat format;

        public ZxingBarcodeRenderer(BarcodeFormat format) {
            this.format = format;
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            hints.put(EncodeHintType.MARGIN, 2);
        }

        /**
         * Used only in BarCodeType's static block, before any spec is handed out, so later renders
         * see a fixed hint set.
         */
        public void setHint(EncodeHintType type, Object value) {
            hints.put(type, value);
        }

        /**
         * Encodes the contents, crops blank edge columns, then scales to width by height with
         * filtering off, so scaled pixels are copied rather than blended and bar edges stay pure
         * black and white.
         */
        static Bitmap encode2(String contents, int width, int height, BarcodeFormat format, Map<EncodeHintType, Object> hints) throws WriterException {
            MultiFormatWriter writer = new MultiFormatWriter();

            BitMatrix result = writer.encode(contents, format, width, height, hints);

            // Start: Remove white margins from bitmap
            int outWidth = result.getWidth();
            int outHeight = result.getHeight();

            int[] pixels = new int[outWidth * outHeight];

            // Margin detection looks only at row 0: startX becomes the first black column in that
            // row, or 0 if the row has no black pixel.
            int startX = 0;
            int stopX = outWidth;
            for (startX = 0; startX < outWidth; startX++) {
                if (result.get(startX, 0)) {
                    break;
                }
            }
            if (startX >= outWidth) {
                startX = 0;
            }
            // The scan never tests column 0; if no black pixel turns up in columns 1 onward, stopX
            // is reset to the last column so the crop below keeps the full width.
            for (stopX = outWidth - 1; stopX > 0; stopX--) {
                // stopX starts at outWidth - 1, the last column of the matrix.
                if (result.get(stopX, 0)) {
                    break;
                }
            }
            if (stopX <= 0) {
                stopX = outWidth - 1;
            }

            // Every matrix cell is copied, margins included; the margin is removed afterwards by
            // cropping the finished bitmap.
            for (int y = 0; y < outHeight; y++) {
                int offset = y * outWidth;
                for (int x = 0; x < outWidth; x++) {
                    pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.RGB_565);
            bitmap.setPixels(pixels, 0, outWidth, 0, 0, outWidth, outHeight);
            // The crop keeps startX to stopX inclusive, so the column at stopX itself is
            // kept.
            if (startX != 0 || stopX - startX + 1 != bitmap.getWidth() || bitmap.getHeight() != outHeight ) {
                // For example, a 100-column matrix whose row 0 is black from column 6 to column 93
                // is cropped to 88 columns starting at column 6.
                bitmap = Bitmap.createBitmap(bitmap, startX, 0, stopX - startX + 1, outHeight);
            }
            // End: Remove white margins from bitmap

            if (bitmap.getWidth() != width || bitmap.getHeight() != height) {
                // Scaling runs after the crop, so a cropped barcode is stretched back to the
                // requested width rather than left narrower.
                return Bitmap.createScaledBitmap(bitmap, width, height, false);
            }
            return bitmap;
        }

        @Override
        public Bitmap render(String text, int width, int height) throws WriterException {

            // Remove `[` and `]` for GS1 Format of CODE128
            if (format == BarcodeFormat.CODE_128 && Boolean.TRUE == hints.get(EncodeHintType.GS1_FORMAT)) {
                text = text.replaceAll("\\[", "").replaceAll("\\]", "");
            }

            return encode2(text, width, height, format, hints);
        }
    }

    /**
     * Carries the rendered image together with the numeric type and the data string it was drawn
     * from.
     */
    static class BarcodeResult {

        private Bitmap bitmap;
        private int type;
        private String data;

        public BarcodeResult(Bitmap bitmap, int type, String data) {
            this.bitmap = bitmap;
            this.type = type;
            this.data = data;
        }

        public Bitmap getBitmap() {
            return this.bitmap;
        }

        public String getData() {
            return this.data;
        }

        /**
         * True for the four one-dimensional types; PDF417, GRIDMATRIX and QRCODE give false.
         */
        public boolean isLinear() {
            return (this.type == BarCodeType.CODE39) ||
                (this.type == BarCodeType.CODE128) ||
                (this.type == BarCodeType.EAN13) ||
                (this.type == BarCodeType.EAN128);
        }
    }

    private static class Size {
        private int width;
        private int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    /**
     * Per-type rules: dimensions is 1 for the linear types and PDF417 and 2 for QR, which changes
     * how generate derives the target size; each ranges entry pairs an accepted size value with an
     * inclusive min and max data length held in Size's width and height.
     */
    private static class BarcodeSpec {

        private int type;
        private int dimensions;

        private List<AbstractMap.SimpleEntry<Integer, Size>> ranges;

        private BarcodeRenderer renderer;

        public BarcodeSpec(int type, int dimensions, List<AbstractMap.SimpleEntry<Integer, Size>> ranges, BarcodeRenderer renderer) {
            this.type = type;
            this.dimensions = dimensions;
            this.ranges = ranges;
            this.renderer = renderer;
        }

        public int getDimensions() {
            return this.dimensions;
        }

        public BarcodeRenderer getRenderer() {
            return this.renderer;
        }

        /**
         * Accepts when any entry's key equals size and dataLength lies in that entry's inclusive
         * range; barcodeData is not examined. For CODE128, size 1 allows lengths 1 to 26, and size
         * 2 allows 1 to 8 or exactly 10.
         */
        public boolean isValid(String barcodeData, int size, int dataLength) {
            for (AbstractMap.SimpleEntry<Integer, Size> range : this.ranges) {
                if (range.getKey() == size && inRange(range.getValue().getWidth(), range.getValue().getHeight(), dataLength)) {
                    return true;
                }
            }
            return false;
        }

        private boolean inRange(int min, int max, int n) {
            return n >= min && n <= max;
        }

        /**
         * Divisor for the target width: a constant 1.2 for PDF417, otherwise 1.3 minus 0.02 per
         * character, so a 10-character CODE128 gives 1.1 and a 384-pixel print width becomes 349.
         */
        public float getWidthFactor(int textLength) {

            if (this.type == BarCodeType.PDF417) {
                return 1.2F;
            }

            return 1.3F - (textLength / 30F * 0.6F);
        }

        /**
         * Divisor for the target height, also applied to the print width: PDF417 uses 6 minus 2
         * per 30 characters and the others use 8 minus 3 per 30, so 10 characters give 7 and a
         * 384-pixel width yields height 54.
         */
        public float getHeightFactor(int textLength) {
            return this.type == BarCodeType.PDF417 ?
                6.0F - (2.0F * ((float) textLength / 30F)) : 8.0F - (3F * ((float) textLength / 30F));
        }
    }

    /**
     * Validates on the leading bracketed application identifier instead of the size key; the size
     * argument and the ranges passed to super are not consulted by this isValid.
     */
    private static class Gs128Spec extends BarcodeSpec {

        public Gs128Spec(int type, int dimensions, List<AbstractMap.SimpleEntry<Integer, Size>> ranges, BarcodeRenderer renderer) {
            super(type, dimensions, ranges, renderer);
        }

        @Override
        public boolean isValid(String barcodeData, int size, int dataLength) {
            List<AbstractMap.SimpleEntry<String, Size>> appIdSpecs = Arrays.asList(
                new AbstractMap.SimpleEntry<>("[01]", new Size(18, 18)),
                new AbstractMap.SimpleEntry<>("[02]", new Size(18, 18)),
                new AbstractMap.SimpleEntry<>("[10]", new Size(5, 28)),
                new AbstractMap.SimpleEntry<>("[21]", new Size(5, 26)),
                new AbstractMap.SimpleEntry<>("[11]", new Size(10, 10)),
                new AbstractMap.SimpleEntry<>("[13]", new Size(10, 10)),
                new AbstractMap.SimpleEntry<>("[15]", new Size(10, 10)),
                new AbstractMap.SimpleEntry<>("[17]", new Size(10, 10)),
                new AbstractMap.SimpleEntry<>("[30]", new Size(5, 26)),
                new AbstractMap.SimpleEntry<>("[37]", new Size(5, 26)),
                new AbstractMap.SimpleEntry<>("[400]", new Size(6, 26)),
                new AbstractMap.SimpleEntry<>("[401]", new Size(6, 26)),
                new AbstractMap.SimpleEntry<>("[410]", new Size(18, 18)));

            // The identifiers [3100] to [3109] share one length rule, so the loop appends them
            // instead of listing each one.
            List<AbstractMap.SimpleEntry<String, Size>> specs = new ArrayList<>(appIdSpecs.size() + 10);
            specs.addAll(appIdSpecs);

            for (int i = 0; i < 10; i++) {
                specs.add(new AbstractMap.SimpleEntry<>("[310" + i + "]", new Size(12, 12)));
            }

            // The first matching prefix decides the result, and data that starts with none of them
            // is rejected; for example, data beginning "[10]" passes only if dataLength is 5 to
            // 28.
            for (AbstractMap.SimpleEntry<String, Size> spec : specs) {
                if (barcodeData.startsWith(spec.getKey())) {
                    return inRange(spec.getValue().getWidth(), spec.getValue().getHeight(), dataLength);
                }
            }

            return false;
        }

        private static boolean inRange(int min, int max, int n) {
            return n >= min && n <= max;
        }
    }

    public static class BarCodeType {

        public static final int CODE39 = 1;
        public static final int CODE128 = 2;
        public static final int EAN13 = 3;
        public static final int EAN128 = 4;
        public static final int PDF417 = 5;
        public static final int GRIDMATRIX = 6;
        public static final int QRCODE = 7;

        /**
         * Registry read by generate; a type with no entry here, such as GRIDMATRIX, is rejected as
         * not supported. This class fills it once in the static block and never changes it
         * afterwards.
         */
        final static Map<Integer, BarcodeSpec> types = new ArrayMap<>();

        static {
            types.put(CODE39, new BarcodeSpec(CODE39, 1,
                Collections.singletonList(
                    new AbstractMap.SimpleEntry<>(CODE39, new Size(1, 12))),
                new ZxingBarcodeRenderer(BarcodeFormat.CODE_39)));

            types.put(CODE128, new BarcodeSpec(CODE128, 1,
                Arrays.asList(new AbstractMap.SimpleEntry<>(CODE39, new Size(1, 26)),
                    new AbstractMap.SimpleEntry<>(CODE128, new Size(1, 8)),
                    new AbstractMap.SimpleEntry<>(CODE128, new Size(10, 10))),
                new ZxingBarcodeRenderer(BarcodeFormat.CODE_128)));

            types.put(EAN13, new BarcodeSpec(EAN13, 1,
                Arrays.asList(new AbstractMap.SimpleEntry<>(CODE39, new Size(12, 12))),
                new ZxingBarcodeRenderer(BarcodeFormat.EAN_13)));

            // EAN128 is drawn as CODE 128 with the GS1_FORMAT hint, and that hint also turns on
            // bracket stripping in render.
            ZxingBarcodeRenderer ean128Renderer = new ZxingBarcodeRenderer(BarcodeFormat.CODE_128);
            ean128Renderer.setHint(EncodeHintType.GS1_FORMAT, Boolean.TRUE);
            types.put(EAN128, new Gs128Spec(EAN128, 1,
                Arrays.asList(new AbstractMap.SimpleEntry<>(CODE39, new Size(5, 28))),
                ean128Renderer));

            ZxingBarcodeRenderer pdf417Renderer = new ZxingBarcodeRenderer(BarcodeFormat.PDF_417);
            // PDF417 replaces the UTF-8 default character set.
            pdf417Renderer.setHint(EncodeHintType.CHARACTER_SET, "ISO8859-1");
            types.put(PDF417, new BarcodeSpec(PDF417, 1,
                Arrays.asList(new AbstractMap.SimpleEntry<>(CODE128, new Size(1, 74))),
                pdf417Renderer));

            types.put(QRCODE, new BarcodeSpec(QRCODE, 2,
                Arrays.asList(new AbstractMap.SimpleEntry<>(8, new Size(1, 126))),
                new ZxingBarcodeRenderer(BarcodeFormat.QR_CODE)));
        }
    }

    /**
     * Expects at least five comma-separated fields: index 1 is the type, 2 the size, 3 the
     * declared data length and 4 the data, while index 0 is not read here. Fewer fields raise
     * ArrayIndexOutOfBoundsException, which is caught below.
     */
    static BarcodeResult generate(String barcodeParam, int barcodeWidth) throws PrintDataException {
        String dataStr;
        String typeStr = "";
        String sizeStr = "";
        String lenStr = "";
        try {
            String barcodeData = barcodeParam;
            if (HexUtil.isEmpty(barcodeData)) {
                throw new PrintDataException("Barcode Data Invalid");
            }

            String[] params = barcodeData.split(",");
            typeStr = params[1];
            sizeStr = params[2];
            lenStr = params[3];
            dataStr = params[4];
            int type = Integer.parseInt(typeStr);
            int size = Integer.parseInt(sizeStr);
            // len is the caller's declared length, and both validation and the size factors use
            // it; the actual length of dataStr is never compared with it.
            int len = Integer.parseInt(lenStr);

            BarcodeSpec spec = BarCodeType.types.get(type);

            if (spec == null) {
                throw new PrintDataException("Barcode Type Not Supported:" + typeStr);
            }

            if (!spec.isValid(dataStr, size, len)) {
                throw new PrintDataException("Barcode Format Invalid:" + String.format("code=%s, size=%s, dataLength=%s", typeStr, sizeStr, lenStr));
            }

            // Two-dimensional codes take the full print width and a square height; one-dimensional
            // types divide the print width by the spec's factors, so PDF417 with length 30 gives
            // 384/1.2 = 320 wide and 384/4 = 96 tall.
            int width = spec.getDimensions() == 2 ?
                barcodeWidth : (int) ((float) barcodeWidth / spec.getWidthFactor(len));
            int height = spec.getDimensions() == 1 ?
                (int) ((float) barcodeWidth / spec.getHeightFactor(len)) : width;

            try {
                // Any renderer exception, including ZXing's WriterException, is logged and
                // rethrown as PrintDataException carrying its message.
                Bitmap rendered = spec.getRenderer().render(dataStr, width, height);
                return new BarcodeResult(rendered, type, dataStr);
            } catch (Exception e) {
                e.printStackTrace();
                FileLogger.exception(e);
                throw new PrintDataException("Generate Barcode Fail:" + e.getMessage());
            }
        } catch (NumberFormatException e) {
            // Reached when the type, size or length field is not numeric; the message echoes the
            // fields already split, with empty strings for any not reached.
            throw new PrintDataException("Barcode Format Invalid:" + String.format("code=%s, size=%s, dataLength=%s", typeStr, sizeStr, lenStr));
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
            FileLogger.exception(e);
            throw new PrintDataException("Barcode Format Invalid");
        }
    }
}
