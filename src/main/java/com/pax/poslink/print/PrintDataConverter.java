/*
 * Works in two stages. parse splits tagged text into PrintLine records, and
 * convertPrintDataToBitmap draws those records onto one white ARGB bitmap of the given width.
 * Drawing makes two passes over the same list. The first adds up the row heights (barcode bitmap
 * heights plus rounded font spacing) so that the bitmap can be created once at full size. The
 * second draws each row at a running y. Both passes must use the same test for which lines take a
 * text row, or drawing runs past the bitmap or leaves gaps. Barcodes are built in the first pass
 * and used in order in the second.
 */
package com.pax.poslink.print;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Turns formatted print text into an image. Tags: \L \C \R alignment, \1 \2 \3 small, normal and
 * big font, \I inverted text, \$Date \$Time \$SN#, \$Header \$Trailer \$Disclaimer (texts that
 * the terminal keeps; none here), \$BARD,type,size,length,data a barcode; a newline ends a line.
 */
public class PrintDataConverter {
    /**
     * Paint text sizes, indexed by PrintLine.font. parse only ever sets 1, 2 or 3 (18, 24 or 32),
     * so index 0 is never reached from parsed data.
     */
    private static final float[] FONT_SIZES = {0, 18, 24, 32};

    /** One printed line: text with its style, or a barcode. */
    public static class PrintLine {
        public String text = "";
        public int align = 0;
        /**
         * The default of 2 gives size 24. A line opened after a newline keeps the previous line's
         * font, but its align and invert start again at left and off.
         */
        public int font = 2;
        public boolean invert;
        /**
         * Holds "BARD,type,size,length,data" as built by BarcodeParser. It is null on a text-only
         * line.
         */
        public String barcode;
    }

    public static class BarcodeParser {
        public static class BarcodeFormatException extends Exception {
            public BarcodeFormatException(String message) {
                super(message);
            }
        }

        /**
         * Reads ",type,size,length,data" after the \$BARD tag; returns the index after it.
         */
        static int parse(String data, int start, PrintLine line) throws BarcodeFormatException {
            // Worked example: for ",1,2,5,ABCDEF" with start 0, the three passes read "1", "2" and
            // "5", leaving pos at 6. len is 5, so the data is "ABCDE" and the method returns 12,
            // which leaves "F" to be printed as text. Each comma must sit exactly at pos, so a
            // space before a comma fails. The data is taken by count, so it may contain commas,
            // but a comma after the length field is required.
            int pos = start;
            String[] head = new String[3];
            for (int i = 0; i < 3; i++) {
                int comma = data.indexOf(',', pos);
                int next = data.indexOf(',', comma + 1);
                if (comma != pos || next < 0) {
                    throw new BarcodeFormatException("Barcode Format Invalid");
                }
                head[i] = data.substring(comma + 1, next);
                pos = next;
            }
            int len;
            try {
                // Spaces around the length field are allowed. A value that is not a number becomes
                // a BarcodeFormatException.
                len = Integer.parseInt(head[2].trim());
            } catch (NumberFormatException e) {
                throw new BarcodeFormatException("Barcode Length Invalid: " + head[2]);
            }
            if (pos + 1 + len > data.length()) {
                throw new BarcodeFormatException("Barcode Data Too Short");
            }
            // The header fields are kept exactly as written, without trimming. This string is what
            // convertPrintDataToBitmap later passes to PrintBarcode.generate.
            line.barcode = "BARD," + head[0] + "," + head[1] + "," + head[2] + "," + data.substring(pos + 1, pos + 1 + len);
            return pos + 1 + len;
        }
    }

    /**
     * Scans the text once with index i, collecting characters in text and closing a PrintLine at
     * each newline. A style tag applies to the whole current line wherever it appears in it, so
     * "ab\Ccd\n" gives one centred line "abcd". A backslash as the very last character is kept as
     * plain text. Empty input returns an empty list.
     */
    public static List<PrintLine> parse(String data) throws BarcodeParser.BarcodeFormatException {
        List<PrintLine> lines = new ArrayList<>();
        PrintLine line = new PrintLine();
        StringBuilder text = new StringBuilder();
        int i = 0;
        while (i < data.length()) {
            char c = data.charAt(i);
            // Only the font carries over to the next line. Consecutive newlines keep empty lines,
            // which later print as blank rows.
            if (c == '\n') {
                line.text = text.toString();
                lines.add(line);
                PrintLine next = new PrintLine();
                next.font = line.font;
                line = next;
                text.setLength(0);
                i++;
            } else if (c == '\\' && i + 1 < data.length()) {
                char tag = data.charAt(i + 1);
                // i now points past the tag character, so each branch below only has to add the
                // length of the word that follows \$.
                i += 2;
                if (tag == 'L' || tag == 'C' || tag == 'R') {
                    line.align = tag == 'L' ? 0 : tag == 'C' ? 1 : 2;
                } else if (tag >= '1' && tag <= '3') {
                    line.font = tag - '0';
                } else if (tag == 'I') {
                    line.invert = true;
                } else if (tag == '$') {
                    // startsWith with an offset returns false past the end of the string. A bare
                    // \$ at the end therefore consumes nothing, and an unknown word such as \$Foo
                    // leaves "Foo" to print as plain text.
                    if (data.startsWith("BARD", i)) {
                        // Adding 4 skips "BARD". The parser returns the index after the barcode
                        // data, and scanning resumes there.
                        i = BarcodeParser.parse(data, i + 4, line);
                    } else if (data.startsWith("Date", i)) {
                        // Date and time are taken when the text is parsed, not when the bitmap is
                        // drawn.
                        text.append(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date()));
                        i += 4;
                    } else if (data.startsWith("Time", i)) {
                        text.append(new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()));
                        i += 4;
                    } else if (data.startsWith("SN#", i)) {
                        text.append(Build.SERIAL);
                        i += 3;
                    } else {
                        // These texts are consumed and print nothing here. A word that matches
                        // none of them is left in place and prints as plain text.
                        for (String name : new String[]{"Header", "Trailer", "Disclaimer"}) {
                            if (data.startsWith(name, i)) {
                                i += name.length();
                                break;
                            }
                        }
                    }
                } else {
                    // An unknown tag such as \x is copied through, backslash included.
                    text.append('\\').append(tag);
                }
            } else {
                text.append(c);
                i++;
            }
        }
        // Text after the last newline forms a final line only if it has text or a barcode. Input
        // ending in a newline therefore adds no empty trailing line, and a style tag alone in that
        // last stretch is dropped.
        line.text = text.toString();
        if (!line.text.isEmpty() || line.barcode != null) {
            lines.add(line);
        }
        return lines;
    }

    /**
     * A null typeface keeps Paint's default. An empty list still yields a white bitmap one pixel
     * high, because Bitmap.createBitmap rejects a height of zero.
     */
    public static Bitmap convertPrintDataToBitmap(Context context, List<PrintLine> lines, int width, Typeface typeface)
            throws PrintDataException {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
        List<Bitmap> barcodes = new ArrayList<>();
        int height = 0;
        for (PrintLine line : lines) {
            if (line.barcode != null) {
                // The barcode is generated against the full width, and its bitmap is kept so that
                // the drawing pass does not generate it again.
                Bitmap barcode = PrintBarcode.generate(line.barcode, width).getBitmap();
                barcodes.add(barcode);
                height += barcode.getHeight();
            }
            // A barcode line takes a text row only if it also has text. A line with neither still
            // takes a row, so blank lines keep their height.
            if (!line.text.isEmpty() || line.barcode == null) {
                paint.setTextSize(FONT_SIZES[line.font]);
                // The row height is the font spacing rounded to the nearest whole number; for
                // example, a spacing of 27.6 adds 28.
                height += (int) (paint.getFontSpacing() + 0.5f);
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(height, 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        int y = 0;
        int barcodeIndex = 0;
        for (PrintLine line : lines) {
            if (line.barcode != null) {
                // Barcodes are read back in the order they were generated, so barcodeIndex stays
                // in step with the first pass.
                Bitmap barcode = barcodes.get(barcodeIndex++);
                canvas.drawBitmap(barcode, alignedX(line.align, width, barcode.getWidth()), y, null);
                y += barcode.getHeight();
            }
            if (!line.text.isEmpty() || line.barcode == null) {
                paint.setTextSize(FONT_SIZES[line.font]);
                int lineHeight = (int) (paint.getFontSpacing() + 0.5f);
                float textWidth = paint.measureText(line.text);
                // An inverted line gets a black band across the full width, not just behind the
                // text, with white text drawn on it.
                if (line.invert) {
                    paint.setColor(Color.BLACK);
                    canvas.drawRect(0, y, width, y + lineHeight, paint);
                }
                // The colour is set for every line because an inverted line leaves the paint
                // white.
                paint.setColor(line.invert ? Color.WHITE : Color.BLACK);
                // The baseline is y minus ascent, and ascent is negative, so the tops of the
                // glyphs line up with the top of the row.
                canvas.drawText(line.text, alignedX(line.align, width, (int) textWidth), y - paint.ascent(), paint);
                y += lineHeight;
            }
        }
        return bitmap;
    }

    /**
     * 0 means left, 1 centre and anything else right. The result is clamped at 0, so an item wider
     * than the bitmap starts at the left edge. With width 384 and an item 100 wide, centre gives
     * 142 and right gives 284.
     */
    private static int alignedX(int align, int width, int itemWidth) {
        return align == 0 ? 0 : align == 1 ? Math.max(0, (width - itemWidth) / 2) : Math.max(0, width - itemWidth);
    }
}
