/*
 * Hosts a printable form in a popup that sizes itself for screen display or for printing,
 * depending on the render mode in its receipt settings. Callers pass settings and printers before
 * the view is created. onViewCreated then hands both to the form from getPrintableFragment,
 * attaches a close button and runs the subclass setup hook. After a short delay it pushes the form
 * into a new navigation fragment. A wait message chosen by getLoadingTextRes stays visible in
 * print mode or while a subclass reports loading.
 */
package com.velmeren.UI.Shared.Components;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.velmeren.Devices.Printer;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.List;

/**
 * Subclasses supply the form and may override the layout, the loading state, the extra setup and
 * the loading text.
 */
public abstract class PrintablePopupFragment extends PopupFragment {
    public static final int DIALOG_WIDTH_DISPLAY = 600;
    private static final int DIALOG_HEIGHT_DISPLAY = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int DIALOG_WIDTH_PRINT = 576;
    private static final int DIALOG_HEIGHT_PRINT = 200;

    /**
     * Defaults to new settings, so sizing and mode checks still work if setReceiptSettings is
     * never called. The form keeps the object it was given in onViewCreated, so replacing this
     * field later does not reach it.
     */
    protected ReceiptSettings mSettings = new ReceiptSettings();
    protected List<Printer> mPrinters = null;

    /**
     * Custom loading message, set through setLoadingMessage; outside print mode it takes the place
     * of the generic please-wait text.
     */
    protected Integer mLoadingMessageResId;
    protected TextView mWaitTextView;

    {
        // Back presses and outside touches do not dismiss the popup; the close button added in
        // onViewCreated does.
        this.setCancelable(false);
    }

    public void setReceiptSettings(ReceiptSettings settings) {
        mSettings = settings;
    }

    public void setPrinters(List<Printer> printers) {
        mPrinters = printers;
    }

    @Override
    protected boolean setSpecificSize(Window window) {
        // In print mode the width is 576 px, not scaled by screen density, and the height is fixed
        // at 200; otherwise the width is 600 dp, e.g. 1200 px at density 2.0, and the height fills
        // the parent.
        boolean isPrintMode = ReceiptSettings.RenderMode.isPrintMode(mSettings.getRenderMode());
        window.setLayout((int) ((isPrintMode ? 1.0f : ICDevice.getScreenDensity()) * (isPrintMode ? DIALOG_WIDTH_PRINT : DIALOG_WIDTH_DISPLAY)),
                isPrintMode ? DIALOG_HEIGHT_PRINT : DIALOG_HEIGHT_DISPLAY);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutRes(), container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MaterialGlyphButton closeButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_closebutton_style);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismissAllowingStateLoss does not throw if the click arrives after the host has
                // saved its state.
                dismissAllowingStateLoss();
            }
        });

        // The layout must contain please_wait_text_view. setLoadingMessage writes to this field,
        // so it cannot run before this point.
        mWaitTextView = (TextView) view.findViewById(R.id.please_wait_text_view);
        mWaitTextView.setText(getLoadingText());

        final PrintableFormFragment printableFragment = getPrintableFragment();
        printableFragment.setPrinters(mPrinters);
        printableFragment.setReceiptSettings(mSettings);
        printableFragment.getNavigationItem().setLeftButton(closeButton);

        // Runs after the form is configured and before isLoading is read below, so a subclass can
        // use mWaitTextView here and change the loading state.
        performAdditionalSetup(view);

        final NavigationFragment navigationFragment = new NavigationFragment();
        // The container comes from getLayoutRes, so an overriding layout must also provide
        // navigation_container.
        getChildFragmentManager().beginTransaction().replace(R.id.navigation_container, navigationFragment).commit();

        final boolean isPrintMode = isPrintMode();
        // Both values are read once here, and the delayed runnable applies them even if the
        // loading state changes during the delay.
        final boolean isLoadingViewVisible = isPrintMode || isLoading();

        Handler handler = new Handler();
        // commit() is asynchronous, so the delay lets the navigation fragment attach before the
        // form is pushed. The delay is 300 ms in print mode and 100 ms otherwise.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                navigationFragment.pushFragmentAnimated(printableFragment, false);
                mWaitTextView.setVisibility(isLoadingViewVisible ? View.VISIBLE : View.GONE);
            }
        }, isPrintMode ? 300 : 100);
    }

    /**
     * Hook for subclasses: true at view setup keeps the wait text visible after the form is
     * pushed.
     */
    protected boolean isLoading() {
        return false;
    }

    protected int getLayoutRes() {
        return R.layout.fragment_printable_container;
    }

    protected void performAdditionalSetup(View container) {

    }

    protected abstract PrintableFormFragment getPrintableFragment();

    protected boolean isPrintMode() {
        return ReceiptSettings.RenderMode.isPrintMode(mSettings.getRenderMode());
    }

    /**
     * Priority is print mode first (sending-to-printer text), then a message set through
     * setLoadingMessage, then the generic please-wait text.
     */
    protected int getLoadingTextRes() {
        return isPrintMode() ? R.string.sending_to_printer : mLoadingMessageResId != null ? mLoadingMessageResId : R.string.please_wait;
    }

    protected String getLoadingText() {
        return LocalizationManager.getString(getLoadingTextRes());
    }

    /**
     * Needs the view to exist, since it writes to mWaitTextView. The stored id is also used by
     * later getLoadingTextRes lookups.
     */
    protected void setLoadingMessage(int loadingMessageResId) {
        mLoadingMessageResId = loadingMessageResId;
        mWaitTextView.setText(loadingMessageResId);
        mWaitTextView.setVisibility(View.VISIBLE);
    }
}
