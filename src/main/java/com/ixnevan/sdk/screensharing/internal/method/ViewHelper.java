/*
 * Reads the process-wide list of window root views from the platform's WindowManagerGlobal
 * singleton by reflection and keeps only the views that are shown.
 */
package com.ixnevan.sdk.screensharing.internal.method;

import android.view.View;

import com.ixnevan.corelib.logging.Logging;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the root views of this app's windows (activities, dialogs, overlays), bottom to top, as
 * the window manager of the process holds them.
 */
final class ViewHelper {

    private ViewHelper() {
    }

    /**
     * Returns a new list of the shown root views; empty when the window list cannot be read.
     */
    static List<View> getVisibleViews() {
        List<View> visible = new ArrayList<>();
        try {
            // Looked up on every call. A missing class, method or field goes to the catch below.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Method getInstance = global.getMethod("getInstance");
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            Object instance = getInstance.invoke(null);
            synchronized (instance) {
                for (Object view : (List<?>) views.get(instance)) {
                    // isShown is true only when the view and all its ancestors are VISIBLE and the
                    // view is attached to a window.
                    if (((View) view).isShown())
                        visible.add((View) view);
                }
            }
        } catch (ReflectiveOperationException | ClassCastException e) {
            // A failure partway through the loop returns the views added before it.
            Logging.error("ViewHelper", "cannot read the window views: " + e);
        }
        return visible;
    }
}
