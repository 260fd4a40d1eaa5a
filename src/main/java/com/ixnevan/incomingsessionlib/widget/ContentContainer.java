/*
 * Declares the contract for a container of extra views tied to an OverlayWidget, which links
 * itself in through setParentWidget and then adds, removes and lets the views show.
 */
package com.ixnevan.incomingsessionlib.widget;

import android.view.View;

/**
 * A widget that shows views next to its parent widget while it may show.
 */
public interface ContentContainer
{
    void setParentWidget(OverlayWidget parentWidget);

    void setCanShow(boolean canShow);

    void addContent(View view);

    void removeContent(View view);
}
