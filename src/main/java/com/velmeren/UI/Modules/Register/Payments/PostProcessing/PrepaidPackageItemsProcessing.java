/*
 * Post-payment step that hands the order's prepaid package items and discounts to a
 * PrepaidPackageProcessingFragment and waits for it to report every item processed. The
 * constructor builds the fragment, onInit fills it and registers this object as its listener, and
 * onStop blocks leaving while the fragment says it cannot be discarded.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments.PrepaidPackageProcessingFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.List;

public class PrepaidPackageItemsProcessing extends PostPaymentsProcessing implements PrepaidPackageProcessingFragment.EventListener {
    private List<DBOrderItem> mPrepaidPackageItems;
    private List<DBOrderDiscount> mDiscounts;

    public List<DBOrderItem> getPrepaidPackageItems() {
        return mPrepaidPackageItems;
    }

    public List<DBOrderDiscount> getDiscounts() {
        return mDiscounts;
    }

    public void setPrepaidPackageItems(List<DBOrderItem> prepaidPackageItems) {
        mPrepaidPackageItems = prepaidPackageItems;
    }

    public void setDiscounts(List<DBOrderDiscount> discounts) {
        mDiscounts = discounts;
    }

    public PrepaidPackageItemsProcessing(List<DBOrderItem> prepaidPackageItems, List<DBOrderDiscount> discounts) {
        setPrepaidPackageItems(prepaidPackageItems);
        setDiscounts(discounts);

        setTitle(LocalizationManager.getString(R.string.prepaid_package_operation_processing));
        // Created here so getFragment is non-null by the time onInit runs; setFragment also shows
        // its navigation bar.
        setFragment(new PrepaidPackageProcessingFragment());
    }

    @Override
    public void onInit() {
        PrepaidPackageProcessingFragment fragment = (PrepaidPackageProcessingFragment) getFragment();
        if (fragment == null) {
            return;
        }

        fragment.setItems(getPrepaidPackageItems());
        fragment.setDiscounts(getDiscounts());
        // The order is read at onInit time, so setOrder must come before onInit or the fragment
        // receives null.
        fragment.setOrder(getOrder());
        fragment.setListener(this);
    }

    @Override
    public void onStop() throws Exception {
        // super runs first, so the key input handler is detached even when the stop is then
        // refused.
        super.onStop();

        PrepaidPackageProcessingFragment fragment = (PrepaidPackageProcessingFragment) getFragment();
        if (fragment == null) {
            return;
        }

        if (!fragment.isAbleToDiscard()) {
            // The back button shows this message as a toast and stays on this screen.
            throw new Exception(LocalizationManager.getString(R.string.prepaid_package_processing_stop));
        }
    }

    @Override
    public void onAllPrepaidPackageItemsProcessed() {
        // Completion from the fragment is passed on to the base callback.
        onSuccess();
    }
}
