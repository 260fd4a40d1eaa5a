package com.ixnevan.sdk.screensharing.internal.gui.widget;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import com.ixnevan.incomingsessionlib.widget.OverlayWidget;
import com.ixnevan.sdk.screensharing.R;

/**
 * Widget showing the website url centered at the top of the screen
 */
public class WebsiteUrlWidget extends OverlayWidget implements VisibilityControl
{
    private int offsetY = 0;

    public WebsiteUrlWidget(Context context)
    {
        super(context, R.layout.tv_widget_website_url, false);
        // Fixed distance from the top used as the y position.
        offsetY = getResources().getDimensionPixelSize(R.dimen.tv_widget_teamviewer_offset_y);
    }

    @Override
    public void showAtDefaultPosition()
    {
        // Show this widget at its "idle"-position
        Point center = computeCenterPosition();
        // computeCenterPosition never returns null, so no check is needed here.
        super.showAt(center.x, center.y);
    }

    private final Point computeCenterPosition()
    {
        int width = getResources().getDisplayMetrics().widthPixels;
        // Reads the last measured width; before the first measure this may be 0, which shifts x
        // right by half the widget.
        int visibleWidth = getMeasuredWidth();
        int centerX = (width - visibleWidth) / 2;
        Point center = new Point(centerX, offsetY);

        return center;
    }

    @Override
    public void hide()
    {
        // Ensure that it is out of sight
        setVisibility(View.GONE);
    }

    @Override
    public void show()
    {
        // Show this widget at its "idle"-position
        Point center = computeCenterPosition();
        // Always true here, because computeCenterPosition always returns a point.
        if (center != null)
        {
            moveTo(center.x, center.y);
            setVisibility(View.VISIBLE);
        }
    }
}
