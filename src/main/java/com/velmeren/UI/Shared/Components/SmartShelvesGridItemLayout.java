package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.velmeren.Helpers.Settings;

/**
 * Relative layout used by SmartShelves item views.
 * Provides ability to disable fixed width.
 */
public class SmartShelvesGridItemLayout extends RelativeLayout {
    /**
     * Static, so it applies to every instance at once.
     */
    private static boolean sFixedWidthEnabled = false;

    public static void setFixedWidthEnabled(boolean fixedWidthEnabled) {
        sFixedWidthEnabled = fixedWidthEnabled;
    }

    public SmartShelvesGridItemLayout(Context context) {
        super(context);
    }

    public SmartShelvesGridItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SmartShelvesGridItemLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SmartShelvesGridItemLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A configured column count above 0 leaves sizing to the parent spec. Otherwise the item
        // is forced square, using the width spec for both sides.
        final int numberOfColumns = Settings.getInt(Settings.APP_QSR_MENU_NUMBER_OF_COLUMNS, 0);
        if (numberOfColumns > 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            if (!sFixedWidthEnabled) {
                // Takes the spec of the smaller side, compared by size; an unspecified height (a
                // vertically scrolling grid) bounds nothing, so the width spec stays.
                if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
                        && MeasureSpec.getSize(heightMeasureSpec) < MeasureSpec.getSize(widthMeasureSpec)) {
                    widthMeasureSpec = heightMeasureSpec;
                }
            }

            super.onMeasure(widthMeasureSpec, widthMeasureSpec);
        }
    }
}
