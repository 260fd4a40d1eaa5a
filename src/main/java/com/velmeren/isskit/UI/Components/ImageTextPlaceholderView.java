/*
 * Stacks two full-size children in a FrameLayout: a centred white text on a grey oval, then a
 * network image clipped to an oval. The image is added last, so it draws over the text, and the
 * text shows only where the image draws nothing. Callers load the picture through getImageView and
 * set the text and its size through the other methods.
 */
package com.velmeren.isskit.UI.Components;

import android.content.Context;
import android.graphics.Outline;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A round picture loaded from a URL over a text placeholder (such as initials) that shows while
 * there is no picture.
 */
public class ImageTextPlaceholderView extends FrameLayout {
    private static final int PLACEHOLDER_COLOR = 0xFF9E9E9E;

    private TextView mPlaceholderTextView;
    private NetworkImageView mImageView;

    public ImageTextPlaceholderView(Context context) {
        super(context);
        init(context);
    }

    public ImageTextPlaceholderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ImageTextPlaceholderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(PLACEHOLDER_COLOR);

        mPlaceholderTextView = new TextView(context);
        mPlaceholderTextView.setGravity(Gravity.CENTER);
        mPlaceholderTextView.setTextColor(0xFFFFFFFF);
        mPlaceholderTextView.setBackground(circle);
        addView(mPlaceholderTextView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // Added after the text view so that it lies above it in the frame's drawing order.
        mImageView = new NetworkImageView(context);
        mImageView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The oval is built from the view's current width and height each time the outline
                // is requested.
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        // Without clipping, the outline would only shape the shadow and not the drawn picture.
        mImageView.setClipToOutline(true);
        addView(mImageView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public NetworkImageView getImageView() {
        return mImageView;
    }

    public void setPlaceholderText(String text) {
        mPlaceholderTextView.setText(text);
    }

    /**
     * Size in sp.
     */
    public void setPlaceholderTextSize(float size) {
        mPlaceholderTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
    }
}
