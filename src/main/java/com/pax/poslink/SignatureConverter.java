/*
 * Reads the point text from a file and parses it into coordinate pairs while tracking the largest
 * pen-down x and y. It then sizes a white bitmap to fit and draws black lines between consecutive
 * pen-down points.
 */
package com.pax.poslink;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Draws a signature that the terminal captured (points "x,y" separated by "^"; y = 65535 lifts
 * the pen, "~" ends the data) and saves it as an image: JPEG when the format names jpg/jpeg,
 * otherwise PNG.
 */
class SignatureConverter {
    private static final int PEN_UP = 65535;

    static void convert(String fileNameFrom, String fileNameTo, String format) throws IOException {
        // ISO-8859-1 maps each byte to one char, so any file content decodes.
        String data = new String(Files.readAllBytes(new File(fileNameFrom).toPath()), StandardCharsets.ISO_8859_1);
        int end = data.indexOf('~');
        // The caret is escaped because split takes a regex, in which ^ is an anchor.
        String[] points = (end >= 0 ? data.substring(0, end) : data).trim().split("\\^");
        // Starting at 1 gives an image of at least 11 by 11 pixels even when no point parses.
        int maxX = 1, maxY = 1;
        int[][] xy = new int[points.length][];
        for (int i = 0; i < points.length; i++) {
            String[] p = points[i].split(",");
            // An entry that is not two comma-separated parts stays null and later acts like a pen
            // lift; non-numeric parts throw NumberFormatException.
            if (p.length == 2) {
                xy[i] = new int[]{Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim())};
                if (xy[i][1] != PEN_UP) {
                    maxX = Math.max(maxX, xy[i][0]);
                    maxY = Math.max(maxY, xy[i][1]);
                }
            }
        }
        // A 10-pixel margin keeps edge points inside the image; a largest point of 200,80 gives
        // 210 by 90.
        Bitmap bitmap = Bitmap.createBitmap(maxX + 10, maxY + 10, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(2);
        int[] last = null;
        for (int[] p : xy) {
            // Resetting last keeps a line from joining two separate strokes.
            if (p == null || p[1] == PEN_UP) {
                last = null;
                continue;
            }
            if (last != null) {
                canvas.drawLine(last[0], last[1], p[0], p[1], paint);
            }
            last = p;
        }
        boolean jpeg = format != null && (format.equalsIgnoreCase("jpg") || format.equalsIgnoreCase("jpeg"));
        try (OutputStream out = new FileOutputStream(fileNameTo)) {
            // Quality 100 matters only for JPEG; the stream is closed even if compress fails.
            bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
