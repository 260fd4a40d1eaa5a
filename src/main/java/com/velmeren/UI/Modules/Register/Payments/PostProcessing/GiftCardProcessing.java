/*
 * Runs gift card activation for order items as a post-payment step, with the work done by a
 * GiftCardProcessingFragment. onInit hands the fragment the card items and the order and registers
 * this object as its listener. When the fragment reports that all cards are processed, the step
 * reports success. onStop refuses to let the step be left while activation is running or the
 * fragment cannot be discarded.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments.GiftCardProcessingFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.List;

public class GiftCardProcessing extends PostPaymentsProcessing implements GiftCardProcessingFragment.EventListener {

    private List<DBOrderItem> mGiftCardList;

    public List<DBOrderItem> getGiftCardList() {
        return mGiftCardList;
    }

    public void setGiftCardList(List<DBOrderItem> giftCardList) {
        mGiftCardList = giftCardList;
    }

    public GiftCardProcessing(List<DBOrderItem> giftCardList) {
        super();
        setGiftCardList(giftCardList);
        setTitle(LocalizationManager.getString(R.string.giftcard_operation_activation));
        setFragment(new GiftCardProcessingFragment());
    }

    @Override
    public void onInit() {
        GiftCardProcessingFragment fragment = (GiftCardProcessingFragment)getFragment();
        if (fragment == null) {
            return;
        }

        fragment.setItems(getGiftCardList());
        fragment.setOrder(getOrder());
        fragment.setListener(this);
    }

    @Override
    public void onStop() throws Exception {
        super.onStop();
        GiftCardProcessingFragment fragment = (GiftCardProcessingFragment)getFragment();
        if (fragment == null) {
            return;
        }

        // Stopping mid-activation throws, with a terminal-specific message when the company's gift
        // card provider is terminal based.
        if (fragment.isActivationInProgress()) {
            DBCompany company = DBCompany.currentCompany();
            if (company != null && company.getGiftCardProvider().isTerminalBased()) {
                throw new Exception(LocalizationManager.getString(R.string.giftcard_activation_unable_to_cancel_terminal));
            }
            throw new Exception(LocalizationManager.getString(R.string.giftcard_activation_unable_to_cancel));
        }
        // This case throws an Error rather than an Exception, so a caller catching only Exception
        // from onStop will not catch it.
        if (!fragment.isAbleToDiscard()) {
            throw new Error(LocalizationManager.getString(R.string.giftcard_activation_must_complete_or_cancel));
        }
    }

    @Override
    public void onAllGiftCardsProcessed() {
        onSuccess();
    }
}
