package com.ixnevan.sdk.screensharing.internal.gui.widget.content.holder;

import android.view.View;

import java.util.List;

/**
 * Container to hold several views. If multiple views are hold, the latest added view will be displayed
 */
public interface ContentHolder
{
    View getView();

    List<View> getViews();

    boolean addView( View view );

    boolean removeView( View view );
}
