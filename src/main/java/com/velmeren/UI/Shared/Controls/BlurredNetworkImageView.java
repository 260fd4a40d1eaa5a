package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.graphics.Bitmap;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A network image view which keeps the first bitmap it receives.  Use {@link BlurredNetworkImageView#dispose()}
 * once you don't need the blurred bitmap in order to free the memory associated with holding it.
 */
public class BlurredNetworkImageView extends NetworkImageView {
    private Bitmap mOriginalBitmap;
    private Bitmap mBlurredBitmap;

    private float mBlurRadius;

    private boolean mBlurred = false;

    public BlurredNetworkImageView(Context context) {
        this(context, 15);
    }

    public BlurredNetworkImageView(Context context, float blurRadius) {
        super(context);

        mBlurRadius = blurRadius;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // Only the first bitmap is kept; later bitmaps are ignored and the original is shown
        // again.
        if (mOriginalBitmap == null) {
            mOriginalBitmap = bm;
        }

        updateBitmap();
    }

    public void setBlurred(boolean blurred) {
        mBlurred = blurred;
        updateBitmap();
    }

    public boolean getBlurred() {
        return mBlurred;
    }

    /**
     * A bitmap set before any original is stored is never passed to the superclass.
     */
    private void updateBitmap() {
        if (mOriginalBitmap != null) {
            super.setImageBitmap(mOriginalBitmap);
        }
    }

    /**
     * Use this method when you're done with this view so that the blurred bitmap is freed.
     */
    public void dispose() {
        // Safe to call more than once, because the field is cleared after recycling.
        if (mBlurredBitmap != null) {
            mBlurredBitmap.recycle();
            mBlurredBitmap = null;
        }
    }
}
