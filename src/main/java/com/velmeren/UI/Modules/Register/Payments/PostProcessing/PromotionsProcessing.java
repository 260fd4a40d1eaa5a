/*
 * Post-payment step that reports the given promotion IDs as used through UsePromotionTask, showing
 * a status fragment with the same text as its title meanwhile. onInit starts the task at once;
 * failure shows an error and goes back, success reports through the base callback.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import com.velmeren.R;
import com.velmeren.Syncronization.Listeners.TaskCompletionListener;
import com.velmeren.Syncronization.Specific.Promotions.UsePromotionTask;
import com.velmeren.UI.Modules.Register.Payments.PostProcessing.Fragments.SimpleStatusPostProcessingFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Webservice.ICJsonTask;

import java.util.List;

public class PromotionsProcessing extends PostPaymentsProcessing {
    /**
     * Passed to the task as given; null or empty lists are not checked here.
     */
    private final List<Integer> mPromotionIds;

    public PromotionsProcessing(List<Integer> promotionIds) {
        mPromotionIds = promotionIds;

        String title = LocalizationManager.getString(R.string.promotions_processing);
        setTitle(title);

        SimpleStatusPostProcessingFragment fragment = new SimpleStatusPostProcessingFragment();
        fragment.setStatusText(title);

        setFragment(fragment);
    }

    @Override
    public void onInit() {
        execute();
    }

    @Override
    public void execute() {
        new UsePromotionTask(mPromotionIds, new TaskCompletionListener() {
            @Override
            public void onCompleted(ICJsonTask task, boolean success, String message) {
                if (!success) {
                    ICAlertDialog.error(message);
                    // goBack clicks the back button, so this leaves the screen only once
                    // getLeftButton has run and onStop does not throw.
                    goBack();
                    return;
                }

                onSuccess();
            }
        }).execute();
    }
}
