/*
 * Static display helpers that rely on the application context stored by setup.
 */
package com.velmeren.isskit.Helpers;

/**
 * Colors and texts for display.
 */
public class AppearanceManager extends ActivityManagerBase {
    /**
     * The color resource as "#RRGGBB", for HTML text.
     */
    public static String hexColorFromResource(int colorResourceId) {
        // Requires setup to have run; until then getApplicationContext returns null.
        int color = getApplicationContext().getResources().getColor(colorResourceId, null);
        // The mask drops the alpha byte and %06X keeps leading zeros: 0x80FF8800 gives "#FF8800",
        // and 0xFF0000FF gives "#0000FF".
        return String.format("#%06X", 0xFFFFFF & color);
    }

    /**
     * Text with non-breaking spaces and hyphens replaced by plain ones, which some fonts do not
     * draw.
     */
    public static String stringAdaptedForClumsyAndroidRendering(String text) {
        if (text == null) {
            return "";
        }
        return text.replace('\u00A0', ' ').replace('\u2011', '-');
    }
}
