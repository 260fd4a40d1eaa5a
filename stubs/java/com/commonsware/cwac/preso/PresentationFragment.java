// Replacement for PresentationFragment of cwac-presentation (com.commonsware.cwac:presentation),
// which the registry does not serve: a DialogFragment whose dialog is a Presentation on the display
// that setDisplay() names.
package com.commonsware.cwac.preso;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.view.Display;

public abstract class PresentationFragment extends DialogFragment {
    private Display mDisplay;
    private Context mDisplayContext;

    public void setDisplay(Context context, Display display) {
        mDisplay = display;
        mDisplayContext = display == null ? null : context.createDisplayContext(display);
    }

    public Display getDisplay() {
        return mDisplay;
    }

    @Override
    public Context getContext() {
        return mDisplayContext != null ? mDisplayContext : super.getContext();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        if (mDisplay == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        return new Presentation(mDisplayContext, mDisplay, getTheme());
    }
}
