/*
 * Converts between density-independent pixels and physical pixels using the display density, and
 * sizes the box around a rotated rectangle.
 */
package com.velmeren.isskit.Helpers;

import android.content.Context;
import android.graphics.PointF;

/**
 * Unit conversion and geometry for custom drawing.
 */
public class GraphicsHelper {
    public static int dpToPx(Context context, float dp) {
        // Rounds to the nearest pixel: 1.3 dp at density 2.0 is 2.6, which gives 3.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float pxToDp(Context context, float px) {
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * The size of the box that holds a width x height rectangle turned by the given degrees.
     */
    public static PointF sizeAfterRotation(float degrees, PointF size) {
        double radians = Math.toRadians(degrees);
        double cos = Math.abs(Math.cos(radians));
        double sin = Math.abs(Math.sin(radians));
        // Taking absolute values keeps the size positive at any angle: 100 x 50 turned 90 degrees
        // gives 50 x 100, and at 45 degrees both sides are about 106.1.
        return new PointF((float) (size.x * cos + size.y * sin), (float) (size.x * sin + size.y * cos));
    }
}
