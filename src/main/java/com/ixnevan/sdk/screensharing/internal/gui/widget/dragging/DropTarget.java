package com.ixnevan.sdk.screensharing.internal.gui.widget.dragging;

import android.graphics.Rect;

/**
 * Region that can receive dragged items. DragManager compares its bounds against the item's bounds
 * on each move.
 */
public interface DropTarget
{
    public void getBounds( Rect bounds );

    public boolean acceptsDrag( DragItem dragItem );

    /*
     * called when a dragged item arrives at this target
     */
    public void onDragEnter( DragItem dragItem );

    /*
     * called when a previously entered dragged item leaves this target
     */
    public void onDragLeave( DragItem dragItem );

    /**
     * Called on release if this target is active and still accepts the item.
     */
    public void onDrop( DragItem dragItem );
}
