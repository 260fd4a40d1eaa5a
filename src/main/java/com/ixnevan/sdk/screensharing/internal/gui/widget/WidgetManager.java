package com.ixnevan.sdk.screensharing.internal.gui.widget;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.widget.OverlayWidget;

import java.util.ArrayList;
import java.util.List;

/**
 * Singleton that manages widgets
 */
public class WidgetManager
{
    private static WidgetManager instance;

    /**
     * Returns a WidgetManager singleton.
     */
    public static final WidgetManager getInstance()
    {
        // The lazy creation is not synchronized, so first access from two threads at once can
        // create two instances.
        if (instance == null)
            instance = new WidgetManager();

        return instance;
    }

    /* list of all persistent widgets */
    private final List<OverlayWidget> persistentWidgets;
    /* list of all moving widgets */
    private final List<OverlayWidget> movingWidgets;

    private WidgetManager()
    {
        persistentWidgets = new ArrayList<OverlayWidget>();
        movingWidgets = new ArrayList<OverlayWidget>();
    }

    /**
     * adds a persistent widget to the manager.
     *
     * @param widget widget to add
     */
    public final void addPersistentWidget(OverlayWidget widget)
    {
        // Duplicates are rejected so one widget is never tracked twice; removal then clears it
        // fully in one call.
        if (!persistentWidgets.contains(widget))
        {
            persistentWidgets.add(widget);
        } else
        {
            Logging.d("WidgetManager", "addPersistentWidget: widget already added: " + widget);
        }
    }

    /**
     * removes a persistent widget from the manager.
     *
     * @param widget widget to remove
     */
    public final void removePersistentWidget(OverlayWidget widget)
    {
        persistentWidgets.remove(widget);
    }

    /**
     * adds a moving widget to the manager.
     * a widget with visibility control is positioned and then hidden
     *
     * @param widget widget to add
     */
    public final void addMovingWidget(OverlayWidget widget)
    {
        if (!movingWidgets.contains(widget))
        {
            // The widget is added before it is shown, so it is tracked even if showing throws.
            movingWidgets.add(widget);
            if (widget instanceof VisibilityControl)
            {
                // The widget is placed first so that a later show() has a window to make visible;
                // hiding straight away keeps it off screen until dragging starts.
                widget.showAtDefaultPosition();
                ((VisibilityControl) widget).hide();
            }
        } else
        {
            Logging.d("WidgetManager", "addMovingWidget: widget already added: " + widget);
        }
    }

    /**
     * removes a moving widget from the manager.
     *
     * @param widget widget to remove
     */
    public final void removeMovingWidget(OverlayWidget widget)
    {
        movingWidgets.remove(widget);
    }

    /**
     * removes a widget from both lists.
     *
     * @param widget widget to remove
     */
    public final void removeWidget(OverlayWidget widget)
    {
        // Safe to call for a widget held by either list or neither; List.remove is a no-op when
        // absent.
        removePersistentWidget(widget);
        removeMovingWidget(widget);
    }

    /**
     * shows all moving widgets
     *
     * @param excluded not used
     */
    public final void updateMovingWidgets(OverlayWidget excluded)
    {
        for (OverlayWidget widget : movingWidgets)
        {
            // Widgets without visibility control have no hidden state, so they are shown again by
            // placing them at their default position.
            if (widget instanceof VisibilityControl)
                ((VisibilityControl) widget).show();
            else
                widget.showAtDefaultPosition();
        }
    }

    /**
     * hides all moving widgets
     *
     * @param widget not used
     */
    public final void refreshMovingWidgets(OverlayWidget widget)
    {
        for (OverlayWidget persistent : movingWidgets)
        {
            // Widgets without visibility control cannot be hidden, so they are detached instead
            // and must be re-shown via showAtDefaultPosition.
            if (persistent instanceof VisibilityControl)
                ((VisibilityControl) persistent).hide();
            else
                persistent.detach();
        }
    }
}
