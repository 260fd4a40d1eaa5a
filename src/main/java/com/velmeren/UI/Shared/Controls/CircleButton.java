/*
 * Draws the button as a filled oval in one color, read from the circleColor attribute and blue if
 * it is absent. setColor recolors that oval in place. setColorAndShadow layers it over a
 * translucent gray oval that is offset beneath it.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.Button;

import com.velmeren.R;

public class CircleButton extends Button {
    private GradientDrawable mButtonBackground;
    private int mColor;

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleButton);
        mColor = a.getColor(R.styleable.CircleButton_circleColor, Color.BLUE);
        a.recycle();

        // One GradientDrawable is kept for the view's lifetime, so later setColor calls also
        // recolor it while it sits inside the shadow layer.
        mButtonBackground = new GradientDrawable();
        mButtonBackground.setShape(GradientDrawable.OVAL);

        setColor(mColor);
        this.setBackground(mButtonBackground);
    }

    public void setColor(int color) {
        mColor = color;
        // A zero-width stroke in the fill color keeps any outline from showing a second color.
        mButtonBackground.setStroke(0, mColor);
        mButtonBackground.setColor(mColor);
    }

    public void setColorAndShadow(int color) {
        setColor(color);
        OvalShape oval = new OvalShape();
        ShapeDrawable bgs = new ShapeDrawable(oval);

        bgs.setShaderFactory(new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                // All four gradient stops use the same color, so the shadow fill is uniform.
                return new LinearGradient(0, 0, 0, height, new int[] {
                        Color.parseColor("#808080"),Color.parseColor("#808080"),Color.parseColor("#808080"),Color.parseColor("#808080") },
                        new float[] {
                                0f, 0.5f, 0.5f, 1f },
                        Shader.TileMode.REPEAT);
            }
        });
        bgs.setAlpha(150);
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{
                bgs,
                mButtonBackground});
        // The shadow is inset 4 px from the left and top, and the button 4 px from the right and
        // bottom, so the shadow shows 4 px below and to the right.
        layerDrawable.setLayerInset(0, 4, 4, 0, 0);
        layerDrawable.setLayerInset(1, 0, 0, 4, 4);

        setBackground(layerDrawable);
    }
}
