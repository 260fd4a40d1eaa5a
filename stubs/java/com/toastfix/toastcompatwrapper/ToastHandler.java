// Replacement for ToastHandler of the toastfix library (com.toastfix.toastcompatwrapper), which the
// registry does not serve. The library only differs from a plain Toast on Android 7.1 (it swallows
// the window-token crash there); on every other version it hands out a plain Toast, as this does.
package com.toastfix.toastcompatwrapper;

import android.content.Context;
import android.widget.Toast;

public class ToastHandler {
    public static void showToast(Context context, CharSequence text, int duration) {
        getToastInstance(context, text, duration).show();
    }

    public static Toast getToastInstance(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
