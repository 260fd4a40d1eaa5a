/*
 * Click listener that passes only the first click through onSingleClick, then ignores clicks until
 * a runnable posted for 1000 ms turns it back on. reset() turns it back on sooner. onClick is
 * final, so subclasses implement onSingleClick.
 */
package com.velmeren.UI.Shared.Components;

import android.os.Handler;
import android.view.View;

public abstract class OnSingleClickListener implements View.OnClickListener {

    private boolean clickable = true;
    private static final int CLICK_RESET_DELAY = 1000;

    @Override
    public final void onClick(View v) {
        if (clickable) {
            clickable = false;
            onSingleClick(v);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    reset();
                }
            }, CLICK_RESET_DELAY);
        }
    }

    public abstract void onSingleClick(View v);

    public void reset() {
        clickable = true;
    }
}
