/*
 * Volley NetworkImageView that clips everything it draws, including the loaded image, to a rounded
 * rectangle the size of the view, with a 12 px default corner radius.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

public class RoundedCornersImageView extends NetworkImageView {
    private float mCornerRadius;
    private Path mPath;

    public RoundedCornersImageView(Context context) {
        super(context);
        mCornerRadius = 12f;
        mPath = new Path();
    }

    public RoundedCornersImageView(Context context, AttributeSet attributeSet){
        super(context, attributeSet);

        mCornerRadius = 12f;
        mPath = new Path();
    }

    public RoundedCornersImageView(Context context, AttributeSet attributeSet, int defStyle){
        super(context, attributeSet, defStyle);

        mCornerRadius = 12f;
        mPath = new Path();
    }

    /**
     * The clip path is rebuilt only in onSizeChanged, so a new radius is used from the next size
     * change on; PhotoPicker sets it in its constructor, before layout.
     */
    public void setCornerRadius(final float cornerRadius) {
        mCornerRadius = cornerRadius;

        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        final RectF rect = new RectF(0.0f, 0.0f, w, h);
        mPath = new Path();

        mPath.addRoundRect(rect, mCornerRadius, mCornerRadius, Path.Direction.CW);
        mPath.close();

    }

    @Override
    public void draw(Canvas canvas) {
        // save and restore keep the clip from reaching anything drawn after this view; before the
        // first size change mPath is empty, and clipping to it draws nothing.
        canvas.save();
        canvas.clipPath(mPath);
        super.draw(canvas);
        canvas.restore();
    }
}
