/*
 * Hosts a TipsView, pushes the stored TipsInfo into it and relays its tip and back events to this
 * fragment's listener. setTipsInfo may be called before the view exists: invalidateView then does
 * nothing, and onCreateView applies the stored info once the view is found.
 */
package com.velmeren.UI.Shared.Tips;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.TipsInfo;
import com.velmeren.UI.Shared.Components.Tips.TipsView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class TipsFragment extends ICFragment implements TipsView.EventListener {
    private TipsView mTipsView;
    private TipsInfo mTipsInfo;

    public void setTipsInfo(TipsInfo tipsInfo) {
        mTipsInfo = tipsInfo;

        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_display_tips, container, false);

        mTipsView = view.findViewById(R.id.tipsView);
        mTipsView.setListener(this);
        // Hands the view the fragment manager this fragment belongs to, for the view's own use.
        mTipsView.setFragmentManager(getFragmentManager());

        invalidateView();

        return view;
    }

    private void invalidateView() {
        // Before onCreateView there is no view; the value stays in mTipsInfo and is applied when
        // the view is created.
        if (mTipsView == null) {
            return;
        }

        mTipsView.setTipsInfo(mTipsInfo);
    }

    @Override
    public void onTipAmountSelected(double tipAmount) {
        // Events are dropped silently when no listener is set.
        if (getListener() != null) {
            getListener().onTipAmountSelected(tipAmount);
        }
    }

    @Override
    public void onBackButtonClick() {
        if (getListener() != null) {
            getListener().onBackButtonClick();
        }
    }

    @Override
    public EventListener getListener() {
        // The cast throws a ClassCastException if the listener set on the base class does not
        // implement TipsFragment.EventListener.
        return (TipsFragment.EventListener) super.getListener();
    }

    public interface EventListener extends ICFragment.EventListener {
        void onTipAmountSelected(double tipAmount);
        void onBackButtonClick();
    }
}
