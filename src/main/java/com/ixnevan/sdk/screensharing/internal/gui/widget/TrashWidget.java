/*
 * Drop target that ends the session when the session overlay is dropped on it, and swaps to a
 * hovered layout while the overlay is over it. setUp registers it with DragManager and the
 * lifecycle host, and destroy undoes both. Its spot is centred horizontally and aligned to the
 * bottom of the visible frame. That spot can only be computed while a host and an activity exist;
 * otherwise show and showAtDefaultPosition do nothing. Layout swaps are posted to the main thread.
 */
package com.ixnevan.sdk.screensharing.internal.gui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.widget.OverlayWidget;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.internal.ApplicationLifecycleHandler;
import com.ixnevan.sdk.screensharing.internal.ScreenSharingManager;
import com.ixnevan.sdk.screensharing.internal.gui.widget.dragging.DragItem;
import com.ixnevan.sdk.screensharing.internal.gui.widget.dragging.DragManager;
import com.ixnevan.sdk.screensharing.internal.gui.widget.dragging.DropTarget;
import com.ixnevan.teamviewerlib.helper.Dispatcher;

/**
 * Drop target that ends the session when the session overlay widget is dropped on it
 */
public class TrashWidget extends OverlayWidget implements ApplicationLifecycleHandler.LifecycleListener,
                                              VisibilityControl,
                                              DropTarget
{
    /**
     * Cleared in destroy; computeCenterPosition checks it and returns null once it is gone.
     */
    private ApplicationLifecycleHandler host;

    public TrashWidget(Context context, ApplicationLifecycleHandler host)
    {
        super(context, R.layout.tv_overlay_session_trash, false);
        this.host = host;
        // setUp dereferences host, so host must not be null here.
        setUp();
    }

    private void setUp()
    {
        // Registers with the DragManager singleton; destroy undoes this.
        DragManager.getInstance().addDragSource(this);

        hitBoxOffsetRight = hitBoxOffsetLeft = getResources().getDimensionPixelSize(R.dimen.tv_session_trash_hitbox_offset_x);
        hitBoxOffsetBottom = hitBoxOffsetTop = getResources().getDimensionPixelSize(R.dimen.tv_session_trash_hitbox_offset_y);

        host.addListener(this);
    }

    @Override
    public void destroy()
    {
        // Removed from DragManager before the superclass teardown and before host is cleared.
        DragManager.getInstance().removeDragSource(this);

        super.destroy();
        ApplicationLifecycleHandler tempHost = host;
        host = null;
        if (tempHost != null)
            tempHost.removeListener(this);
    }

    //------------------------------------------------
    // DROP TARGET
    //------------------------------------------------

    @Override
    public boolean acceptsDrag(DragItem item)
    {
        // Only the session overlay is accepted; any other drag item is ignored.
        return item instanceof SessionOverlayWidget;
    }

    @Override
    public void onDragEnter(DragItem item)
    {
        setHovered(true);
    }

    @Override
    public void onDrop(DragItem item)
    {
        setHovered(false);
        // The normal layout is restored before the session is stopped.
        ScreenSharingManager.getInstance().stopSession();
    }

    @Override
    public void onDragLeave(DragItem item)
    {
        setHovered(false);
    }

    @Override
    public void getBounds(Rect bounds)
    {
        // Drop detection uses the hitbox, so it includes the offsets set in setUp.
        getHitBox(bounds);
    }

    @Override
    public void setHovered(boolean isHovered)
    {
        if (isHovered)
        {
            // Inflation is posted to the main thread, so drag callbacks can call this from any
            // thread.
            inflateLayout(R.layout.tv_overlay_session_trash_hovered);
        } else
        {
            inflateLayout(R.layout.tv_overlay_session_trash);
        }
    }

    @Override
    public void showAtDefaultPosition()
    {
        // Show this widget at its "idle"-position
        Point center = computeCenterPosition();
        // A null center means there is no host or no activity, and the widget is not shown.
        if (center != null)
            super.showAt(center.x, center.y);
    }

    //==========================================================================================
    // VISIBLITY CONTROL
    //==========================================================================================

    private Point computeCenterPosition()
    {
        Point center = null;

        ApplicationLifecycleHandler localHost = host;
        if (localHost != null)
        {
            // measure the widget before getting its size
            measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

            // get the size of the screen
            int width = getResources().getDisplayMetrics().widthPixels;

            Activity activity = localHost.getActivity();
            if (activity != null)
            {
                Window window = activity.getWindow();

                Rect visibleRect = new Rect();
                window.getDecorView().getWindowVisibleDisplayFrame(visibleRect);

                int visibleTop = visibleRect.top;
                int visibleBottom = visibleRect.bottom;

                int visibleWidth = getMeasuredWidth();
                int visibleHeight = getMeasuredHeight();

                // For example, screen width 1080 and widget width 300 give x 390.
                int centerX = (width - visibleWidth) / 2;
                // For example, visible frame 75 to 1920, height 200 and offset 40 give y 1685,
                // relative to the visible top.
                int centerY = visibleBottom - visibleTop - visibleHeight + getHitBoxOffsetBottom();

                center = new Point(centerX, centerY);
            } else
            {
                Logging.d("WidgetTrash", "no activity available");
            }
        } else
        {
            Logging.d("WidgetTrash", "Session already closed");
        }

        return center;
    }

    /* Replaces the content of the widget with the given layout on the main thread. */
    private void inflateLayout(final int layoutId)
    {
        final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        Dispatcher.MAIN.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Old views are removed first so only one layout is attached at a time.
                TrashWidget.this.removeAllViews();
                inflater.inflate(layoutId, TrashWidget.this);
            }
        });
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
        if (center != null)
        {
            moveTo(center.x, center.y);
            // The widget is moved before it is made visible, so it never appears at a stale spot.
            setVisibility(View.VISIBLE);
        }
    }

    //------------------------------------------------
    // LIFECYCLE HANDLER LISTENER
    //------------------------------------------------
    @Override
    public void onResumed(final Activity resumedActivity)
    {

    }

    @Override
    public void onPaused(Activity activity)
    {

    }

    @Override
    public void onMemoryTrimmed()
    {
        // Hidden with GONE; onMemoryRecovered does not restore it, so show must be called again.
        hide();
    }

    @Override
    public void onMemoryRecovered()
    {

    }

}
