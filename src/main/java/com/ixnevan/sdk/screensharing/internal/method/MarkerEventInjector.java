/*
 * Input injector that hands the given EventQueue to its superclass and draws a show marker where
 * the remote side points. The marker's hotspot offsets come from dimension resources. moveMarker
 * posts to the main dispatcher, converts y into the activity window's visible frame, and shows the
 * widget the first time and moves it afterwards. release clears the provider and the widget so
 * that moves posted later do nothing.
 */
package com.ixnevan.sdk.screensharing.internal.method;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;

import com.ixnevan.incomingrcsharedlib.eventinjection.EventQueue;
import com.ixnevan.incomingrcsharedlib.eventinjection.QueuedInputInjector;
import com.ixnevan.incomingsessionlib.widget.ImageWidget;
import com.ixnevan.incomingsessionlib.widget.OverlayWidget;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.helper.Dispatcher;

final class MarkerEventInjector extends QueuedInputInjector {

    private ActivityProvider activityProvider;

    private OverlayWidget widget;

    public MarkerEventInjector(EventQueue eventQueue, Context context, ActivityProvider activityProvider) {
        super(eventQueue);
        this.activityProvider = activityProvider;

        int hotspotX = context.getResources().getDimensionPixelSize(R.dimen.tv_show_marker_hotspot_x);
        int hotspotY = context.getResources().getDimensionPixelSize(R.dimen.tv_show_marker_hotspot_y);
        // The hotspot pixel sizes are passed as the image's hotspot, so the point given to
        // moveMarker lines up with that spot of the drawable rather than its corner.
        widget = new ImageWidget(context, R.drawable.tv_show_marker, hotspotX, hotspotY);
    }

    @Override
    public void release() {
        super.release();
        // Cleared after the superclass release so that pending posted moves see null and return.
        this.activityProvider = null;
        OverlayWidget markerWidget = widget;
        widget = null;

        if (markerWidget != null)
            markerWidget.release();
    }

    @Override
    public void moveMarker(final int x, final int y) {
        Dispatcher.MAIN.post(new Runnable() {
            @Override
            public void run() {
                // A moveMarker still queued after release sees a null provider and skips it.
                final ActivityProvider provider = activityProvider;
                if (provider == null)
                    return;
                Activity activity = provider.getActivity();
                if (activity == null)
                    return;

                final OverlayWidget spot = widget;
                if (spot != null) {
                    Rect rect = new Rect();
                    // As in EventInjector, the top of the visible display frame is subtracted:
                    // frame top 48 and y 500 give 452.
                    activity.getWindow().peekDecorView().getWindowVisibleDisplayFrame(rect);
                    if (spot.isShown())
                        spot.moveTo(x, y - rect.top);
                    else
                        spot.show(x, y - rect.top);
                }
            }
        });
    }
}
