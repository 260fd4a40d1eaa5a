/*
 * Hosts content views for an overlay widget: a ContentHolder keeps the views, and a ContentChanger
 * puts the current one on screen or takes it off. A canShow flag, guarded by stateLock, decides
 * which changer call applyVisibility makes. setCanShow always ends up there, while addContent and
 * removeContent do so only when the holder reports a change. Subclasses can replace the holder,
 * the changer and computePosition, which the changers call to place the widget. destroy hides the
 * content, drops the parent and posts removal of the content views to the main thread.
 */
package com.ixnevan.sdk.screensharing.internal.gui.widget.content;

import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.LinearLayout;

import com.ixnevan.incomingsessionlib.widget.OverlayWidget;
import com.ixnevan.incomingsessionlib.widget.ContentContainer;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.internal.gui.widget.content.changer.ContentChanger;
import com.ixnevan.sdk.screensharing.internal.gui.widget.content.changer.DirectContentChanger;
import com.ixnevan.sdk.screensharing.internal.gui.widget.content.holder.ContentHolder;
import com.ixnevan.sdk.screensharing.internal.gui.widget.content.holder.SingleViewHolder;
import com.ixnevan.teamviewerlib.helper.Dispatcher;

public abstract class ContentWidget extends OverlayWidget implements ContentContainer
{
    /**
     * True if the view should be shown.
     */
    private boolean canShow = false;

    /** To set & get views. */
    protected ContentHolder contentHolder = new SingleViewHolder();
    /** To show & hide views. */
    protected ContentChanger contentChanger = new DirectContentChanger();
    /** The parent widget. */
    private OverlayWidget parentWidget;
    /** The lock used to modify {@link #canShow} in a thread safe way. */
    private final Object stateLock = new Object();

    public ContentWidget(final Context a_context)
    {
        // The passed layout must contain a LinearLayout with id tv_widget_content_main, because
        // getMainLayout looks it up by that id and casts it.
        super(a_context, R.layout.tv_widget_content_main, true);
    }

    public OverlayWidget getParentWidget()
    {
        return this.parentWidget;
    }

    @Override
    public void setParentWidget(final OverlayWidget a_parentWidget)
    {
        this.parentWidget = a_parentWidget;
    }

    public ContentHolder getContentHolder()
    {
        return this.contentHolder;
    }

    public LinearLayout getMainLayout()
    {
        return (LinearLayout) findViewById(R.id.tv_widget_content_main);
    }

    /**
     * Applies the visibility of the view.
     */
    public void applyVisibility()
    {
        // The check and the changer call share the lock with setCanShow, so a concurrent flag
        // change cannot land between them.
        synchronized (this.stateLock)
        {
            if (this.canShow)
                this.contentChanger.show(this);
            else
                this.contentChanger.hide(this);
        }
    }

    @Override
    public void setCanShow(final boolean a_canShow)
    {
        synchronized (this.stateLock)
        {
            this.canShow = a_canShow;
        }
        // This runs even when the flag is unchanged, so each call re-applies the current state.
        applyVisibility();
    }

    @Override
    public void addContent(final View a_view)
    {
        // Visibility is reapplied only when the holder reports that its content changed.
        if (this.contentHolder.addView(a_view))
        {
            // the content changed, apply the visibility again
            applyVisibility();
        }
    }

    @Override
    public void removeContent(final View a_view)
    {
        // The holder drops the view at once on the calling thread, while detaching it and
        // reapplying visibility wait for the main thread.
        if (this.contentHolder.removeView(a_view))
        {
            // remove the view on the main thread and apply the visibility again
            Dispatcher.MAIN.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeView(a_view);
                    applyVisibility();
                }
            });
        }
    }

    /**
     * @param a_point - will be filled with the position where this view should be placed
     */
    public void computePosition(final Point a_point)
    {
        // The base placement is the origin; PositionedContentWidget overrides this to sit beside
        // its parent.
        a_point.set(0, 0);
    }

    @Override
    public void destroy()
    {
        // Hiding runs first, while the parent reference is still set.
        setCanShow(false);
        this.parentWidget = null;
        // The posted removal runs on the main thread after super.destroy has returned.
        Dispatcher.MAIN.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeContentViews();
            }
        });
        super.destroy();
    }

    private void removeContentViews()
    {
        for (final View view : this.contentHolder.getViews())
        {
            getMainLayout().removeView(view);
        }
    }
}
