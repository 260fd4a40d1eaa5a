/*
 * Lets a cashier cash out a gift card whose remaining balance is small, reusing the balance-check
 * screen it extends. When a balance arrives, the fragment either hands the card code and amount to
 * its registered listener or shows a warning. The action button label follows the processing
 * state.
 */
package com.velmeren.UI.Modules.Register.Subpages.GiftCard;

import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class GiftCardCashOutFragment extends GiftCardBalanceFragment {

    private CashOutGiftCardListener mCashOutGiftCardListener;

    public interface CashOutGiftCardListener {
        void onGiftCardCashOut(String pureCode, double balance);
    }

    public CashOutGiftCardListener getCashOutGiftCardListener() {
        return mCashOutGiftCardListener;
    }

    public void setCashOutGiftCardListener(CashOutGiftCardListener cashOutGiftCardListener) {
        this.mCashOutGiftCardListener = cashOutGiftCardListener;
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        // While the inherited state is Wait the button shows a processing label; in every other
        // state it offers cash out.
        mActionButton.setText(getState() == BaseProcessingPaymentFragment.State.Wait ?
                LocalizationManager.getString(R.string.processing_ellipsis) :
                LocalizationManager.getString(R.string.gift_card_cash_out));
    }

    @Override
    public void setGiftCardRemainingAmount(double remainingAmount) {
        // Replaces the inherited balance handling: the amount is stored on the inherited field and
        // no super call runs.
        mGiftCardRemainingAmount = remainingAmount;
        // Cash out is offered only for balances above zero and at most 5.0. For example, 3.20
        // reaches the listener, while 0 or 7.50 shows the warning with the amount inserted into
        // the localized format. With no listener set, an eligible balance does nothing.
        if (mGiftCardRemainingAmount > 0 && mGiftCardRemainingAmount <= 5.0) {
            if (getCashOutGiftCardListener() != null) {
                getCashOutGiftCardListener().onGiftCardCashOut(getPureCode(), remainingAmount);
            }
        } else {
            ICAlertDialog.warning(String.format(LocalizationManager.getString(R.string.cash_out_not_available), remainingAmount));
        }
    }
}
