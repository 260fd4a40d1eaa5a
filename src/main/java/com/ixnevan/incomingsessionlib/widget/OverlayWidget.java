/*
 * Keeps one frame view in a system overlay window whose top left corner is the stored position,
 * and uses attached to choose between adding the view to the window manager and updating its
 * layout. Showing, moving, refreshing and detaching all pass through onMain before they touch the
 * window. Touches are split by action into overridable hooks after the down offset is recorded.
 * destroy follows the content link, destroying a container that is itself an OverlayWidget before
 * this window is removed.
 */
package com.ixnevan.incomingsessionlib.widget;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

/**
 * A view that floats above the app in its own overlay window at a screen position. Interactive
 * widgets take touches and report them to the onTouch* hooks; the others let touches through.
 * A widget may hold a content container (see {@link #setContent}) that shows views next to it.
 * Window changes always run on the main thread.
 */
public class OverlayWidget extends FrameLayout
{
    private final WindowManager windowManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * When false, every window this widget gets carries FLAG_NOT_TOUCHABLE.
     */
    private final boolean interactive;

    /**
     * Top left corner in screen pixels. showAt and place write it inside the posted task, and
     * createLayoutParams, the rect getters and onTouchEvent read it.
     */
    protected final Point position = new Point();
    /**
     * Set at ACTION_DOWN to the raw touch point minus position. Example: a down at raw (150, 420)
     * on a widget at (100, 400) stores (50, 20).
     */
    protected final Point touchOffset = new Point();
    /**
     * Pixel insets that getHitBox removes from each side. They start at 0, so the hit box equals
     * the view rect until a subclass sets them.
     */
    protected int hitBoxOffsetLeft;
    protected int hitBoxOffsetRight;
    protected int hitBoxOffsetTop;
    protected int hitBoxOffsetBottom;
    /**
     * Built by initLayoutParams and copied into every LayoutParams that createLayoutParams makes,
     * so refresh also pushes a changed value to an attached window.
     */
    protected int layoutFlags;

    /**
     * True from addView in showAt until removeView in detach. It is only changed inside tasks run
     * through onMain.
     */
    private boolean attached = false;
    /**
     * Set by startMove and cleared by remove. It is only reported through isMoving and never
     * changes the layout.
     */
    private boolean moving = false;
    /**
     * Null until setContent. destroy clears it before destroying the old container.
     */
    private ContentContainer content;

    public OverlayWidget(Context context, int layoutId, boolean interactive)
    {
        this(context, interactive);
        // Inflating with this frame as root makes the layout's children children of the widget.
        LayoutInflater.from(context).inflate(layoutId, this);
    }

    protected OverlayWidget(Context context, boolean interactive)
    {
        super(context);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.interactive = interactive;
    }

    private void onMain(Runnable task)
    {
        // On the main thread the task runs before the call returns. From any other thread it is
        // posted, so the window has not changed yet when the caller continues.
        if (Looper.myLooper() == Looper.getMainLooper())
        {
            task.run();
        }
        else
        {
            mainHandler.post(task);
        }
    }

    protected void initLayoutParams(boolean isVisible)
    {
        // Plain assignment drops any flags left in the field before. A subclass that overrides
        // this method has to add its own flags after calling super.
        layoutFlags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        if (!interactive)
        {
            layoutFlags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        }
        setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private WindowManager.LayoutParams createLayoutParams()
    {
        // From API 26 on, apps must use TYPE_APPLICATION_OVERLAY for overlay windows. Older
        // releases get TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, layoutFlags, PixelFormat.TRANSLUCENT);
        // TOP|LEFT gravity makes x and y absolute offsets from the screen's top left corner, in
        // the same frame as position.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = position.x;
        params.y = position.y;
        return params;
    }

    /** Shows the widget with its top left corner at x, y. */
    public void showAt(final int x, final int y)
    {
        onMain(new Runnable()
        {
            @Override
            public void run()
            {
                // Stored before the attached check, so both the add and the update path build
                // their params from the new corner.
                position.set(x, y);
                if (!attached)
                {
                    // layoutFlags have to be built before createLayoutParams copies them into the
                    // params.
                    initLayoutParams(true);
                    windowManager.addView(OverlayWidget.this, createLayoutParams());
                    attached = true;
                }
                else
                {
                    // The window stays attached between shows. This only undoes a GONE visibility.
                    setVisibility(View.VISIBLE);
                    windowManager.updateViewLayout(OverlayWidget.this, createLayoutParams());
                }
            }
        });
    }

    public void show(int x, int y)
    {
        showAt(x, y);
    }

    public void show()
    {
        showAtDefaultPosition();
    }

    public void showAtDefaultPosition()
    {
        // Uses the last stored corner, which is (0, 0) for a widget never placed.
        showAt(position.x, position.y);
    }

    public void moveTo(int x, int y)
    {
        place(x, y);
    }

    /**
     * Unlike showAt, this never attaches the view or changes its visibility. On a detached widget
     * it only records the corner, which the next show() then uses.
     */
    private void place(final int x, final int y)
    {
        onMain(new Runnable()
        {
            @Override
            public void run()
            {
                position.set(x, y);
                if (attached)
                {
                    windowManager.updateViewLayout(OverlayWidget.this, createLayoutParams());
                }
            }
        });
    }

    public void refresh()
    {
        place(position.x, position.y);
    }

    /** Takes the widget off the screen; showAt brings it back. */
    public void detach()
    {
        onMain(new Runnable()
        {
            @Override
            public void run()
            {
                // The attached check makes detach a no-op on a widget never shown or already
                // detached.
                if (attached)
                {
                    attached = false;
                    windowManager.removeView(OverlayWidget.this);
                }
            }
        });
    }

    public void hideWidget()
    {
        detach();
    }

    public void close() throws WindowManager.BadTokenException
    {
        detach();
    }

    /** Closes the widget and its content for good. */
    public void destroy()
    {
        // Taking and clearing the link first stops the recursion. Example: if A and B contain each
        // other, destroying A destroys B, B sees A's content already null, and the chain ends.
        final ContentContainer c = content;
        content = null;
        // Other container types only lose the link and are not closed here.
        if (c instanceof OverlayWidget)
        {
            ((OverlayWidget) c).destroy();
        }
        close();
    }

    public void release()
    {
        destroy();
    }

    protected void startMove()
    {
        moving = true;
    }

    /** Ends the move that {@link #startMove()} began. */
    public void remove()
    {
        // Clearing the flag and then refreshing sends the current corner to an attached window
        // once more when the move ends.
        moving = false;
        refresh();
    }

    public boolean isMoving()
    {
        return moving;
    }

    public Point getViewPosition()
    {
        // Returns the field itself, not a copy. The caller sees later moves, and changing the
        // returned point changes the stored corner.
        return position;
    }

    public void getViewRect(Rect rect)
    {
        // Uses the laid-out size, which is 0 by 0 before the first layout, giving an empty rect at
        // position.
        rect.set(position.x, position.y, position.x + getWidth(), position.y + getHeight());
    }

    public void getWindowRect(Rect rect)
    {
        getViewRect(rect);
    }

    /** The area that counts as the widget for drops: the view less the hit box offsets. */
    public void getHitBox(Rect rect)
    {
        // Example: a view at (100, 200) sized 80 by 60, with left and top offsets 10 and right and
        // bottom offsets 5, gives (110, 210, 175, 255).
        rect.set(position.x + hitBoxOffsetLeft, position.y + hitBoxOffsetTop,
                position.x + getWidth() - hitBoxOffsetRight, position.y + getHeight() - hitBoxOffsetBottom);
    }

    public int getHitBoxOffsetLeft()
    {
        return hitBoxOffsetLeft;
    }

    public int getHitBoxOffsetRight()
    {
        return hitBoxOffsetRight;
    }

    public int getHitBoxOffsetTop()
    {
        return hitBoxOffsetTop;
    }

    public int getHitBoxOffsetBottom()
    {
        return hitBoxOffsetBottom;
    }

    public int getMaximumX()
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The largest x that keeps the view fully on screen. Example: a 1080-pixel display and a
        // 200-pixel view give 880. It is negative for a view wider than the display.
        return metrics.widthPixels - getWidth();
    }

    public int getMaximumY()
    {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.heightPixels - getHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                // Recorded before onTouchDown so the hook can read it. Raw coordinates are screen
                // based, like position.
                touchOffset.set((int) event.getRawX() - position.x, (int) event.getRawY() - position.y);
                return onTouchDown(event);
            case MotionEvent.ACTION_MOVE:
                return onTouchMove(event);
            case MotionEvent.ACTION_UP:
                return onTouchUp(event);
            case MotionEvent.ACTION_CANCEL:
                return onTouchCancel(event);
            default:
                // Masked actions such as an extra finger's pointer down or up get FrameLayout's
                // default handling.
                return super.onTouchEvent(event);
        }
    }

    /**
     * All hooks return false by default. Returning false for ACTION_DOWN means the view gets no
     * further events of that gesture.
     */
    protected boolean onTouchDown(MotionEvent event)
    {
        return false;
    }

    protected boolean onTouchMove(MotionEvent event)
    {
        return false;
    }

    protected boolean onTouchUp(MotionEvent event)
    {
        return false;
    }

    protected boolean onTouchCancel(MotionEvent event)
    {
        return false;
    }

    /** Sets the container that shows this widget's content; it points back at this widget. */
    public void setContent(ContentContainer container)
    {
        // Replaces any earlier container without detaching or destroying it, so destroy reaches
        // only the current one.
        content = container;
        container.setParentWidget(this);
    }

    public void addContent(View view)
    {
        // Copied to a local so the null check and the call use the same container.
        ContentContainer c = content;
        if (c != null)
        {
            c.addContent(view);
        }
    }

    public void removeContent(View view)
    {
        ContentContainer c = content;
        if (c != null)
        {
            c.removeContent(view);
        }
    }

    /** Puts the view into the content and lets the content show. */
    public void showView(View view)
    {
        addContent(view);
        // The view is in the container before it is allowed to show.
        expand();
    }

    public void expand()
    {
        ContentContainer c = content;
        if (c != null)
        {
            // Only ever turned on here. Nothing in this class passes false.
            c.setCanShow(true);
        }
    }

    /** The session is connected: the view shown while waiting leaves the content. */
    public void attach(View waitingView)
    {
        removeContent(waitingView);
    }
}
