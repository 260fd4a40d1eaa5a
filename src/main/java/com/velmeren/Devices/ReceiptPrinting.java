/*
 * Renders Android views into monochrome receipt bitmaps and builds barcode images for printing.
 * The views can be a list's adapter rows filtered through PrintableAdapter, a group's visible
 * children, or a single view. They are measured at the printer width scaled by screen density,
 * drawn onto white-backed bitmaps, scaled back down to the unscaled printer width, thresholded to
 * black and white and stacked top to bottom. The async path posts measurement and drawing to the
 * main-looper handler and delivers the bitmap, or null, through ImageGenerationCompletion on that
 * thread, while createScreenshot does the same work on the calling thread. Further helpers split,
 * resize, recolor or save finished bitmaps.
 */
package com.velmeren.Devices;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Utility functions related to printing
 */
public class ReceiptPrinting {

    /**
     * Opaque ARGB black and white that createBitmap uses for set and unset barcode modules.
     */
    private static final int BLACK_COLOR = 0xFF000000;
    private static final int WHITE_COLOR = 0xFFFFFFFF;

    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread; one handler
     * is shared by all callers.
     */
    protected static Handler sMainQueueHandler = new Handler(Looper.getMainLooper());
    /**
     * Receives the views in their input order once each has been measured and laid out on the main
     * thread.
     */
    private interface ViewMeasurementCompletion {
        void onViewsMeasured(List<View> views);
    }

    /**
     * Receives the composed receipt bitmap, or null if composition threw; always invoked on the
     * main thread.
     */
    public interface ImageGenerationCompletion {
        void onCompletion(Bitmap screenshot);
    }

    /**
     * Takes a view and renders it to an image (Bitmap)
     *
     * @param v The view to rendered into a Bitmap
     * @return Bitmap
     */
    private static Bitmap bitmapFromView(View v) {
        // The view must already be measured and laid out, since a zero measured width or height
        // makes createBitmap throw; RGB_565 has no alpha, so the white fill shows through
        // transparent parts of the view.
        Bitmap returnedBitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(returnedBitmap);
        canvas.drawColor(Color.WHITE);
        v.draw(canvas);
        return returnedBitmap;
    }

    /**
     * Builds a fresh view for every adapter position, because convertView is null and nothing is
     * reused from the list. Header rows are always kept, and later positions are kept unless the
     * wrapped adapter is a PrintableAdapter that rejects them, with the index shifted past the
     * headers: with 2 headers, position 5 is asked about as item 3.
     */
    private static List<View> getPrintableSubviews(ListView listView, Printer printer) {
        ListAdapter adapter = listView.getAdapter();

        int headersCount = 0;
        ListAdapter wrappedAdapter = adapter;
        if (adapter instanceof HeaderViewListAdapter) {
            HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter)adapter;
            wrappedAdapter = headerViewListAdapter.getWrappedAdapter();
            headersCount = headerViewListAdapter.getHeadersCount();
        }

        PrintableAdapter printableAdapter = null;
        if (wrappedAdapter instanceof PrintableAdapter) {
            printableAdapter = (PrintableAdapter)wrappedAdapter;
        }

        List<View> printableViews = new ArrayList<>();

        for (int i = 0; i < adapter.getCount(); i++) {
            if (i > headersCount - 1 && printableAdapter != null &&
                    !printableAdapter.isItemPrintable(i - headersCount, printer))
            {
                continue;
            }
            View view = adapter.getView(i, null, listView);
            printableViews.add(view);
        }

        return printableViews;
    }

    /**
     * Only direct children are collected; INVISIBLE children are kept and still take space, while
     * GONE ones are dropped.
     */
    private static List<View> getSubViews(ViewGroup viewGroup) {
        List<View> views = new ArrayList<>();
        for (int i = 0; i < viewGroup.getChildCount(); i++ ) {
            View child = viewGroup.getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                views.add(child);
            }
        }
        return views;
    }

    /**
     * The work is posted to the handler, so it always runs later, even when called on the main
     * thread. The width is forced to measurementWidth, while the UNSPECIFIED height lets each view
     * take its full natural height, and layout at the origin gives draw() real bounds.
     */
    private static void measureViewsOnMainThread(final List<View> views, final int measurementWidth, final ViewMeasurementCompletion completion) {
        sMainQueueHandler.post(new Runnable() {
            @Override
            public void run() {
                List<View> measuredViews = new ArrayList<>();
                int viewWidth = View.MeasureSpec.makeMeasureSpec(measurementWidth, View.MeasureSpec.EXACTLY);
                int viewHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                for (View v : views) {
                    v.measure(viewWidth, viewHeight);
                    v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
                    measuredViews.add(v);
                }
                if (completion != null) {
                    completion.onViewsMeasured(measuredViews);
                }
            }
        });
    }

    /**
     * maxReceiptWidth is in printer dots, not density-scaled, so views measured at the scaled
     * width are shrunk back here: at width 576 and density 2.0 the views are 1152 px wide and get
     * scale 0.5, turning a 1152x300 view into 576x150. An empty list leaves overallHeight at 0,
     * and createBitmap then throws.
     */
    private static Bitmap generateBitmapForViews(List<View> views, int maxReceiptWidth) {
        if (maxReceiptWidth <= 0) {
            // Default width when the printer reports none
            maxReceiptWidth = 576;
        }
        List<Bitmap> pieces = new ArrayList<>();
        int overallHeight = 0;
        for (View v : views) {
            Bitmap originalBitmap = bitmapFromView(v);

            if (originalBitmap.getWidth() > maxReceiptWidth) {
                originalBitmap = resizeBitmap(originalBitmap, maxReceiptWidth);
            }
            pieces.add(originalBitmap);
            // Height is summed after resizing, so the final bitmap is exactly as tall as the
            // stacked pieces.
            overallHeight += originalBitmap.getHeight();
        }

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // SRC mode copies each piece's pixels over the white canvas instead of blending them.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        Bitmap image = Bitmap.createBitmap(maxReceiptWidth, overallHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(image);
        canvas.drawColor(Color.WHITE);

        int lastHeight = 0;

        // Pieces are stacked top to bottom in view order at x = 0, and a piece narrower than the
        // receipt stays left-aligned on white. Each black-and-white copy is recycled right after
        // drawing, since the canvas already holds its pixels.
        for (Bitmap bitmap : pieces) {
            Bitmap piece = convertToBlackAndWhite(bitmap);
            canvas.drawBitmap(piece, 0, lastHeight, paint);
            lastHeight += piece.getHeight();
            piece.recycle();
        }

        return image;
    }

    /**
     * Converts printer dots to view pixels: 576 at density 1.5 gives 864. A non-positive width
     * first falls back to 576.
     */
    private static int getAdjustedReceiptWidth(int maxReceiptWidth) {
        if (maxReceiptWidth <= 0) {
            // Default width when the printer reports none
            maxReceiptWidth = 576;
        }
        float screenDensity = ICDevice.getScreenDensity();
        return (int)(maxReceiptWidth*screenDensity);
    }

    private static void createScreenshotAsync(final List<View> views, final int maxReceiptWidth, final ImageGenerationCompletion completion) {
        // Views are measured at the density-scaled width, but the unscaled width is passed on, so
        // generateBitmapForViews can shrink the drawn views to printer width.
        measureViewsOnMainThread(views, getAdjustedReceiptWidth(maxReceiptWidth), new ViewMeasurementCompletion() {
            @Override
            public void onViewsMeasured(final List<View> measuredViews) {
                // Bitmap composition runs on the main thread, where the views may be drawn; the
                // result, or null on any failure, is always posted back to the main thread.
                new Runnable() {
                    @Override
                    public void run() {
                        Bitmap screenshot = null;
                        try {
                            screenshot = generateBitmapForViews(measuredViews, maxReceiptWidth);
                        } catch (Exception e) {
                            LogManager.log(e);
                        }
                        finally {
                            final Bitmap finalScreenshot = screenshot;
                            sMainQueueHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (completion != null) {
                                        completion.onCompletion(finalScreenshot);
                                    }
                                }
                            });
                        }
                    }
                }.run();
            }
        });
    }

    public static void createScreenshotAsync(ListView listView, Printer printer, ImageGenerationCompletion completion) {
        // The list's printable rows, headers included, become the receipt pieces.
        List<View> printableViews = getPrintableSubviews(listView, printer);
        int printableWidth = printer.getPrintableWidth();
        createScreenshotAsync(printableViews, printableWidth, completion);
    }

    public static void createScreenshotAsync(ViewGroup viewGroup, Printer printer, ImageGenerationCompletion completion) {
        // Each visible child becomes a separate piece, and the group itself is not drawn.
        List<View> printableViews = getSubViews(viewGroup);
        int printableWidth = printer.getPrintableWidth();
        createScreenshotAsync(printableViews, printableWidth, completion);
    }

    public static void createScreenshotAsync(View view, Printer printer, ImageGenerationCompletion completion) {
        List<View> printableViews = Collections.singletonList(view);
        int printableWidth = printer.getPrintableWidth();
        createScreenshotAsync(printableViews, printableWidth, completion);
    }

    /**
     * Synchronous variant for a list: its printable rows are measured and drawn on the calling
     * thread, as createScreenshotAsync does on the main thread; null on any failure.
     */
    public static Bitmap createScreenshot(ListView listView, Printer printer) {
        List<View> printableViews = getPrintableSubviews(listView, printer);
        int printableWidth = printer.getPrintableWidth();
        // Mirrors measureViewsOnMainThread without posting, so the bitmap is ready when the method
        // returns.
        int viewWidth = View.MeasureSpec.makeMeasureSpec(getAdjustedReceiptWidth(printableWidth), View.MeasureSpec.EXACTLY);
        int viewHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        for (View v : printableViews) {
            v.measure(viewWidth, viewHeight);
            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
        }
        try {
            return generateBitmapForViews(printableViews, printableWidth);
        } catch (Exception e) {
            LogManager.log(e);
            return null;
        }
    }

    /**
     * Draws the view as one piece at the density-scaled width and never resizes it back to printer
     * width; it only converts it to black and white. A positive printer height fixes the view's
     * height too: height 400 at density 2.0 forces 800 px.
     */
    public static Bitmap createScreenshot(View view, Printer printer) {
        int printableWidth = printer.getPrintableWidth();
        int printableHeight = printer.getPrintableHeight();

        int viewWidth = View.MeasureSpec.EXACTLY;
        int viewHeight = View.MeasureSpec.UNSPECIFIED;
        float screenDensity = ICDevice.getScreenDensity();

        viewWidth = View.MeasureSpec.makeMeasureSpec((int)(printableWidth*screenDensity), viewWidth);
        if (printableHeight > 0) {
            viewHeight = View.MeasureSpec.makeMeasureSpec((int)(printableHeight*screenDensity), View.MeasureSpec.EXACTLY);
        }
        else {
            viewHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }

        view.measure(viewWidth, viewHeight);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        Bitmap originalBitmap = bitmapFromView(view);
         if (originalBitmap != null) {
            return convertToBlackAndWhite(originalBitmap);
        }
        return originalBitmap;
    }

    /**
     * Cuts the image into lines full-width horizontal strips, and a value below 1 becomes 1. Strip
     * height is integer-divided, so rows left over at the bottom are dropped: height 100 with 3
     * lines gives three 33-row strips covering rows 0 to 98. More lines than pixel rows makes
     * chunkHeight 0, and createBitmap then throws.
     */
    public static ArrayList<Bitmap> splitImage(Bitmap originalImage, int lines) {
        if (lines < 1) {
            lines = 1;
        }

        ArrayList<Bitmap> imageList = new ArrayList<>(lines);

        //For the number of rows and columns of the grid to be displayed
        int rows, cols;

        //For height and width of the small image chunks
        int chunkHeight,chunkWidth;

        Bitmap chunkedImage;

        int yCoord = 0;

        Bitmap bitmapImage = Bitmap.createScaledBitmap(originalImage, originalImage.getWidth(), originalImage.getHeight(), false);
        // A single column keeps every strip at the full image width.
        cols = 1;
        rows = lines;

        //initialize the height of the chunk according to the number of rows required

        chunkHeight = originalImage.getHeight() / rows;
        //initialize the width of the chunk according to the number of columns required
        chunkWidth = originalImage.getWidth() / cols;

        for (int i = 0; i < rows; i++) {
            int xCoord = 0;
            for (int j = 0; j < cols; j++) {
                //create the chunk
                chunkedImage = Bitmap.createBitmap(bitmapImage, xCoord, yCoord, chunkWidth, chunkHeight);
                //add the chunk to the list
                imageList.add(chunkedImage);
                xCoord += chunkWidth;
            }
            yCoord += chunkHeight;
        }

        return imageList;
    }

    /**
     * The file name is ReceiptPrintingBufferImage_ followed by the serial and .jpeg, so each
     * serial maps to one name; writing the file and the returned File come from AssetManager.
     */
    public static File getFileFromBitmap(Bitmap image, String serial) {
        return AssetManager.writeToFile(image, String.format("ReceiptPrintingBufferImage_%s.jpeg", serial));
    }

    /**
     * Returns null when code is empty, either configured size is not positive, the format is null,
     * or encoding throws. Sizes are scaled by screen density before encoding: a 200x60 setting at
     * density 2.0 asks for 400x120 pixels.
     */
    public static Bitmap createBarcodeBitmap(String code, DBReceiptDesignerSettings.BarcodeState barcodeState) {
        BarcodeFormat format = barcodeState.getBarcodeFormat();
        int height = barcodeState.getHeight();
        int width = barcodeState.getWidth();

        if (TextUtils.isEmpty(code) || width <= 0 || height <= 0 || format == null) {
            return null;
        }

        float screenDensity = ICDevice.getScreenDensity();
        width = (int)(width * screenDensity);
        height = (int)(height * screenDensity);

        MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
        Bitmap barcodeBitmap = null;

        try {
            BitMatrix bitMatrix = multiFormatWriter.encode(
                    new String(code.getBytes(StandardCharsets.UTF_8),
                            StandardCharsets.UTF_8), format, width, height);

            // The bitmap takes its size from the returned BitMatrix, not from the requested width
            // and height.
            barcodeBitmap = createBitmap(bitMatrix);
        }
        catch (Exception e) {
            LogManager.log(e);
        }

        return barcodeBitmap;
    }

    /**
     * Fills a row-major ARGB array, where offset is y times width, with set modules black and the
     * rest white, then copies it into an ARGB_8888 bitmap in a single setPixels call.
     */
    private static Bitmap createBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        int offset = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? BLACK_COLOR : WHITE_COLOR;
            }
            offset += width;
        }
        Bitmap barcodeBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        barcodeBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return barcodeBitmap;
    }

    /**
     * Works on a mutable ARGB_8888 copy, leaving bmpOriginal unchanged, and makes every pixel
     * exactly equal to color, alpha included, transparent: 0xFFFFFFFF clears opaque white but not
     * 0xFEFFFFFF. Null input or any failure gives null.
     */
    public static Bitmap eraseColor(Bitmap bmpOriginal, int color) {
        if (bmpOriginal == null) {
            return null;
        }

        try {
            Bitmap bmpMonochrome = bmpOriginal.copy(Bitmap.Config.ARGB_8888, true);
            bmpMonochrome.setHasAlpha(true);

            int[] pixels = new int[bmpMonochrome.getHeight() * bmpMonochrome.getWidth()];
            bmpMonochrome.getPixels(pixels, 0, bmpMonochrome.getWidth(), 0, 0, bmpMonochrome.getWidth(), bmpMonochrome.getHeight());

            for (int i = 0; i < pixels.length; i++) {
                if (pixels[i] == color) {
                    pixels[i] = Color.TRANSPARENT;
                }
            }

            bmpMonochrome.setPixels(pixels, 0, bmpMonochrome.getWidth(), 0, 0, bmpMonochrome.getWidth(), bmpMonochrome.getHeight());
            return bmpMonochrome;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Scales both axes by maxWidth divided by the current width, so the aspect ratio holds, and it
     * enlarges as well as shrinks when called directly; 1152x300 with maxWidth 576 uses 0.5 and
     * yields 576x150.
     */
    public static Bitmap resizeBitmap(Bitmap originalBitmap, int maxWidth) {
        int originalWidth = originalBitmap.getWidth();
        int originalHeight = originalBitmap.getHeight();

        float scale = ((float) maxWidth) / originalWidth;
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(originalBitmap, 0, 0, originalWidth, originalHeight, matrix, false);
    }

    /**
     * Thresholds each pixel, ignoring alpha, to pure black or white in a new RGB_565 bitmap of the
     * same size. The channels are weighted 0.2126, 0.2126 and 0.0722 and divided by 255, so the
     * sum peaks near 0.512 and must exceed 0.4 to become white. White gives 0.512 and gray 200
     * about 0.402, both white; gray 190 gives about 0.382 and pure red 0.2126, both black.
     */
    public static Bitmap convertToBlackAndWhite(Bitmap source) {
        int width = source.getWidth();
        int height = source.getHeight();
        Bitmap bmpMonochrome = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);

        int[] pixels = new int[width*height];
        int[] bmPixels = new int[width*height];

        source.getPixels(pixels, 0, width, 0, 0, width, height);
        int pixelIndex = 0;
        for (int pixel : pixels) {
            float rl = 0.2126f * ((pixel >> 16) & 0xFF);
            float gl = 0.2126f * ((pixel >> 8) & 0xFF);
            float bl = 0.0722f * ((pixel >> 0) & 0xFF);
            if ((rl / 255f) + (gl / 255f) + (bl / 255f) > 0.4) {
                bmPixels[pixelIndex] = Color.WHITE;
            } else {
                bmPixels[pixelIndex] = Color.BLACK;
            }
            pixelIndex++;
        }

        bmpMonochrome.setPixels(bmPixels, 0, width, 0, 0, width, height);

        return bmpMonochrome;
    }

}
