package com.ixnevan.sdk.screensharing.internal.gui.widget.content.changer;

import com.ixnevan.sdk.screensharing.internal.gui.widget.content.ContentWidget;

/**
 * This interface contains callback methods, which should be called if something change on the
 * content views.
 *
 */
public interface ContentChanger
{
    /**
     * Will be called if the content of the widget should be shown.
     *
     * @param a_widget - the related widget
     */
    void show(ContentWidget a_widget);

    /**
     * Will be called if the content of the widget should be hidden.
     *
     * @param a_widget - the related widget
     */
    void hide(ContentWidget a_widget);
}
