/*
 * Tracks which drop targets a dragged item currently overlaps and fires enter, leave and drop
 * callbacks from the touch stream. Targets are registered through addDragSource() on a shared
 * singleton. On every move, handleTouch() compares the item's bounds with each target's and keeps
 * the overlapped ones in activeDropTargets. On release or cancel it hands the drop to the first
 * active target that still accepts it. disableDrop() and enableDrop() switch only that drop step
 * off and on; enter and leave are unaffected.
 */
package com.ixnevan.sdk.screensharing.internal.gui.widget.dragging;

import android.graphics.Rect;
import android.view.MotionEvent;

import com.ixnevan.corelib.logging.Logging;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DragManager
{
    private static DragManager instance;

    /**
     * Despite the name, holds the registered drop targets; their order decides which target gets
     * onDrop when several overlap.
     */
    private final List<DropTarget> dragSources = new ArrayList<DropTarget>();
    private final List<DropTarget> activeDropTargets = new ArrayList<DropTarget>();

    /**
     * Reused scratch rectangles; intersect() overwrites targetRect with the overlap, so a target's
     * bounds are fetched again before each test.
     */
    private final Rect targetRect = new Rect();
    private final Rect dragRect = new Rect();

    private volatile boolean dropAccepted = true;


    private DragManager()
    {
    }


    public static DragManager getInstance()
    {
        if( instance == null )
        {
            instance = new DragManager();
        }
        return instance;
    }


    public void addDragSource( DropTarget dropTarget )
    {
        if( dragSources.contains( dropTarget ) )
        {
            Logging.d( "DragManager", "addDragSource: dragsource already set" );
        }
        else
        {
            dragSources.add( dropTarget );
        }
    }


    public void removeDragSource( DropTarget dropTarget )
    {
        if( !dragSources.remove( dropTarget ) )
        {
            Logging.d( "DragManager", "removeDragTarget: target not found: " + dropTarget );
        }
    }


    public boolean handleTouch( DragItem dragItem, MotionEvent motionEvent )
    {
        boolean handled = false;
        // Only MOVE, UP and CANCEL are handled, and other actions return false. handled is true
        // only when an enter, leave or drop happened, so a move that stays inside the same target
        // returns false.
        switch( motionEvent.getActionMasked() )
        {
        case MotionEvent.ACTION_MOVE:
            dragItem.getBounds( dragRect );

            for( DropTarget dropTarget : dragSources )
            {
                if( dropTarget.acceptsDrag( dragItem ) )
                {
                    dropTarget.getBounds( targetRect );
                    // Example: target (0,0,100,100) and item (90,90,150,150) overlap, so
                    // onDragEnter fires once; the active-list check stops it from repeating on
                    // later moves.
                    if( targetRect.intersect( dragRect ) )
                    {
                        if( !activeDropTargets.contains( dropTarget ) )
                        {
                            dropTarget.onDragEnter( dragItem );
                            activeDropTargets.add( dropTarget );
                            handled = true;
                        }
                    }
                }
            }
            // Removes every target left this move; the iterator is required because removing inside a
            // for-each would throw ConcurrentModificationException.
            for( Iterator<DropTarget> iterator = activeDropTargets.iterator(); iterator.hasNext(); )
            {
                DropTarget dropTarget = iterator.next();
                dropTarget.getBounds( targetRect );
                if( !targetRect.intersect( dragRect ) )
                {
                    dropTarget.onDragLeave( dragItem );
                    iterator.remove();
                    handled = true;
                }
            }
            break;

        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            // Only the first active target that still accepts the item gets onDrop. The list is
            // cleared either way, and the cleared targets receive no onDragLeave.
            if( dropAccepted )
            {
                for( DropTarget dropTarget : activeDropTargets )
                {
                    if( dropTarget.acceptsDrag( dragItem ) )
                    {
                        dropTarget.onDrop( dragItem );
                        handled = true;
                        break;
                    }
                    else
                    {
                        Logging.c( "DragManager", "target doesn't accept drop anymore: " + dropTarget );
                    }
                }
            }
            activeDropTargets.clear();
        }
        return handled;
    }


    public void disableDrop()
    {
        dropAccepted = false;
    }


    public void enableDrop()
    {
        dropAccepted = true;
    }
}
