/*
 * An overlay widget that marks itself as moving on touch down, feeds moves and releases to the
 * shared DragManager, and plays a release animation afterwards. Each touch handler first offers
 * the event to the drag logic and falls back to the OverlayWidget behaviour only when that logic
 * returns false. Its window rectangle serves as the drag bounds, so drop targets are tested
 * against where the widget's window sits.
 */
package com.ixnevan.sdk.screensharing.internal.gui.widget.dragging;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.ixnevan.incomingsessionlib.widget.OverlayWidget;
import com.ixnevan.sdk.screensharing.internal.gui.widget.WidgetManager;
import com.ixnevan.sdk.screensharing.internal.gui.widget.dragging.animation.DragAnimationTask;
import com.ixnevan.sdk.screensharing.internal.gui.widget.dragging.animation.DragEndAnimation;

import java.util.Timer;

/**
 * OverlayWidget that takes part in drag-and-drop and animates after release.
 */
public abstract class DraggableWidget extends OverlayWidget implements DragItem
{
    /**
     * The animation task and its timer are replaced on every release and cleared by close();
     * cancelReleaseAnimation() stops both.
     */
    private DragAnimationTask releaseAnimation;
    private Timer releaseTimer;

    private DragManager dragManager = DragManager.getInstance();

    public DraggableWidget( Context context, int animationsId )
    {
        super( context, animationsId, true );
    }

    @Override
    public void close() throws WindowManager.BadTokenException
    {
        super.close();
        cancelReleaseAnimation();
        releaseAnimation = null;
        releaseTimer = null;
    }

    protected void startReleaseAnimation()
    {
        releaseAnimation = getReleaseAnimation();
        releaseTimer = new Timer();
        // Runs the animation task at once and then every 16 ms, about 60 frames per second, on the
        // Timer's own thread.
        releaseTimer.schedule( releaseAnimation, 0, 16 );
    }

    protected DragAnimationTask getReleaseAnimation()
    {
        return new DragEndAnimation( this );
    }

    protected void cancelReleaseAnimation()
    {
        if( releaseAnimation != null )
        {
            releaseAnimation.finish();
        }
        if( releaseTimer != null )
        {
            releaseTimer.cancel();
        }
    }

    @Override
    protected boolean onTouchDown( MotionEvent motionEvent )
    {
        // A new touch stops any release animation still running, so the widget can be caught
        // mid-animation.
        cancelReleaseAnimation();
        // handleTap() as written always returns true, so super.onTouchDown() is reached only if a
        // subclass override returns false.
        if( !handleTap( motionEvent ) )
        {
            return super.onTouchDown( motionEvent );
        }
        else
        {
            return true;
        }
    }

    @Override
    protected boolean onTouchMove( MotionEvent motionEvent )
    {
        if( !dispatchDrag( motionEvent ) )
        {
            return super.onTouchMove( motionEvent );
        }
        else
        {
            return true;
        }
    }

    @Override
    protected boolean onTouchUp( MotionEvent motionEvent )
    {
        boolean handled;
        if( !handleDrop( motionEvent ) )
        {
            handled = super.onTouchUp( motionEvent );
        }
        else
        {
            handled = true;
        }
        // Any previous animation is stopped before a new one starts, so this path doesn't leave
        // two release timers running at once.
        cancelReleaseAnimation();
        startReleaseAnimation();
        return handled;
    }

    @Override
    protected boolean onTouchCancel( MotionEvent motionEvent )
    {
        boolean handled;
        if( !handleDrop( motionEvent ) )
        {
            handled = super.onTouchCancel( motionEvent );
        }
        else
        {
            handled = true;
        }
        startReleaseAnimation();
        return handled;
    }

    /**
     * Marks this widget as moving; the event is always consumed.
     */
    protected boolean handleTap( MotionEvent motionEvent )
    {
        boolean accepts = true;
        WidgetManager.getInstance().updateMovingWidgets( this );
        startMove();
        return accepts;
    }

    protected boolean dispatchDrag( MotionEvent motionEvent )
    {
        return dragManager.handleTouch( this, motionEvent );
    }

    protected boolean handleDrop( MotionEvent motionEvent )
    {
        boolean result;
        // Runs DragManager's UP/CANCEL path, which may deliver onDrop, before WidgetManager
        // refreshes its moving-widget state.
        result = dragManager.handleTouch( this, motionEvent );
        WidgetManager.getInstance().refreshMovingWidgets( this );
        return result;
    }

    @Override
    public void getBounds( Rect bounds )
    {
        getWindowRect( bounds );
    }
}
