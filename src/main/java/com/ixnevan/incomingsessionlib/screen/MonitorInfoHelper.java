/*
 * Pushes the real screen resolution, refresh rate, pixel density and a fixed bits-per-pixel value
 * to native code, but only when the resolution differs from the last one pushed.
 */
package com.ixnevan.incomingsessionlib.screen;

import android.graphics.PixelFormat;
import android.graphics.Point;

import com.ixnevan.teamviewerlib.helper.LocalConstraints;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;

public final class MonitorInfoHelper {
    private static int width;
    private static int height;
    /**
     * Computed once when the class loads, from the RGBA_8888 pixel format.
     */
    private static int bitsPerPixel = queryBitsPerPixel();

    public static void updateMonitorInfo() {
        LocalConstraints localConstraints = LocalConstraints.getInstance();

        Point point = localConstraints.getRealScreenResolution(AppContextHelper.getContext());
        // width and height start at 0, so the first call with a real resolution always pushes; the
        // refresh rate is truncated by the int cast.
        if (width != point.x || height != point.y) {
            width = point.x;
            height = point.y;
            jniUpdate(point.x, point.y, bitsPerPixel, (int) localConstraints.getRefreshRate2(), localConstraints.getPixelDensity());
        }
    }

    private static final int queryBitsPerPixel() {
        PixelFormat pixelFormat = new PixelFormat();
        PixelFormat.getPixelFormatInfo(PixelFormat.RGBA_8888, pixelFormat);
        return pixelFormat.bitsPerPixel;
    }

    private static native void jniUpdate(int screenWidth, int screenHeight, int bitsPerPixel, int refreshRate, float pixelDensity);
}
