/*
 * Cuts a bitmap into horizontal slices of at least sliceHeight rows. Each slice is grown row by
 * row until the row just below it has no dark pixel, so that cuts fall on blank rows. Growth stops
 * at maxHeight or at the image end, and a remainder no taller than sliceHeight is kept whole. A
 * zero-height image returns a list holding the original bitmap.
 */
package com.pax.gl.extprinter.impl;

import android.graphics.Bitmap;

import java.util.ArrayList;

class BitmapSplitter {
    public static int sliceHeight = 200;
    private static int maxHeight = 4800;

    public static ArrayList<Bitmap> getCutBitmap(Bitmap bm){
        int currentSliceHeight = sliceHeight;
        int height = bm.getHeight();
        int width = bm.getWidth();
        ArrayList<Bitmap> bmArray = new ArrayList<>();
        int[] pixels = new int[width];

        int offset = 0;
        while (height > 0){
            if (height>currentSliceHeight){
                // grow the slice until a row without dark pixels is reached
                boolean isBlankLine = false;
                while (!isBlankLine){
                    // Once the next row lies past the last row, the slice takes all remaining
                    // rows.
                    if (offset+currentSliceHeight+1 > bm.getHeight()){
                        currentSliceHeight = bm.getHeight() - offset;
                        break;
                    }
                    bm.getPixels(pixels, 0, bm.getWidth(), 0, offset+currentSliceHeight, bm.getWidth(), 1);
                    boolean ify = true;
                    // Luminance weights 0.299, 0.587 and 0.114 ignore alpha. Gray 0x808080 gives
                    // 128 and is light, while 0x7F7F7F gives 127 and counts as dark.
                    for (int p:pixels) {
                        //R: >> 16  &0xFF
                        //G: >> 8  &0xFF
                        //B: &0xFF
                        int gray = (int) (((p & 0xFF0000) >> 16)*0.299+
                                ((p & 0xFF00) >> 8)*0.587+
                                (p & 0xFF)*0.114);
                        final int THRESHOLD = 128;
                        if (gray < THRESHOLD){
                            ify = false;
                            break;
                        }
                    }
                    if (!ify && offset+currentSliceHeight<bm.getHeight()) {
                        // Growth stops at 4800 rows even if no blank row is found, so the cut may
                        // cross dark content.
                        if (currentSliceHeight<maxHeight) {
                            currentSliceHeight += 1;
                        } else {
                            isBlankLine = true;
                        }
                    }else {
                        isBlankLine = true;
                    }
                }
                bmArray.add(Bitmap.createBitmap(bm, 0, offset, bm.getWidth(), currentSliceHeight));
            }else {
                bmArray.add(Bitmap.createBitmap(bm, 0, offset, bm.getWidth(), height));
            }
            // For a 450-row image with blank rows at 200 and 400, the slices are rows 0-199,
            // 200-399 and a final 50 rows.
            offset += currentSliceHeight;
            height -= currentSliceHeight;
            currentSliceHeight = sliceHeight;
        }
        if (bmArray.size() == 0){
            bmArray.add(bm);
        }
        return bmArray;
    }
}
