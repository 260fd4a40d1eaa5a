package com.ixnevan.sdk.screensharing.internal.gui.widget;

/**
 * interface for showing and hiding a widget
 */
public interface VisibilityControl
{
    /**
     * Implementations may be hidden after being positioned, so show() must restore them without a
     * new placement call.
     */
    void hide();
    void show();
}
