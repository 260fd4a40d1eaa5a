/*
 * Replays remote input events into the current activity's windows. processEvent sends menu key
 * presses through Instrumentation on the calling thread and posts every other key and motion event
 * to the UI thread. A key goes to the visible views in reverse list order and falls back to the
 * activity if no view handles it. A touch is hit-tested only on ACTION_DOWN, where each window
 * view is classified by its window flags. The first view that fully consumes the touch becomes
 * touchTarget and receives the rest of the gesture until UP or CANCEL, while a 25 by 25 marker
 * widget follows the finger.
 */
package com.ixnevan.sdk.screensharing.internal.method;

import android.app.Activity;
import android.app.Instrumentation;
import android.graphics.Rect;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingrcsharedlib.eventinjection.EventQueue;
import com.ixnevan.incomingsessionlib.widget.OverlayWidget;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.internal.gui.widget.SessionWidget;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;

import java.util.Collections;
import java.util.List;

class EventInjector extends EventQueue {

    /**
     * Ping marker drawn at touch positions; nulled on release so updateMarker stops drawing it.
     */
    private OverlayWidget marker;
    private Instrumentation instrumentation;
    /**
     * View that took the current gesture's ACTION_DOWN; it is only read and written on the UI
     * thread, inside the posted dispatches.
     */
    private View touchTarget = null;

    private final ActivityProvider activityProvider;

    public EventInjector(ActivityProvider activityProvider) {
        this.activityProvider = activityProvider;
        instrumentation = new Instrumentation();
        marker = new SessionWidget(AppContextHelper.getContext(), R.drawable.tv_ping, 25, 25);
    }

    @Override
    public void release() throws InterruptedException {
        // The queue is released first, then the fields are cleared, so a later menu key finds
        // instrumentation null and is logged instead of sent.
        super.release();
        touchTarget = null;
        instrumentation = null;
        OverlayWidget spot = marker;
        marker = null;
        if (spot != null)
            spot.release();
    }

    @Override
    public void processEvent(InputEvent event) {
        if (event == null) {
            Logging.warning("EventQueueView", "processEvent: event is null");
            return;
        }

        final Activity activity = this.activityProvider.getActivity();
        if (activity == null)
            return;

        if (event instanceof KeyEvent) {
            final KeyEvent key = (KeyEvent) event;
            // Instrumentation.sendKeySync blocks until the key is handled and may not be called
            // from the main thread, so it runs on the caller's thread instead of being posted like
            // other keys.
            if (key.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                if (instrumentation == null) {
                    Logging.error("EventQueueView", "instrumentation is null");
                    return;
                }
                instrumentation.sendKeySync(key);
            } else {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dispatchKey(key, activity);
                    }
                });
            }
        } else if (event instanceof MotionEvent) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dispatchMotion((MotionEvent) event, activity);
                }
            });
        } else {
            Logging.error("EventQueueView", "cannot process unknown event: " + event.getClass().toString());
        }
    }

    /**
     * Stops at the first view whose key or shortcut dispatch returns true. The activity's shortcut
     * dispatch is only tried when its regular key dispatch returns false.
     */
    private void dispatchKey(KeyEvent keyEvent, Activity activity) {
        List<View> viewList = ViewHelper.getVisibleViews();
        Collections.reverse(viewList);
        for (View view : viewList) {
            if (view.dispatchKeyEvent(keyEvent) || view.dispatchKeyShortcutEvent(keyEvent))
                return;
        }
        if (!activity.dispatchKeyEvent(keyEvent))
            activity.dispatchKeyShortcutEvent(keyEvent);
    }

    /**
     * FULL_CONSUME makes the window the gesture's target. WATCH_OUTSIDE hands the window an
     * ACTION_OUTSIDE copy and keeps searching. IGNORE skips the window.
     */
    enum TouchResult {
        FULL_CONSUME,
        WATCH_OUTSIDE,
        IGNORE
    }

    private void dispatchMotion(MotionEvent motionEvent, Activity activity) {
        // May be null if the activity has no decor view yet; updateMarker calls methods on it
        // whenever the marker exists.
        View decorView = activity.getWindow().peekDecorView();

        final float absoluteX = motionEvent.getX();
        final float absoluteY = motionEvent.getY();
        final int actionMasked = motionEvent.getActionMasked();

        if (touchTarget != null) {
            // report event to last touch target
            int location[] = new int[2];
            touchTarget.getLocationOnScreen(location);
            // Incoming coordinates are screen-absolute and are turned into view-local ones: a
            // touch at (300, 500) on a view placed at (0, 200) becomes (300, 300).
            motionEvent.setLocation(absoluteX - location[0], absoluteY - location[1]);
            touchTarget.dispatchTouchEvent(motionEvent);
            updateMarker(actionMasked, decorView, absoluteX, absoluteY);
            // reset touch target when touch is finished
            if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
                touchTarget = null;
            }
        } else if (actionMasked == MotionEvent.ACTION_DOWN) {
            List<View> viewList = ViewHelper.getVisibleViews();
            Collections.reverse(viewList); // iterate from top to bottom
            int location[] = new int[2];

            // track touch target and check which window we touch
            for (View view : viewList) {
                // Saved because classifyTouch may rewrite the action to ACTION_OUTSIDE; it is
                // restored before the next window sees the event.
                final int motionAction = motionEvent.getAction();

                view.getLocationOnScreen(location);
                motionEvent.setLocation(absoluteX - location[0], absoluteY - location[1]);

                TouchResult touchResult = classifyTouch(view, motionEvent);

                if (touchResult != TouchResult.IGNORE) {
                    view.dispatchTouchEvent(motionEvent);
                }
                if (touchResult == TouchResult.WATCH_OUTSIDE) {
                    motionEvent.setAction(motionAction); // reset action for next window
                } else if (touchResult == TouchResult.FULL_CONSUME) {
                    touchTarget = view;
                    updateMarker(actionMasked, decorView, absoluteX, absoluteY);
                    return;
                }
            }

            // No window consumed the DOWN, so the rest of this gesture is dropped by the branch
            // above.
            touchTarget = null;
        }
    }

    /**
     * Views whose layout params are not WindowManager.LayoutParams get flags 0 and are therefore
     * treated as modal, taking the touch whatever its position.
     */
    private TouchResult classifyTouch(View w, MotionEvent motionEvent) {
        ViewGroup.LayoutParams lparams_ = w.getLayoutParams();
        int layoutFlags = (
            lparams_ instanceof WindowManager.LayoutParams ?
                ((WindowManager.LayoutParams) lparams_).flags : 0
        );
        boolean not_touchable = (layoutFlags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0;
        if (not_touchable)   // disregard this window
            return TouchResult.IGNORE;

        // A window counts as modal only when neither NOT_TOUCH_MODAL nor NOT_FOCUSABLE is set;
        // either flag alone makes it non-modal.
        boolean modal_window = (layoutFlags & (
            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)) == 0;
        if (modal_window)   // modal window: consume event
            return TouchResult.FULL_CONSUME;

        int x = (int) motionEvent.getX();
        int y = (int) motionEvent.getY();
        // The bounds test includes the right and bottom edges.
        boolean inside_window = (
            x >= w.getLeft() && x <= w.getRight() &&
                y >= w.getTop() && y <= w.getBottom());

        if (inside_window) {
            // we are inside window: consume event
            return TouchResult.FULL_CONSUME;
        } else {
            // not in modal window but listening for other touch events ?
            boolean inside_watch = (layoutFlags & WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH) != 0;
            if (inside_watch) {
                // convert touch event to outside event
                motionEvent.setAction(MotionEvent.ACTION_OUTSIDE);

                // watch what other windows will do
                return TouchResult.WATCH_OUTSIDE;
            } else {
                // other window is not listening for other touch events:
                // disregard this window
                return TouchResult.IGNORE;
            }
        }
    }

    /**
     * The marker is only drawn for DOWN and MOVE, and it stays where it is after UP because
     * nothing here hides it.
     */
    private void updateMarker(int actionMasked, View decorView, float absoluteX, float absoluteY) {
        if (actionMasked != MotionEvent.ACTION_DOWN && actionMasked != MotionEvent.ACTION_MOVE)
            return;
        final OverlayWidget spot = marker;
        if (spot != null) {
            Rect rect = new Rect();
            // y is made relative to the window's visible frame: if that frame starts at y 48, a
            // touch at y 500 puts the marker at 452.
            decorView.getWindowVisibleDisplayFrame(rect);

            final int x = (int) absoluteX;
            final int y = (int) absoluteY;
            if (spot.isShown())
                spot.moveTo(x, y - rect.top);
            else
                spot.show(x, y - rect.top);
        }
    }
}
