/*
 * Maps a requested quality level and the measured connectivity to fixed encoding settings: whether
 * scaling is allowed, colour depth, compression quality and move detection. forMode is the only
 * way to build one, and the stored mode is the level actually used, so Custom never appears and is
 * handled exactly as Auto.
 */
package com.ixnevan.incomingsessionlib.screen;

import com.ixnevan.incomingsessionlib.session.ConnectivityRating;
import com.ixnevan.teamviewerlib.session.settings.QualitySettings.QualityLevel;

public class QualityProfile {
    public final QualityLevel mode;
    public final boolean scalingAllowed;
    public final int bitsPerPixel;
    public final int quality;
    public final boolean moveDetection;

    public static QualityProfile forMode(QualityLevel mode, ConnectivityRating.Connectivity connectivity) {
        QualityLevel profileMode = mode == QualityLevel.Custom ? QualityLevel.Auto : mode;
        int bitsPerPixel;
        int quality;
        boolean scalingAllowed;
        boolean moveDetection;
        if (profileMode == QualityLevel.Quality) {
            // The switch needs a non-null connectivity in the Quality, Speed and Auto branches;
            // only the final fallback ignores it.
            switch (connectivity) {
                case GoodConnectivity:
                    scalingAllowed = false;
                    bitsPerPixel = 32;
                    moveDetection = true;
                    quality = 95;
                    break;
                default:
                    scalingAllowed = false;
                    bitsPerPixel = 32;
                    moveDetection = true;
                    quality = 80;
                    break;
            }
        } else if (profileMode == QualityLevel.Speed) {
            switch (connectivity) {
                case GoodConnectivity:
                    scalingAllowed = true;
                    bitsPerPixel = 32;
                    moveDetection = false;
                    quality = 50;
                    break;
                // Every connectivity but GoodConnectivity lands here; e.g. AverageConnectivity
                // drops Speed to 8 bpp, while Auto keeps 32 bpp for average and uses 8 bpp only
                // for the remaining values.
                default:
                    scalingAllowed = true;
                    bitsPerPixel = 8;
                    moveDetection = false;
                    quality = 50;
                    break;
            }
        } else if (profileMode == QualityLevel.Auto) {
            switch (connectivity) {
                case GoodConnectivity:
                case AverageConnectivity:
                    scalingAllowed = true;
                    bitsPerPixel = 32;
                    moveDetection = false;
                    quality = 80;
                    break;
                default:
                    scalingAllowed = true;
                    bitsPerPixel = 8;
                    moveDetection = false;
                    quality = 80;
                    break;
            }
        } else {
            scalingAllowed = false;
            bitsPerPixel = 32;
            moveDetection = false;
            quality = 80;
        }
        return new QualityProfile(profileMode, scalingAllowed, bitsPerPixel, quality, moveDetection);
    }

    private QualityProfile(QualityLevel mode, boolean scalingAllowed, int bitsPerPixel, int quality, boolean moveDetection) {
        this.mode = mode;
        this.scalingAllowed = scalingAllowed;
        this.bitsPerPixel = bitsPerPixel;
        this.quality = quality;
        this.moveDetection = moveDetection;
    }
}
