/*
 * Shows a HouseAccountFragment inside a NavigationFragment as a popup. It adds a back button that
 * dismisses and an apply button that calls the form's apply(). setFormMode chooses the title and
 * apply-button visibility for a mode and passes the mode to the form; before the view exists it
 * only records the mode, and onCreateView applies it later. The form reports back through two
 * interfaces. A payment-method choice is stored and triggers apply again. A created item is
 * forwarded to EventListener. A completed request either turns a validated account into an update
 * form or forwards the stored payment method and dismisses. mPaymentMethod and mGiftCardItem carry
 * state between these callbacks.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class HouseAccountPopupFragment  extends PopupFragment
    implements HouseAccountFragment.EventListener, HouseAccountFragment.PaymentMethodSelectedListener {
    /**
     * giftCardItem in onHouseAccountItemInsertRequested is null when the card is loaded with cash.
     */
    public interface EventListener {
        void onHouseAccountItemInsertRequested(DBCustomer customer, DBOrderItem giftCardItem);
        void onHouseAccountPaymentMethodSelected(PaymentMethod paymentMethod, DBOrderItem giftCardItem);
        void onHouseAccountRequestCompleted(DBCustomer customer, DBGiftCard giftCard);
    }

    private EventListener mListener;
    private NavigationFragment mNavigationFragment;
    /**
     * Created once with the popup, so the mode, listeners and navigation buttons set on it all
     * target this same instance.
     */
    private HouseAccountFragment mHouseAccountFragment = new HouseAccountFragment();

    /**
     * Holds the requested mode until the view exists; the default is CreateAccount.
     */
    private HouseAccountFragment.FormMode mFormMode = HouseAccountFragment.FormMode.CreateAccount;

    private FontRobotoMediumGlyphButton mApplyButton;

    /**
     * Set by onPaymentMethodSelected, cleared by setFormMode once the view exists, and read by
     * both form callbacks.
     */
    private PaymentMethod mPaymentMethod;
    /**
     * Assigned only on the cash path of houseAccountItemCreated; houseAccountRequestCompleted
     * later forwards it with the payment method.
     */
    private DBOrderItem mGiftCardItem;

    @Override
    protected int getActiveFragmentUiVisibility() {
        return ICDevice.fullScreenUiFlags();
    }

    @Override
    protected int getCheckUiVisibilityFlag() {
        return ICDevice.fullScreenUiCheckFlags();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_selfcheckout_house_account_operation, container, false);

        mNavigationFragment = new NavigationFragment();

        // Back dismisses the popup without applying the form.
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        cancelButton.setText(R.string.app_general_back);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mApplyButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        mApplyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyButtonPressed();
            }
        });

        mHouseAccountFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mHouseAccountFragment.getNavigationItem().setLeftButton(cancelButton);
        mHouseAccountFragment.getNavigationItem().setRightButton(mApplyButton);

        // Registered before the form is pushed, so every callback from the form reaches this
        // popup.
        mHouseAccountFragment.setListener(this);
        mHouseAccountFragment.setPaymentMethodSelectedListener(this);
        mNavigationFragment.pushFragmentAnimated(mHouseAccountFragment, false);

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.navigation_container, mNavigationFragment)
                .commit();

        // Applies a mode recorded before the view existed; mApplyButton is now non-null, so the
        // full branch runs.
        setFormMode(mFormMode);

        return  fragmentView;
    }

    private void applyButtonPressed() {
        mHouseAccountFragment.apply();
    }

    /**
     * A null mApplyButton means onCreateView has not run yet, so only mFormMode is stored.
     * Otherwise the mode sets the title, hides the apply button only for LoadMoney, and is passed
     * to the form. For example, ResetPin and SetPin share the reset-pin title, and ValidateAccount
     * and GetAccount share the validate title.
     */
    public void setFormMode(HouseAccountFragment.FormMode formMode) {
        if (mApplyButton != null) {
            // Clears the earlier payment choice, so a method picked under a previous mode is not
            // forwarded after a switch such as ValidateAccount to UpdateAccount.
            mPaymentMethod = null;
            int applyButtonVisibility;
            String title = "";
            switch (formMode) {
                case CreateAccount:
                    title = LocalizationManager.getString(R.string.self_checkout_house_account_create_title);
                    applyButtonVisibility = View.VISIBLE;
                    break;
                case LoadMoney:
                    title = LocalizationManager.getString(R.string.self_checkout_house_account_load_money_title);
                    applyButtonVisibility = View.GONE;
                    break;
                case CheckBalance:
                    title = LocalizationManager.getString(R.string.self_checkout_house_account_check_balance_title);
                    applyButtonVisibility = View.VISIBLE;
                    break;
                case UpdateAccount:
                    title = LocalizationManager.getString(R.string.self_checkout_house_account_update__title);
                    applyButtonVisibility = View.VISIBLE;
                    break;
                case UpdatePin:
                    title = LocalizationManager.getString(R.string.self_checkout_house_account_update_pin_title);
                    applyButtonVisibility = View.VISIBLE;
                    break;
                case ResetPin:
                case SetPin:
                    title = LocalizationManager.getString(R.string.self_checkout_house_account_reset_pin_title);
                    applyButtonVisibility = View.VISIBLE;
                    break;
                case ValidateAccount:
                case GetAccount:
                    title = LocalizationManager.getString(R.string.self_checkout_house_account_validate_title);
                    applyButtonVisibility = View.VISIBLE;
                    break;
                // A mode not listed above keeps an empty title and shows the apply button.
                default:
                    applyButtonVisibility = View.VISIBLE;
                    break;
            }
            mApplyButton.setVisibility(applyButtonVisibility);
            mHouseAccountFragment.getNavigationItem().setTitle(title);
            mHouseAccountFragment.setFormMode(formMode);
        }

        // Recorded in both branches, so a later onCreateView reapplies the latest mode.
        mFormMode = formMode;
    }

    public void setListener(EventListener listener) {
        try {
            mListener = listener;
        } catch (ClassCastException e){
            throw new ClassCastException(listener.toString() + " must implement EventListener");
        }
    }

    @Override
    public void houseAccountItemCreated(DBCustomer houseAccount, DBOrderItem giftCardItem) {
        // On the cash path, the stored item is forwarded later with the payment method when
        // houseAccountRequestCompleted runs. On any other path the item goes to the listener
        // immediately and mGiftCardItem is left unchanged.
        if (mPaymentMethod != null && mPaymentMethod.type == PaymentMethod.Type.Cash) {
            //user selected Cash to load the card, so we do not add the card to the current order
            //but also do not dismiss the pop-up
            mGiftCardItem = giftCardItem;
            if (mListener != null) {
                mListener.onHouseAccountItemInsertRequested(houseAccount, null);
            }
        } else {
            if (mListener != null) {
                mListener.onHouseAccountItemInsertRequested(houseAccount, giftCardItem);
            }
        }
    }

    @Override
    public void houseAccountRequestCompleted(DBCustomer houseAccount, DBGiftCard giftCard) {
        // After validation the popup stays open: the form is reset, loaded with the account, and
        // switched to UpdateAccount. Because setFormMode clears mPaymentMethod, no method carries
        // over.
        if (mHouseAccountFragment.getFormMode() == HouseAccountFragment.FormMode.ValidateAccount) {
            mHouseAccountFragment.reset();
            mHouseAccountFragment.setExistingAccount(houseAccount);
            setFormMode(HouseAccountFragment.FormMode.UpdateAccount);
        } else {
            // Forwards the stored method together with mGiftCardItem, which stays null unless the
            // cash path stored an item.
            if (mPaymentMethod != null && mListener != null) {
                mListener.onHouseAccountPaymentMethodSelected(mPaymentMethod, mGiftCardItem);
            }

            // GetAccount additionally reports the account and gift card. Every branch other than
            // validation then dismisses the popup.
            if (mHouseAccountFragment.getFormMode() == HouseAccountFragment.FormMode.GetAccount) {
                mListener.onHouseAccountRequestCompleted(houseAccount, giftCard);
            }
            dismiss();
        }
    }

    @Override
    public void onPaymentMethodSelected(PaymentMethod paymentMethod) {
        // The choice is stored before apply() runs, so the callbacks triggered by that apply see
        // it.
        mPaymentMethod = paymentMethod;
        mHouseAccountFragment.apply();
    }
}
