/*
 * Post-payment step that posts an order's reward points and redeemed SumUp rewards as a
 * transaction through AddSumupTransactionTask. The constructor captures everything the request
 * needs from the order up front: its mobile id, estimated points, the redemption IDs of the
 * selected discounts and a customer reference. onInit sends the request; on success a returned
 * transaction id is stored as an external mapping of the order and the base callback is told, on
 * failure an error shows and the step goes back.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import android.text.TextUtils;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBExternalMapping;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.ThreadsHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskWithResultCompletionListener;
import com.velmeren.Syncronization.Specific.Sumup.AddSumupTransactionTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments.SimpleStatusPostProcessingFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.ArrayList;
import java.util.List;

public class SumupRewardsProcessing extends PostPaymentsProcessing {
    private final Long mOrderMobileId;
    private final Integer mPoints;
    private final List<String> mRewardIds;
    /**
     * At most one of mCustomerId and mCellphone is set: the ID when the order's customer is a
     * valid synced customer, otherwise the cellphone from the order's customer info if it is
     * non-empty; both can stay null.
     */
    private Integer mCustomerId;
    private String mCellphone;

    public SumupRewardsProcessing(DBOrder order, List<DBDiscount> selectedDiscounts) {
        mOrderMobileId = order.mobileId;
        mPoints = (int)order.getEstimatedRewardPoints();
        // Reads the order's customer info on its own, independent of the customer lookup below.
        mRewardIds = extractRedeemedRewardIds(order, selectedDiscounts);

        DBCustomer customer = order.getCustomer();
        if (customer != null && DBCustomer.isValidSyncedCustomer(customer)) {
            mCustomerId = customer.id;
        } else {
            DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
            if (customerInfo != null && !TextUtils.isEmpty(customerInfo.cellPhone)) {
                mCellphone = customerInfo.cellPhone;
            }
        }

        String title = LocalizationManager.getString(R.string.redeeming_sumup_rewards);
        setTitle(title);

        SimpleStatusPostProcessingFragment fragment = new SimpleStatusPostProcessingFragment();
        fragment.setStatusText(title);

        setFragment(fragment);
    }

    /**
     * Extract rewards IDs from list of SumUp selected discounts
     *
     * @param order The current order.
     * @param selectedDiscounts List of selected discounts.
     * @return List of reward IDs
     */
    private List<String> extractRedeemedRewardIds(DBOrder order, List<DBDiscount> selectedDiscounts) {
        List<String> result = new ArrayList<>();

        DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
        if (customerInfo == null) {
            return result;
        }

        List<CustomerInfo.RewardInfo> rewards = customerInfo.getRewards();
        // With no customer info or no rewards an empty list is returned, so the request still goes
        // out with zero rewards.
        if (rewards.isEmpty()) {
            return result;
        }

        // For each selected discount with an external ID, the matching reward is looked up by that
        // ID and its redemption UID kept; e.g. discounts with external IDs A and B, where only A
        // matches a reward that has a redemption UID, yield a one-element list.
        for (DBDiscount discount : selectedDiscounts) {
            if (!TextUtils.isEmpty(discount.externalId)) {
                CustomerInfo.RewardInfo reward = CustomerInfo.getRewardByUId(rewards, discount.externalId);
                if (reward != null && !TextUtils.isEmpty(reward.redemptionUid)) {
                    result.add(reward.redemptionUid);
                }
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
        new AddSumupTransactionTask(mCustomerId, mCellphone, mOrderMobileId, mPoints, mRewardIds, new TaskWithResultCompletionListener<AddSumupTransactionTask.Response>() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String message, final AddSumupTransactionTask.Response result) {
                if (!success) {
                    ICAlertDialog.error(message);
                    goBack();
                    return;
                }

                // The mapping is written only when the response carries a non-empty id; onSuccess
                // is called either way.
                if (result != null && !TextUtils.isEmpty(result.id)) {
                    ThreadsHelper.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Maps the order to the SumUp transaction id
                            new DBExternalMapping(mOrderMobileId, result.id, DBExternalMapping.ENTITY_TYPE_ORDERS, DBExternalMapping.CONNECTION_TYPE_SUMUP).saveWithRelations();
                        }
                    });
                }

                onSuccess();
            }
        }).execute();
    }
}
