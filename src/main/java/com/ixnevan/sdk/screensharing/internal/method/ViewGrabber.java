/*
 * Captures the app's own screen by drawing every shown window root into one shared bitmap, each
 * offset by its screen location. grab sizes the bitmap to the display, then either draws inline on
 * the main thread or posts the drawing and waits on a latch. grab and release lock the instance to
 * guard the bitmap field, while the posted drawing runs outside that lock.
 */
package com.ixnevan.sdk.screensharing.internal.method;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import com.ixnevan.corelib.logging.Logging;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Draws this app's visible windows into a bitmap of the screen size, each at its place on screen.
 * The views are drawn on the main thread; a grab from another thread waits for it.
 */
final class ViewGrabber {

    /**
     * Longest time a background caller waits for the main thread to draw before grab returns null.
     */
    private static final long GRAB_TIMEOUT_MS = 1000;

    private final WindowManager windowManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Handed to callers and reused by later grabs. It is recycled when the display size changes or
     * release runs.
     */
    private Bitmap bitmap;

    ViewGrabber(Context context) {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Returns null when no activity is in front or the drawing did not finish in time. The same
     * bitmap is reused while the screen size stays.
     */
    synchronized Bitmap grab(Activity activity) {
        if (activity == null)
            return null;
        Point size = new Point();
        // The real size covers the whole display, including system bar areas, for example 1080 by
        // 2340.
        windowManager.getDefaultDisplay().getRealSize(size);
        if (size.x <= 0 || size.y <= 0)
            return null;
        // A size change, such as a rotation from 1080x2340 to 2340x1080, recycles the old bitmap
        // and allocates a new one.
        if (bitmap == null || bitmap.getWidth() != size.x || bitmap.getHeight() != size.y) {
            release();
            bitmap = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
        }
        // Held in finals so the posted task draws into this bitmap even if the field is replaced
        // later.
        final Bitmap target = bitmap;
        final Canvas canvas = new Canvas(target);
        // Drawing directly here is needed because posting and then waiting on the main thread
        // would block the very thread that must run the task.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            draw(canvas);
            return target;
        }
        final CountDownLatch done = new CountDownLatch(1);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A grab that timed out may be released before this runs.
                if (!target.isRecycled())
                    draw(canvas);
                done.countDown();
            }
        });
        try {
            if (done.await(GRAB_TIMEOUT_MS, TimeUnit.MILLISECONDS))
                return target;
            Logging.warning("ViewGrabber", "drawing the views timed out");
        } catch (InterruptedException e) {
            Logging.warning("ViewGrabber", "interrupted while drawing the views");
            // Sets the interrupt flag again, because await cleared it when it threw.
            Thread.currentThread().interrupt();
        }
        // On a timeout or an interrupt the posted task stays queued and may still draw into the
        // bitmap later.
        return null;
    }

    private static void draw(Canvas canvas) {
        // Filling with black first means areas no window covers don't keep pixels from the
        // previous grab.
        canvas.drawColor(Color.BLACK);
        int[] location = new int[2];
        for (View view : ViewHelper.getVisibleViews()) {
            // Screen coordinates map straight onto the bitmap because it has the display's real
            // size.
            view.getLocationOnScreen(location);
            // save and restoreToCount limit each translate to one view, so the offsets do not add
            // up across views.
            int saved = canvas.save();
            canvas.translate(location[0], location[1]);
            view.draw(canvas);
            canvas.restoreToCount(saved);
        }
    }

    /**
     * Also called by grab when the size changes. Afterwards the next grab allocates a fresh
     * bitmap.
     */
    synchronized void release() {
        if (bitmap != null)
            bitmap.recycle();
        bitmap = null;
    }
}
