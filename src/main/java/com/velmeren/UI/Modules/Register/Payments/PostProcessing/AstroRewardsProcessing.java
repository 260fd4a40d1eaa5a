/*
 * Sends redemptions and cancellations of Astro rewards for an order as a post-payment step. The
 * constructor builds the request from the given reward items and shows a status fragment. onInit
 * immediately runs execute, which posts the request through RedeemAstroRewardsTask. On failure it
 * shows the error and goes back; otherwise it reports success.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBStateProvince;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.Syncronization.Specific.Astro.RedeemAstroRewardsTask;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments.SimpleStatusPostProcessingFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.List;

public class AstroRewardsProcessing extends PostPaymentsProcessing {

    private RedeemAstroRewardsTask.AstroRewardsRequest mRedemptions;

    public RedeemAstroRewardsTask.AstroRewardsRequest getRedemptions() {
        return mRedemptions;
    }

    public void setRedemptions(RedeemAstroRewardsTask.AstroRewardsRequest redemptions) {
        mRedemptions = redemptions;
    }

    public AstroRewardsProcessing(DBOrder order, List<DBOrderItem> redeemedAstroRewards) {
        setRedemptions(buildRedemptions(order, redeemedAstroRewards));

        String title = LocalizationManager.getString(R.string.redeeming_astro_rewards);
        setTitle(title);

        SimpleStatusPostProcessingFragment statusFragment = new SimpleStatusPostProcessingFragment();
        statusFragment.setStatusText(title);
        setFragment(statusFragment);
    }

    private RedeemAstroRewardsTask.AstroRewardsRequest buildRedemptions(DBOrder order,
                                                                        List<DBOrderItem> redeemedAstroRewards) {
        RedeemAstroRewardsTask.AstroRewardsRequest result = new RedeemAstroRewardsTask.AstroRewardsRequest();
        // customerId is taken from the order itself, so it is set even when the customer record
        // cannot be loaded. Address fields are filled only when the record can be loaded, and a
        // missing state is sent as an empty string.
        result.customerId = order.customerId;

        DBCustomer customer = order.getCustomer();
        if (customer != null) {
            DBStateProvince customerState = customer.getState();
            result.email = customer.email;
            result.address = customer.address;
            result.city = customer.city;
            result.state = customerState == null ? "" : customerState.abbreviation;
            result.zip = customer.zipPostal;
        }

        // Only process the redeemed Rewards
        for (DBOrderItem item : redeemedAstroRewards) {
            // Each entry carries the reward id, the Astro item id and the item's mobileId, so the
            // server's response can be tied back to the order item.
            RedeemAstroRewardsTask.AstroRewardItem astroReward = new RedeemAstroRewardsTask.AstroRewardItem();
            astroReward.rewardId   = item.getAstroRewardId();
            astroReward.astroItemId = item.getAstroItemId();
            astroReward.itemMobileId = item.mobileId;
            // Refund items go to cancellations and all others to redemptions, so one request can
            // both redeem and cancel rewards.
            if (item.isRefund()) {
                result.cancellations.add(astroReward);
            } else {
                result.redemptions.add(astroReward);
            }
        }

        return result;
    }

    @Override
    public void onInit() {
        execute();
    }

    @Override
    public void execute() {
        new RedeemAstroRewardsTask(getRedemptions(), new TaskCompletionListener() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String errorMessage) {
                // A failed request shows its message and calls goBack rather than onSuccess, so
                // the step is not marked complete.
                if (!success) {
                    ICAlertDialog.error(errorMessage);
                    goBack();
                } else {
                    onSuccess();
                }
            }
        }).execute();
    }
}
