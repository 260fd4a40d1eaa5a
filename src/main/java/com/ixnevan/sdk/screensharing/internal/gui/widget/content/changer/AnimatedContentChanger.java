package com.ixnevan.sdk.screensharing.internal.gui.widget.content.changer;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

import com.ixnevan.incomingsessionlib.widget.OverlayWidget;
import com.ixnevan.sdk.screensharing.internal.gui.widget.content.ContentWidget;
import com.ixnevan.teamviewerlib.helper.Dispatcher;

/**
 * This class is responsible for place a view animated inside the main layout of the given widget.
 *
 */
public class AnimatedContentChanger implements ContentChanger
{
    /**
     * To describe the current or pending state.
     *
     */
    enum VisibilityState
    {
        /**
         * undefined is used only for pendingState, to mean that no request is queued.
         */
        hidden, hiding, shown, showing, undefined
    }

    /**
     * The current state.
     */
    private VisibilityState state = VisibilityState.hidden;
    /**
     * The requested state (this should replace the current one).
     */
    private VisibilityState pendingState = VisibilityState.undefined;

    /**
     * A reusable point to compute the position.
     */
    private final Point position = new Point();

    @Override
    public void show(final ContentWidget a_widget)
    {
        final View view = a_widget.getContentHolder().getView();
        final LinearLayout mainLayout = a_widget.getMainLayout();
        Dispatcher.MAIN.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (view == null)
                {
                    // view was null, hide the widget
                    hide(a_widget);
                    return;
                }

                // Hiding the old view is posted and runs after this runnable, so here state is
                // still the old value.
                if (mainLayout.getChildCount() != 0)
                {
                    // hide the current visible view
                    hide(a_widget);
                    if (state == VisibilityState.shown)
                    {
                        // the new view is shown by the hide end handler once the old one is gone
                        pendingState = VisibilityState.showing;
                        return;
                    }
                }

                // During an animation the show is only recorded; it is replayed when the running
                // animation ends.
                if (state == VisibilityState.showing)
                {
                    pendingState = VisibilityState.showing;
                    return;
                }
                else if (state == VisibilityState.hiding)
                {
                    pendingState = VisibilityState.showing;
                    return;
                }
                else
                {
                    state = VisibilityState.showing;
                }

                mainLayout.addView(view);
                final OverlayWidget parentWidget = a_widget.getParentWidget();
                if (parentWidget != null)
                {
                    final Rect rect = new Rect();
                    parentWidget.getViewRect(rect);

                    // Like the direct changer, a parent without layout is retried later; the view
                    // is removed and state reset so the retry starts from scratch.
                    if (rect.left == rect.right) // not yet laid out
                    {
                        mainLayout.removeView(view);
                        state = VisibilityState.hidden;
                        parentWidget.post(new Runnable()
                        {

                            @Override
                            public void run()
                            {
                                a_widget.applyVisibility();
                            }
                        });
                        return;
                    }

                    // apply the position
                    a_widget.computePosition(position);
                    a_widget.moveTo(position.x, position.y);

                    // add animations
                    final Animation animation = new AlphaAnimation(0, 1);
                    animation.setInterpolator(new DecelerateInterpolator());
                    animation.setDuration(450);
                    final AnimationSet set = new AnimationSet(false);
                    set.addAnimation(animation);
                    set.setAnimationListener(new Animation.AnimationListener()
                    {

                        @Override
                        public void onAnimationStart(final Animation animation)
                        {}

                        @Override
                        public void onAnimationRepeat(final Animation animation)
                        {}

                        @Override
                        public void onAnimationEnd(final Animation a_animation)
                        {
                            // animation ended -> now we can update the state
                            state = VisibilityState.shown;
                            // A show queued during a show also leads to hide, leaving pendingState
                            // showing, so the hide end handler then calls applyVisibility to show
                            // the newest view.
                            if (pendingState == VisibilityState.hiding
                                    || pendingState == VisibilityState.showing)
                            {
                                if (pendingState == VisibilityState.hiding)
                                {
                                    pendingState = VisibilityState.undefined;
                                }
                                // handle the request that arrived while the animation was running
                                a_widget.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        hide(a_widget);
                                    }
                                });
                            }
                        }
                    });

                    // start the fade in
                    mainLayout.startAnimation(set);
                }
            }
        });
    }

    @Override
    public void hide(final ContentWidget a_widget)
    {
        Dispatcher.MAIN.post(new Runnable()
        {

            @Override
            public void run()
            {
                // A hide arriving during a hide cancels any show queued in between, so the latest
                // request wins.
                if (state == VisibilityState.hiding && pendingState == VisibilityState.showing)
                {
                    // a show was requested after the running hide animation, this hide request cancels it
                    pendingState = VisibilityState.undefined;
                }

                // Hiding something already hidden, already hiding or not on screen does nothing.
                if (state == VisibilityState.hiding || state == VisibilityState.hidden
                        || !a_widget.isShown())
                {
                    return;
                }

                if (state == VisibilityState.showing)
                {
                    // we are showing a view, save the pending state
                    pendingState = VisibilityState.hiding;
                // now a hide will be called inside the animation end handler
                    return;
                }

                final LinearLayout mainLayout = a_widget.getMainLayout();

                // add animations
                final Animation animation = new AlphaAnimation(1, 0);
                animation.setInterpolator(new AccelerateInterpolator());
                animation.setStartOffset(0);
                animation.setDuration(100);
                final AnimationSet set = new AnimationSet(false);
                set.addAnimation(animation);
                set.setAnimationListener(new Animation.AnimationListener()
                {

                    @Override
                    public void onAnimationStart(final Animation animation)
                    {}

                    @Override
                    public void onAnimationRepeat(final Animation animation)
                    {}

                    @Override
                    public void onAnimationEnd(final Animation a_animation)
                    {
                        // apply the change on the next tick
                        a_widget.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {

                                // animation ended -> now we can update the state
                                a_widget.hideWidget();
                                mainLayout.removeAllViews();
                                state = VisibilityState.hidden;
                                if (pendingState == VisibilityState.showing)
                                {
                                    // we now can show the view
                                    pendingState = VisibilityState.undefined;
                                    a_widget.post(new Runnable()
                                    {

                                        @Override
                                        public void run()
                                        {
                                            a_widget.applyVisibility();
                                        }
                                    });
                                }
                            }
                        });
                    }
                });
                // State is set before the animation starts, so any request that arrives meanwhile
                // is queued and not run at once.
                state = VisibilityState.hiding;
                mainLayout.startAnimation(set);
            }
        });
    }
}
