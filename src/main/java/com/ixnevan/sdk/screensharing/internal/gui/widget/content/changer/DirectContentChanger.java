package com.ixnevan.sdk.screensharing.internal.gui.widget.content.changer;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;

import com.ixnevan.incomingsessionlib.widget.OverlayWidget;
import com.ixnevan.sdk.screensharing.internal.gui.widget.content.ContentWidget;
import com.ixnevan.teamviewerlib.helper.Dispatcher;

/**
 * This class is responsible for place a view directly inside the main layout of the given widget.
 *
 */
public class DirectContentChanger implements ContentChanger
{
    /**
     * A reusable point to compute the position.
     */
    private final Point position = new Point();

    @Override
    public void show(final ContentWidget a_widget)
    {
        // The view and layout are read on the calling thread; everything that touches the
        // hierarchy is posted to the main thread.
        final View view = a_widget.getContentHolder().getView();
        final LinearLayout mainLayout = a_widget.getMainLayout();
        Dispatcher.MAIN.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A null view means the holder is empty, so a widget that may be visible is hidden
                // instead.
                if (view == null)
                {
                    a_widget.hideWidget();
                    // we tried to show an empty widget, just hide it in case this widget is currently visible
                   return;
                }

                // Only one view is shown at a time, so the previous one is removed before adding
                // the new one.
                if (mainLayout.getChildCount() != 0)
                {
                    // remove current visible view
                    mainLayout.removeAllViews();
                    a_widget.hideWidget();
                }
                // show the current view
                mainLayout.addView(view);
                final OverlayWidget parentWidget = a_widget.getParentWidget();

                if (parentWidget != null)
                {
                    final Rect rect = new Rect();
                    parentWidget.getViewRect(rect);

                    // A zero-width rect means the parent is not laid out yet, so its position is
                    // meaningless; visibility is retried after the parent's next layout pass.
                    if (rect.left == rect.right) // not yet laid out
                    {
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
                }
            }
        });
    }

    @Override
    public void hide(final ContentWidget a_widget)
    {
        // hide the widget
        a_widget.hideWidget();
    }
}
