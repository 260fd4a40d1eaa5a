/*
 * Draws an image view that, while its hatch flag is on, clips itself inward by a one-dp line width
 * and paints light grey diagonal lines every 10 dp before the image is drawn on top.
 */
package com.velmeren.UI.Modules.HostView.Views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.velmeren.isskit.Helpers.GraphicsHelper;

public class HatchedView extends ImageView {
    private Paint mLinePaint;

    private boolean mDrawHash = true;
    public void setDrawHash(boolean drawHash) {
        mDrawHash = drawHash;
    }
    public boolean isDrawHash() {
        return mDrawHash;
    }

    public HatchedView(Context context) {
        super(context);
    }

    public HatchedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mDrawHash) {
            int hashLineWidth = GraphicsHelper.dpToPx(getContext(), 1.0f);
            // The paint is built once, on the first hatched draw, so its stroke width keeps that
            // first one-dp value.
            if (mLinePaint == null) {
                mLinePaint = new Paint();
                mLinePaint.setColor(Color.parseColor("#E7E7E7"));
                mLinePaint.setStrokeWidth(hashLineWidth);
                mLinePaint.setAntiAlias(true);
            }
            // This clip is never restored, so the image drawn by the superclass is also inset by
            // one line width.
            canvas.clipRect(hashLineWidth, hashLineWidth, getWidth() - hashLineWidth, getHeight() - hashLineWidth);
            int padding = GraphicsHelper.dpToPx(getContext(), 10.0f);

            // Diagonal hatch lines spaced evenly across the view
            for (int i = padding; i < getWidth() + getHeight() - padding; i += padding) {
                canvas.drawLine(i, hashLineWidth, i - getHeight(), getHeight() - hashLineWidth, mLinePaint);
            }
        }
        // Drawing the superclass last keeps the image above the hatching.
        super.onDraw(canvas);
    }
}
