/*
 * Keeps views as a stack. addView() pushes to the front and refuses a view already held (by
 * equals). getView() returns the newest view, or null when empty. getViews() returns a read-only,
 * newest-first view of the list that reflects later changes.
 */
package com.ixnevan.sdk.screensharing.internal.gui.widget.content.holder;

import android.view.View;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class MultiViewHolder implements ContentHolder
{
    private final LinkedList<View> views = new LinkedList<View>();


    @Override
    public boolean addView( View view )
    {
        if( views.contains( view ) )
            return false;
        views.addFirst( view );
        return true;
    }


    @Override
    public boolean removeView( View view )
    {
        return views.remove( view );
    }


    @Override
    public View getView()
    {
        if( views.isEmpty() )
            return null;
        return views.getFirst();
    }


    @Override
    public List<View> getViews()
    {
        return Collections.unmodifiableList( views );
    }
}
