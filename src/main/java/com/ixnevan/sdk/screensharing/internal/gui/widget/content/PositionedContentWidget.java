package com.ixnevan.sdk.screensharing.internal.gui.widget.content;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.ixnevan.incomingsessionlib.widget.OverlayWidget;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.internal.gui.widget.content.changer.AnimatedContentChanger;
import com.ixnevan.sdk.screensharing.internal.gui.widget.content.holder.MultiViewHolder;

/**
 * This class places the content view at a specific position around the parent view. Multiple views
 * can be added to this widget.
 *
 */
public class PositionedContentWidget extends ContentWidget
{
    public PositionedContentWidget(final Context a_context)
    {
        super(a_context);
        this.contentHolder = new MultiViewHolder();
        this.contentChanger = new AnimatedContentChanger();
    }

    @Override
    public void computePosition(final Point a_position)
    {
        final OverlayWidget parentWidget = getParentWidget();
        if (parentWidget != null)
        {
            // The widget is measured first so getMeasuredWidth and getMeasuredHeight below reflect
            // its content.
            this.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            final Point parentPos = parentWidget.getViewPosition();
            final int viewMiddle = parentPos.x + parentWidget.getMeasuredWidth() / 2;
            final DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            final int correction = this.getResources()
                    .getDimensionPixelSize(R.dimen.tv_content_horizontal_position_correction);
            final int x;
            // The widget goes to whichever side of the parent has more screen space, judged by the
            // parent's horizontal centre.
            if (viewMiddle < metrics.widthPixels / 2)
            {
                // place widget on the right side of the parent, add a small correction, that the content and the
                // parent almost touch each other
                x = parentPos.x + correction + parentWidget.getWidth();
            }
            else
            {
                // place widget on the left side of the parent, subtract a small correction, that the content and
                // the parent almost touch each other
                x = parentPos.x - correction - getMeasuredWidth();
            }
            final int viewCenter = parentPos.y + parentWidget.getMeasuredHeight() / 2;
            final int y;
            // Centres vertically on the parent when both halves fit on screen; otherwise it is
            // pinned to the bottom edge, or failing that, to the top at 0.
            if (getMeasuredHeight() / 2 < viewCenter
                    && metrics.heightPixels - viewCenter >= getMeasuredHeight() / 2)
            {
                y = viewCenter - getMeasuredHeight() / 2;
            }
            else if (metrics.heightPixels - viewCenter < getMeasuredHeight() / 2)
            {
                y = metrics.heightPixels - getMeasuredHeight();
            }
            else
            {
                y = 0;
            }
            a_position.set(x, y);
        }
        else
        {
            a_position.set(0, 0);
        }
    }

    @Override
    protected void onMeasure(final int a_widthMeasureSpec, final int a_heightMeasureSpec)
    {
        final DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        // Height is capped at the screen height less 100 pixels.
        final int height = metrics.heightPixels - 100;
        int width;
        final OverlayWidget parentWidget = this.getParentWidget();
        if (parentWidget != null)
        {
            final Point position = parentWidget.getViewPosition();
            // This uses the parent's right edge, not its centre as the name suggests, to pick a
            // side.
            final int viewMiddle = position.x + parentWidget.getMeasuredWidth();
            if (viewMiddle < metrics.widthPixels / 2)
            {
                // move to the right
                width = metrics.widthPixels - viewMiddle;
            }
            else
            {
                // move to the left
                width = metrics.widthPixels - (metrics.widthPixels - position.x);
            }
        }
        else
        {
            // Fallback width when there is no parent to measure against.
            width = 200;
        }
        // getMode(AT_MOST) returns AT_MOST itself, so both dimensions are upper bounds.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width,
                MeasureSpec.getMode(MeasureSpec.AT_MOST)),
                MeasureSpec.makeMeasureSpec(height,
                MeasureSpec.getMode(MeasureSpec.AT_MOST)));
    }
}
