/*
 * Wraps WaiverFragment in a popup and reduces its three button callbacks to two outcomes for the
 * caller. show builds the popup, passes the WaiverInfo to the inner fragment and displays it.
 * onCreateView places the inner fragment in the popup's container and makes the popup its
 * listener. Agree and decline are forwarded to the caller's listener before the popup dismisses
 * itself. Cancel only dismisses, so the caller is not told.
 */
package com.velmeren.UI.Shared.Waivers;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class WaiverPopupFragment extends PopupFragment implements WaiverFragment.EventListener {
    /**
     * Created together with the popup, so setWaiverInfo can reach it before its view exists.
     */
    private final WaiverFragment mWaiverFragment = new WaiverFragment();

    public void setWaiverInfo(WaiverInfo waiverInfo) {
        mWaiverFragment.setWaiverInfo(waiverInfo);
    }

    public static void show(FragmentManager fragmentManager, WaiverInfo waiverInfo, EventListener listener) {
        WaiverPopupFragment fragment = new WaiverPopupFragment();
        fragment.setWaiverInfo(waiverInfo);
        fragment.setListener(listener);

        // A localized string is used as the fragment tag.
        fragment.show(fragmentManager, LocalizationManager.getString(R.string.booking_action_waiver));
    }

    public EventListener getListener() {
        return mListener;
    }
    private EventListener mListener;
    public void setListener(EventListener val) { mListener = val; }

    public interface EventListener {
        void onSignedWaiver(WaiverInfo waiverInfo);
        void onDeclineWaiver(WaiverInfo waiverInfo);
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 1.0f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // Replace removes any fragment already in the container, so only one waiver fragment sits
        // there.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.container, mWaiverFragment)
                .commit();

        // The commit runs asynchronously, so the listener is already set before the child's
        // buttons exist.
        mWaiverFragment.setListener(this);

        return view;
    }

    @Override
    public void onAgreeButtonClick(WaiverInfo waiverInfo) {
        if (getListener() != null) {
            getListener().onSignedWaiver(waiverInfo);
        }

        // The popup is dismissed even when no listener is set.
        dismiss();
    }

    @Override
    public void onCancelButtonClick() {
        dismiss();
    }

    @Override
    public void onDeclineButtonClick(WaiverInfo waiverInfo) {
        if (getListener() != null) {
            getListener().onDeclineWaiver(waiverInfo);
        }

        dismiss();
    }
}
