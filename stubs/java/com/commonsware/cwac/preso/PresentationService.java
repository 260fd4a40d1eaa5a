// Replacement for PresentationService of cwac-presentation (com.commonsware.cwac:presentation),
// which the registry does not serve: a service that puts the view from buildPresoView() on the
// first presentation display as an overlay window while it runs.
package com.commonsware.cwac.preso;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.os.IBinder;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

public abstract class PresentationService extends Service {
    private WindowManager mWindowManager;
    private View mPresoView;

    protected abstract View buildPresoView(Context ctxt, LayoutInflater inflater);

    protected int getThemeId() {
        return android.R.style.Theme_DeviceDefault;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        if (displays.length == 0) {
            return;
        }
        Context context = new ContextThemeWrapper(createDisplayContext(displays[0]), getThemeId());
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        mPresoView = buildPresoView(context, LayoutInflater.from(context));
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.OPAQUE);
        mWindowManager.addView(mPresoView, params);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mPresoView != null) {
            mWindowManager.removeView(mPresoView);
            mPresoView = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
