/*
 * Draggable overlay for the running session: it follows the finger while dragged, slides on
 * release, and keeps its vertical place when activities change. onPaused stores the y position as
 * a ratio of the decor view height minus the widget height. onResumed defers work to a handler
 * and, if needed, waits for layout; moveToPosition then turns the ratio back into a y clamped to
 * the visible area and snaps x to the left or right edge. pressed and wasDragged link handleTap,
 * onPaused and handleDrop. The widget registers with the lifecycle host when built and unregisters
 * in destroy.
 */
package com.ixnevan.sdk.screensharing.internal.gui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.internal.ApplicationLifecycleHandler;
import com.ixnevan.sdk.screensharing.internal.gui.widget.dragging.DragItem;
import com.ixnevan.sdk.screensharing.internal.gui.widget.dragging.DragManager;
import com.ixnevan.sdk.screensharing.internal.gui.widget.dragging.DraggableWidget;
import com.ixnevan.sdk.screensharing.internal.gui.widget.dragging.animation.DragAnimationTask;
import com.ixnevan.sdk.screensharing.internal.gui.widget.dragging.animation.DragSlideAnimation;

import java.lang.ref.WeakReference;

/**
 * Draggable overlay widget of the current session
 */
public class SessionOverlayWidget extends DraggableWidget implements ApplicationLifecycleHandler.LifecycleListener,
                                                                     DragItem
{
    private ApplicationLifecycleHandler host;

    /**
     * Saved y divided by the usable height, where 0 is the top; moveToPosition resets it to 0
     * after each use.
     */
    private float verticalRatio = 0;

    /**
     * pressed is true from a tap until the drop; wasDragged is set only when an activity pauses
     * during that press.
     */
    private boolean pressed = false;
    private boolean wasDragged = false;

    public SessionOverlayWidget(Context context, ApplicationLifecycleHandler host)
    {
        super(context, R.layout.tv_overlay_session);
        this.host = host;
        // The hitbox offsets let the widget reach past the screen edges by that many pixels;
        // getMaximumX, getMaximumY and moveToPosition all add them in.
        hitBoxOffsetLeft = hitBoxOffsetRight = context.getResources().getDimensionPixelOffset(R.dimen.tv_session_overlay_hitbox_offset_x);
        hitBoxOffsetTop = hitBoxOffsetBottom = context.getResources().getDimensionPixelOffset(R.dimen.tv_session_overlay_hitbox_offset_y);
        this.host.addListener(this);
    }

    @Override
    public void destroy()
    {
        super.destroy();
        // host is cleared before unregistering, so getMaximumY falls back to the full screen
        // height from then on.
        ApplicationLifecycleHandler tempHost = host;
        host = null;
        if (tempHost != null)
            tempHost.removeListener(this);
    }

    @Override
    protected void initLayoutParams(boolean isVisible)
    {
        super.initLayoutParams(isVisible);
        // FLAG_LAYOUT_NO_LIMITS lets the window sit partly off screen, which negative positions
        // such as minus the left hitbox offset need.
        layoutFlags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    }

    @Override
    protected boolean handleTap(MotionEvent event)
    {
        pressed = true;
        // Reset on each new press, so a pause during an earlier press does not affect this drop.
        wasDragged = false;

        return super.handleTap(event);
    }

    @Override
    protected boolean dispatchDrag(MotionEvent event)
    {
        super.dispatchDrag(event);
        // Subtracting touchOffset keeps the grabbed point under the finger; for example, raw x 500
        // with offset 20 puts the left edge at 480.
        moveTo(((int) event.getRawX()) - touchOffset.x, ((int) event.getRawY()) - touchOffset.y);

        return true;
    }

    @Override
    protected boolean handleDrop(MotionEvent event)
    {
        pressed = false;
        // Drop targets are disabled only around the superclass drop handling and then enabled
        // again, so later drags can still drop.
        if (wasDragged)
            DragManager.getInstance().disableDrop();
        boolean result = super.handleDrop(event);
        if (wasDragged)
            DragManager.getInstance().enableDrop();
        return result;
    }

    @Override
    public void showAtDefaultPosition()
    {
        // measure the widget before getting its size
        measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        // get the size of the screen
        int width = getResources().getDisplayMetrics().widthPixels;

        // For example, screen width 1080, measured width 200 and right offset 30 give x 910, with
        // the right hitbox margin off screen.
        showAt(
                width - getMeasuredWidth() + getHitBoxOffsetRight(),
                (int) getResources().getDimension(R.dimen.tv_session_overlay_icon_initial_y) - getHitBoxOffsetTop());
    }

    @Override
    protected DragAnimationTask getReleaseAnimation()
    {
        return new DragSlideAnimation(this);
    }

    @Override
    public int getMaximumX()
    {
        int width = getResources().getDisplayMetrics().widthPixels;

        // Uses the laid-out width, not the measured one; for example, 1080 - 200 + 30 = 910.
        return width - getWidth() + getHitBoxOffsetRight();
    }

    @Override
    public int getMaximumY()
    {
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // Fallback when there is no host or activity: top 50 and the full screen height as bottom.
        int top = 50;
        int bottom = screenHeight;

        ApplicationLifecycleHandler localHost = host;
        if (localHost != null)
        {
            Activity activity = localHost.getActivity();

            if (activity != null)
            {
                Window window = activity.getWindow();

                Rect visibleRect = new Rect();
                // The visible display frame leaves out system windows, so the limit follows the
                // area the user can see.
                window.getDecorView().getWindowVisibleDisplayFrame(visibleRect);

                top = visibleRect.top;
                bottom = visibleRect.bottom;
            }
        }

        // The result is relative to the visible top; for example, top 50, bottom 1920, height 150
        // and offset 20 give 1740.
        return bottom - top - getHeight() + getHitBoxOffsetBottom();
    }

    @Override
    public void onMemoryRecovered()
    {
        // Shows the widget again at the last position it had before onMemoryTrimmed detached it.
        showAt(
                position.x, //
                position.y);
    }

    @Override
    public void onMemoryTrimmed()
    {
        detach();
    }

    /**
     * Stick the widget to the left or right side of the screen
     * and move vertically according to the stored ratio
     */
    private void moveToPosition(int fullHeight)
    {
        int updateX;
        int updateY;

        int maximumY = getMaximumY();

        // determine where to stick
        updateX = (position.x <= 0) //
                ? (0 - getHitBoxOffsetLeft()) // stick to left side of screen
                : getMaximumX() // stick to right side of screen
                ;

        // For example, ratio 0.5, full height 1800 and widget height 200 give 800. With fullHeight
        // 0 a positive ratio gives a negative value, which the top clamp catches.
        int targetPosition = (int) (verticalRatio * (fullHeight - getHeight()));

        if (targetPosition < 0 - getHitBoxOffsetTop()) // above top border
        {
            updateY = 0 - getHitBoxOffsetTop();
        } else if (targetPosition <= maximumY) // between borders
        {
            updateY = targetPosition;
        } else
        // below bottom border
        {
            updateY = maximumY;
        }

        // moveTo is skipped when the target equals the current position, but refresh still runs.
        if (updateX != position.x || updateY != position.y)
        {
            moveTo(updateX, updateY);
        }
        refresh();

        verticalRatio = 0.0f;
    }

    @Override
    public void onResumed(final Activity resumedActivity)
    {
        // new Handler() binds to the looper of the calling thread, so the positioning runs after
        // the current resume work.
        Handler mainLooperHandlerNew = new Handler();
        mainLooperHandlerNew.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (resumedActivity == null)
                {
                    Logging.d("WidgetSession", "onActivityResumed: no activity");
                    // With no activity, height 0 is passed; with the ratio reset or zero this
                    // places the widget at y 0.
                    moveToPosition(0);
                    return;
                }

                Window window = resumedActivity.getWindow();

                if (window == null)
                {
                    moveToPosition(0);
                    return;
                }

                View decorView = window.peekDecorView();

                if (decorView == null)
                {
                    moveToPosition(0);
                    return;
                }

                // Check if the view height information is already available
                int viewHeight = decorView.getHeight();

                // A height of 0 means the decor view has not been laid out yet.
                if (viewHeight > 0)
                {
                    moveToPosition(viewHeight);
                } else
                {
                    // Need to wait until global layout callback is triggered
                    ViewTreeObserver vto = decorView.getViewTreeObserver();
                    if (vto == null)
                    {
                        // viewHeight is 0 here, so this takes the same path as the other
                        // fallbacks.
                        moveToPosition(viewHeight);
                        return;
                    }
                    // A weak reference keeps the listener from holding the decor view alive.
                    final WeakReference<View> wViewRef = new WeakReference<View>(decorView);
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                    {
                        @Override
                        public void onGlobalLayout()
                        {
                            // Triggered when the view height information is available
                            View decorView = wViewRef.get();
                            if (decorView != null)
                            {
                                // Remove this listener, only triggered once
                                ViewTreeObserver vto = decorView.getViewTreeObserver();
                                // The listener removes itself before moving the widget, so it
                                // repositions only once per resume.
                                if (vto != null)
                                    vto.removeGlobalOnLayoutListener(this);

                                moveToPosition(decorView.getHeight());
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onPaused(Activity activity)
    {
        // A pause while the finger is down marks the press as dragged, so its drop will not reach
        // drop targets.
        if (pressed)
            wasDragged = true;

        int fullHeight = 0;

        if (activity != null)
        {
            Window window = activity.getWindow();
            if (window != null)
            {
                View decorView = window.getDecorView();
                if (decorView != null)
                {
                    fullHeight = decorView.getHeight();
                }
            }
        } else
        {
            Logging.d("WidgetSession", "onActivityPaused: no activity");
        }

        // Store the vertical position as ratio of the available height
        int adjustedHeight = fullHeight - getHeight();
        // adjustedHeight is at most 0 when the height is unknown (0) or smaller than the widget;
        // this guard avoids a division by zero or a negative ratio.
        if (adjustedHeight <= 0)
        {
            verticalRatio = 0;
        } else
        {
            // For example, y 800 with an adjusted height of 1600 stores 0.5.
            verticalRatio = ((float) position.y / (float) adjustedHeight);
        }
    }
}
