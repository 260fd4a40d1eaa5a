package com.ixnevan.sdk.screensharing.internal.gui.widget.dragging;

import android.graphics.Rect;

/**
 * Something that can be dragged over DropTargets.
 */
public interface DragItem
{
    /**
     * Return the bounds of the member in the given rectangle
     * 
     * @param bounds
     *            the rectangle to fill
     */
    public void getBounds( Rect bounds );
}
