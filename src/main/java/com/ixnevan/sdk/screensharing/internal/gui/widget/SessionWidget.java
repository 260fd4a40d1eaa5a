package com.ixnevan.sdk.screensharing.internal.gui.widget;

import android.content.Context;

import com.ixnevan.incomingsessionlib.widget.ImageWidget;
import com.ixnevan.sdk.screensharing.internal.method.ScreenMethod;

/**
 * Adds no behaviour of its own; it only joins ImageWidget with ScreenMethod.
 */
public class SessionWidget extends ImageWidget implements ScreenMethod
{
    public SessionWidget(Context context, int width, int height, int zOrder)
    {
        super(context, width, height, zOrder);
    }
}
