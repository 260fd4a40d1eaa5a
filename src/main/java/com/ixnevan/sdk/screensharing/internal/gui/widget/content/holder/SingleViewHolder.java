/*
 * Holds at most one view. addView() replaces the current view and returns false only for the same
 * instance. removeView() clears it only for that instance. getViews() returns a one-element list,
 * which holds null when empty.
 */
package com.ixnevan.sdk.screensharing.internal.gui.widget.content.holder;

import android.view.View;

import java.util.Collections;
import java.util.List;

public class SingleViewHolder implements ContentHolder
{

    private View view;


    @Override
    public boolean addView( View view )
    {
        if( this.view == view )
            return false;
        this.view = view;
        return true;
    }


    @Override
    public boolean removeView( View view )
    {
        if( view == this.view )
        {
            this.view = null;
            return true;
        }
        return false;
    }


    @Override
    public View getView()
    {
        return view;
    }


    @Override
    public List<View> getViews()
    {
        return Collections.singletonList( view );
    }

}
