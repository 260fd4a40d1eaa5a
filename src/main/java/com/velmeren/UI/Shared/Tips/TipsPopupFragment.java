/*
 * A full-width popup wrapping a TipsFragment. show() builds the popup, stores the tips info and
 * listener, and shows it. onCreateView places the inner fragment in the base popup's container and
 * registers this popup as its listener. A tip choice or a back press is forwarded to the outer
 * listener and then closes the popup.
 */
package com.velmeren.UI.Shared.Tips;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.TipsInfo;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class TipsPopupFragment extends PopupFragment implements TipsFragment.EventListener {
    public interface EventListener {
        void onTipAmountSelected(double tipAmount);
        void onTipsBackButtonClick();
    }

    private EventListener mListener;
    /**
     * Created together with the popup, so setTipsInfo before showing stores data in the inner
     * fragment, which applies it once its view exists.
     */
    private final TipsFragment mTipsFragment = new TipsFragment();

    public static void show(FragmentManager fragmentManager, TipsInfo tipsInfo, EventListener listener) {
        TipsPopupFragment popupFragment = new TipsPopupFragment();
        popupFragment.setTipsInfo(tipsInfo);
        popupFragment.setListener(listener);
        // The localized tips string is used as the fragment transaction tag.
        popupFragment.show(fragmentManager, LocalizationManager.getString(R.string.tips));
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 1.0f;
    }

    public void setTipsInfo(TipsInfo tipsInfo) {
        mTipsFragment.setTipsInfo(tipsInfo);
    }

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        getChildFragmentManager().beginTransaction().replace(R.id.container, mTipsFragment).commit();
        // commit is asynchronous, so the listener is in place before the inner fragment's view and
        // its event wiring are created.
        mTipsFragment.setListener(this);

        return view;
    }

    // region TipsFragment.EventListener
    @Override
    public void onTipAmountSelected(double tipAmount) {
        if (getListener() != null) {
            getListener().onTipAmountSelected(tipAmount);
        }

        // Dismisses whether or not a listener is set.
        dismiss();
    }

    @Override
    public void onBackButtonClick() {
        if (getListener() != null) {
            // The inner back event is renamed to onTipsBackButtonClick on this popup's own
            // listener interface.
            getListener().onTipsBackButtonClick();
        }

        dismiss();
    }
    // endregion
}
