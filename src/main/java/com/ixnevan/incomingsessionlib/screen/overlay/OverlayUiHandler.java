/*
 * Applies overlay window changes on this handler's thread, chosen by message code. Code 0 removes
 * any current view and adds a new one from the factory. Code 1 removes the view and drops the
 * factory. Code 2 refreshes the view if it supports that. The factory is volatile so another
 * thread can set it, while the current view is touched only inside handleMessage. A factory must
 * be set before message 0, or no overlay appears.
 */
package com.ixnevan.incomingsessionlib.screen.overlay;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;

public class OverlayUiHandler extends Handler
{

    /**
     * Only the paths called from handleMessage read or write this, so it stays on the handler's
     * thread.
     */
    private View overlayView;

    private volatile OverlayViewFactory overlayFactory;

    public OverlayUiHandler()
    {
    }

    public void setOverlayFactory(OverlayViewFactory overlayFactory)
    {
        this.overlayFactory = overlayFactory;
    }

    @Override
    public void handleMessage(Message msg)
    {
        Context        context = AppContextHelper.getContext();

        // 0: enable, 1: disable and drop the factory, 2: refresh
        switch (msg.what) {
            case 0:
                enableOverlay(context);
                break;
            case 1:
                resetOverlay(context);
                break;
            case 2:
                refreshOverlay();
                break;
        }
    }

    private void refreshOverlay()
    {
        if(overlayView instanceof OverlayRefreshable) {
            ((OverlayRefreshable)overlayView).refresh();
        }
    }

    private void enableOverlay(Context context)
    {
        // Removing the old view first keeps at most one overlay attached, even if message 0
        // arrives twice.
        disableOverlay(context);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if(wm == null) {
            Logging.d("OverlayUiHandler", "cannot enable overlay: wm is null");
            return;
        }

        // With no factory, the old view has still been removed, so message 0 then leaves the
        // screen with no overlay.
        if(overlayFactory != null) {
            View view = overlayFactory.createView(context);
            wm.addView(view, overlayFactory.createLayoutParams());
            overlayView = view;

            Logging.b("OverlayUiHandler", "enabled overlay");
        }
    }

    private void disableOverlay(Context context)
    {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if(wm == null) {
            Logging.d("OverlayUiHandler", "cannot disable overlay: wm is null");
            return;
        }

        View view = overlayView;
        // The field is cleared before removal, so a second disable finds nothing to remove and
        // does not call removeView again.
        overlayView = null;

        if(view != null) {
            wm.removeView(view);
            Logging.b("OverlayUiHandler", "disabled overlay");
        }
    }

    private void resetOverlay(Context context)
    {
        disableOverlay(context);
        // After a reset, message 0 adds nothing until setOverlayFactory is called again.
        overlayFactory = null;
    }
}
