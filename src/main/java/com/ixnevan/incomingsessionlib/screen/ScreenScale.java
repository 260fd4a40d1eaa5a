/*
 * Picks a scale step and factor from pixel density: 160 or less keeps 1/1, higher densities use
 * step 16 and factor round(2560/density), e.g. 320 gives 8 and 480 gives 5.
 */
package com.ixnevan.incomingsessionlib.screen;

public class ScreenScale {
    public final int scaleFactor;
    public final int scaleStep;

    public static ScreenScale forDensity(float density) {
        int scaleStep;
        int scaleFactor;
        if (density <= 160) {
            scaleStep = 1;
            scaleFactor = 1;
        } else {
            scaleStep = 16;
            scaleFactor = Math.round(2560f / density);
        }
        return new ScreenScale(scaleStep, scaleFactor);
    }

    private ScreenScale(int scaleStep, int scaleFactor) {
        this.scaleStep = scaleStep;
        this.scaleFactor = scaleFactor;
    }
}
