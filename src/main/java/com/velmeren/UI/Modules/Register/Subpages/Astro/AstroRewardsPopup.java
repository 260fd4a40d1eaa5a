/*
 * Shows a customer's Astro rewards and, when one is applied, checks it against the customer and
 * opens the item selection popup for it. show sets the order, customer and rewards before display.
 * onCreateView gives the rewards to the list fragment and registers this popup as its listener
 * before the base builds the shell. Selection happens through each row's apply button, so the
 * shared right button is hidden.
 */
package com.velmeren.UI.Modules.Register.Subpages.Astro;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.Astro.GetAstroRewardsTask;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

public class AstroRewardsPopup extends AstroPopupBase implements AstroRewardsFragment.EventListener {
    private final AstroRewardsFragment mAstroRewardsFragment = new AstroRewardsFragment();
    private List<GetAstroRewardsTask.AstroReward> mAstroRewards;
    private DBCustomer mCustomer;
    private DBOrder mOrder;

    public void setRewards(List<GetAstroRewardsTask.AstroReward> rewards) {
        this.mAstroRewards = rewards;
    }

    private void setOrder(DBOrder order) {
        this.mOrder = order;
    }

    private void setCustomer(DBCustomer customer) {
        this.mCustomer = customer;
    }

    public static void show(FragmentManager fragmentManager, DBOrder order,
                             DBCustomer customer, List<GetAstroRewardsTask.AstroReward> rewards) {
        AstroRewardsPopup popup = new AstroRewardsPopup();
        popup.setOrder(order);
        popup.setCustomer(customer);
        popup.setRewards(rewards);
        popup.show(fragmentManager, LocalizationManager.getString(R.string.astro_rewards));
    }

    @Override
    protected ICFragment getFragment() {
        return mAstroRewardsFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must run before super.onCreateView so the fragment has its data and listener when it is
        // pushed.
        mAstroRewardsFragment.setPrograms(mAstroRewards);
        mAstroRewardsFragment.setListener(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    protected Button getRightButton() {
        Button button = super.getRightButton();
        // Hidden rather than removed; the base still places it on the navigation item.
        button.setVisibility(View.INVISIBLE);
        return button;
    }

    @Override
    public void onAstroRewardSelected(GetAstroRewardsTask.AstroReward reward) {
        // Example: with a null customer, or when validateCustomer returns false, the popup just
        // closes. Otherwise it opens the item popup with the same order through the same fragment
        // manager, then closes itself.
        if (reward == null || mCustomer == null || !reward.validateCustomer(mCustomer)) {
            dismiss();
        } else {
            AstroRewardItemsPopup.show(getFragmentManager(), mOrder, reward);
            dismiss();
        }
    }

    @Override
    protected int getTitleRes() {
        return R.string.astro_rewards;
    }
}
