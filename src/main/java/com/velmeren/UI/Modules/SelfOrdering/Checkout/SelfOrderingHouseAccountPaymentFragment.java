/*
 * Reuses the self-checkout gift card payment page but supplies a house account sub-fragment built
 * with the self-ordering house account layout.
 */
package com.velmeren.UI.Modules.SelfOrdering.Checkout;

import com.velmeren.R;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.HouseAccountFragment;
import com.velmeren.UI.Modules.SelfCheckout.Subpages.PaymentPages.GiftCardPaymentFragment;

public class SelfOrderingHouseAccountPaymentFragment extends GiftCardPaymentFragment {
    @Override
    protected HouseAccountFragment createHouseAccountFragment() {
        HouseAccountFragment fragment = new HouseAccountFragment();
        fragment.setLayoutResId(R.layout.fragment_so_house_account);
        return fragment;
    }
}
