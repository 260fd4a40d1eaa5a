/*
 * Base class for the time clock popups. Each subclass names its layout through getLayoutResId,
 * which onCreateView inflates. Subclasses also share one time format and the display metrics used
 * for dp conversions. The metrics are read in onCreate, so they are ready before any subclass sets
 * up its view. A popup gets a 700 x 380 dp window unless it overrides setSpecificSize.
 */
package com.velmeren.UI.Modules.TimeClock.Popups;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.velmeren.UI.Shared.Components.PopupFragment;

import java.text.SimpleDateFormat;
import java.util.Locale;

public abstract class TimeClockPopupFragment extends PopupFragment {

    /**
     * Twelve-hour time with AM/PM in US form; for example, 14:05 prints as 02:05 PM. One static
     * instance is shared by all the popups.
     */
    protected static final SimpleDateFormat mTimeFormat = new SimpleDateFormat("hh:mm a", Locale.US);

    protected DisplayMetrics mDisplayMetrics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDisplayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutResId(), container, false);
    }

    protected abstract int getLayoutResId();

    @Override
    protected boolean setSpecificSize(Window window) {
        // Converts dp to pixels for this screen; for example, 700 dp at density 2.0 gives 1400 px.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                700.0F,
                mDisplayMetrics);

        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                380.0F,
                mDisplayMetrics);

        window.setLayout(width, height);
        return true;
    }
}
