/*
 * Shows the self-ordering finish page: the inherited receipt screen with the self-ordering layout
 * and sub-page controls, and a title that adds the order reference when one is set.
 */
package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.velmeren.R;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.FinishFragment;
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingSubPage;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class SelfOrderingFinalizeFragment extends FinishFragment {

    private SelfOrderingSubPage mSubPage = new SelfOrderingSubPage();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Sub-page controls are bound after the parent's view setup.
        mSubPage.init(view);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_so_order_finalize;
    }

    @Override
    protected void invalidatePageTitle() {
        // The title can be refreshed before the view exists, so it returns early in that case.
        if (mPageTitle == null) {
            return;
        }

        String thankYouText = LocalizationManager.getString(R.string.selfcheckout_thankyou_title);

        String fullText;
        // With reference 12 the title reads the thank-you text, a blank line, the reference label,
        // then 12; an empty or missing reference shows only the thank-you text.
        if (mOrder != null && !TextUtils.isEmpty(mOrder.getOrderReference())) {
            fullText = String.format("%s\n\n%s %s", thankYouText, LocalizationManager.getString(R.string.self_ordering_your_order_reference), mOrder.getOrderReference());
        } else {
            fullText = thankYouText;
        }

        mPageTitle.setText(fullText);
    }
}
