/*
 * Inflates tv_widget_content_waiting_view with this LinearLayout as parent, so the layout's views
 * become its children; the class adds no other behaviour.
 */
package com.ixnevan.sdk.screensharing.internal.gui.widget.content.customviews;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.ixnevan.sdk.screensharing.R;

public class ContentWaitingView extends LinearLayout
{
    public ContentWaitingView(Context context)
    {
        super( context );
        LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        inflater.inflate( R.layout.tv_widget_content_waiting_view, this );
    }
}
