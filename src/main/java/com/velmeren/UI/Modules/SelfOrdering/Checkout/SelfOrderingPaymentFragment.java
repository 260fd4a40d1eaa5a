/*
 * Self-ordering version of the shared payment container: it supplies the self-ordering layout and
 * adds the sub-page controls, bound after the parent's view setup and given the same listener.
 */
package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import android.os.Bundle;
import android.view.View;

import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.PaymentMethodPageFragment;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages.BasePaymentFragment;
import com.velmeren.UI.Modules.SelfOrdering.SelfOrderingSubPage;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class SelfOrderingPaymentFragment extends BasePaymentFragment<PaymentMethodPageFragment> {
    private final SelfOrderingSubPage mSubPage = new SelfOrderingSubPage();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mSubPage.init(view);
    }

    @Override
    public void setListener(ICFragment.EventListener listener) {
        super.setListener(listener);
        // The listener must implement SelfOrderingSubPage.EventListener too; the nested interface
        // below combines both requirements.
        mSubPage.setListener((SelfOrderingSubPage.EventListener) listener);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_so_payment;
    }

    public interface EventListener extends BasePaymentFragment.EventListener, SelfOrderingSubPage.EventListener {}
}
