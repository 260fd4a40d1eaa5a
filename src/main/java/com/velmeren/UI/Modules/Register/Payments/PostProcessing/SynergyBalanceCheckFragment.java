/*
 * Variant of the Synergy payment page used to look up a customer's loyalty balance rather than to
 * pay. It never starts on its own, hides the payment title and total and redeems nothing; once the
 * lookup reaches ReadyToPay the action button shows the attach-to-order title, and processBonuses
 * pushes the captured loyalty info to the customer display and clicks the left button.
 */
package com.velmeren.UI.Modules.Register.Payments.PostProcessing;

import android.view.View;
import android.widget.Button;

import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.Register.Payments.Subpages.SynergyPaymentFragment;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class SynergyBalanceCheckFragment extends SynergyPaymentFragment {

    /**
     * Set through updateCustomerInfo; stays null until a lookup delivers info, and then
     * processBonuses skips the display update.
     */
    private CustomerInfo.LoyaltyInfo loyaltyInfo;

    public SynergyBalanceCheckFragment() {
        setShouldBeginProcessingAutomatically(false);
        setState(State.Default);
    }

    @Override
    protected String getActionButtonTitle() {
        return LocalizationManager.getString(getState() == State.ReadyToPay ? R.string.attach_to_order : R.string.check_rewards);
    }

    @Override
    protected void updateControlsVisibility() {
        if (mPaymentTitleTextView != null) {
            mPaymentTitleTextView.setVisibility(View.GONE);
        }

        if (mPaymentTotalTextView != null) {
            mPaymentTotalTextView.setVisibility(View.GONE);
        }
    }

    @Override
    public void setState(State state) {
        // An Error is shown as Default, the starting state.
        if (state == State.Error) {
            state = State.Default;
        }

        Button leftButton = getNavigationItem().getLeftButton();
        if (leftButton != null) {
            // The left button is disabled while waiting, so the screen can't be left mid-request.
            leftButton.setEnabled(state != State.Wait);
        }

        super.setState(state);
    }

    @Override
    public void processBonuses() throws Exception {
        if (loyaltyInfo != null) {
            CustomerDisplayServer
                    .getInstance()
                    .onCustomerInfoReceived(null, getCustomerInfo(loyaltyInfo));
        }

        Button leftButton = getNavigationItem().getLeftButton();
        if (leftButton != null) {
            leftButton.performClick();
        }
    }

    @Override
    protected void updateCustomerInfo(CustomerInfo.LoyaltyInfo loyaltyInfo) {
        this.loyaltyInfo = loyaltyInfo;
    }

    @Override
    public double getAmountToRedeem() {
        // Zero means this check spends no balance.
        return 0 ;
    }
}
