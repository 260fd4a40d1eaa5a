/*
 * Moves the ETN check-ins of the given order items to a requested state as a post-payment step.
 * onInit calls execute, which hands the items and target state to EZLinksSyncManager and reacts to
 * its callback. Each progress update bumps a counter shown in the status fragment. Success and
 * error both end the step through onSuccess; an error is shown to the user first, but it does not
 * stop the payment flow.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments.SimpleStatusPostProcessingFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.List;

public class EtnCheckInsFinalizeProcessing extends PostPaymentsProcessing {

    /**
     * Counts progress callbacks for the status text; e.g. the third callback shows the title
     * followed by ": 3".
     */
    private int mCounter = 0;
    private List<DBOrderItem> mItemsWithEtnCheckIns;
    private EZLinksSyncManager.EZTeeProCheckIn.State mEntCheckInStateToSet;

    public EtnCheckInsFinalizeProcessing(EZLinksSyncManager.EZTeeProCheckIn.State state,
                                         List<DBOrderItem> items) {
        super();

        mItemsWithEtnCheckIns = items;
        mEntCheckInStateToSet = state;

        String title = LocalizationManager.getString(R.string.etn_finalizing_checkin);
        setTitle(title);

        SimpleStatusPostProcessingFragment statusFragment = new SimpleStatusPostProcessingFragment();
        statusFragment.setStatusText(title);
        setFragment(statusFragment);
    }

    @Override
    public void onInit() {
        execute();
    }

    @Override
    public void execute() {
     // Without an order there is nothing to finalise, so the step completes as a success without
     // contacting EZLinks.
     if (getOrder() == null) {
            LogManager.log("No order, skipping");
            notifyCallbackWithSuccess();
            return;
        }

        EZLinksSyncManager.changeEztProCheckInStateForItems(mEntCheckInStateToSet, mItemsWithEtnCheckIns, new Callback() {
            @Override
            public void onSuccess(Object result) {
                notifyCallbackWithSuccess();
            }

            @Override
            public void onProgress(Object progressInfo) {
                String status = String.format("%s: %s",
                        LocalizationManager.getString(R.string.etn_finalizing_checkin),
                        ++mCounter);
                // The cast relies on the status fragment set in the constructor; a null fragment
                // simply skips the update.
                SimpleStatusPostProcessingFragment fragment =
                        (SimpleStatusPostProcessingFragment)getFragment();
                if (fragment != null) {
                    fragment.setStatusText(status);
                    fragment.invalidateView();
                }
            }

            @Override
            public void onError(Exception e) {
                ICAlertDialog.error(String.format("%s: %s",
                        LocalizationManager.getString(R.string.etn_finalizing_checkin_failed),
                        e != null ? e.getMessage() : "Unknown error"));
                // After the alert, an error still completes the step with onSuccess, so the step
                // reports success either way.
                notifyCallbackWithSuccess();
            }
        });
    }


    private void notifyCallbackWithSuccess() {
        onSuccess();
    }
}
