/*
 * Builds every house-account field once in onCreateView and afterwards only shows or hides them,
 * so one form serves every mode. Setters may be called before the view exists: they store their
 * value, and onCreateView replays mode, phone and account once the items are made. apply checks
 * the form, collects only visible, non-empty values into a HouseAccountInfo through formToModel,
 * and starts a HouseAccountTask. Its completion dismisses the progress dialog and reports an error
 * or the balance; for account creation or loading money it also hands the listener an order item
 * built by createHouseAccountItem.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.HouseAccountTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Forms.Form;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.PhoneInputFormItem;
import com.velmeren.UI.Shared.Forms.PinInputFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;
import com.velmeren.UI.Shared.Forms.Validation.EmailValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.UI.Shared.Forms.Validation.PhoneNumberValidator;
import com.velmeren.isskit.Helpers.CryptographyManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Form for one operation on a prepaid house account: the form mode decides which fields show and
 * which request apply() sends. Pins are sent encoded, as the account service stores them.
 */
public class HouseAccountFragment extends FormFragment implements HouseAccountTask.HouseAccountCompletionListener {

    public enum FormMode {
        CreateAccount,
        CreateAccountSilent,
        ValidateAccount,
        GetAccount,
        UpdateAccount,
        LoadMoney,
        CheckBalance,
        UpdatePin,
        ResetPin,
        SetPin,
        Redeem;

        /**
         * True for both create modes; invalidateItems uses it to show the name and email fields.
         */
        boolean isCreate() {
            return this == CreateAccount || this == CreateAccountSilent;
        }

        HouseAccountTask.AccountOperation getOperation() {
            switch (this) {
                case CreateAccount:
                case CreateAccountSilent:
                    return HouseAccountTask.AccountOperation.Create;
                case UpdateAccount:
                    return HouseAccountTask.AccountOperation.Update;
                case UpdatePin:
                    return HouseAccountTask.AccountOperation.UpdatePin;
                case ResetPin:
                    return HouseAccountTask.AccountOperation.ResetPin;
                case SetPin:
                    return HouseAccountTask.AccountOperation.SetPin;
                // ValidateAccount, GetAccount, LoadMoney, CheckBalance and Redeem all fall here
                // and only fetch the account; LoadMoney's amount reaches the account through the
                // order item built in the completion handler.
                default:
                    return HouseAccountTask.AccountOperation.Get;
            }
        }
    }

    public interface EventListener extends ICFragment.EventListener {
        void houseAccountItemCreated(DBCustomer houseAccount, DBOrderItem giftCardItem);
        void houseAccountRequestCompleted(DBCustomer houseAccount, DBGiftCard giftCard);
    }

    public interface PaymentMethodSelectedListener {
        void onPaymentMethodSelected(PaymentMethod paymentMethod);
    }

    private static final String PIN_KEY = "PIN_ENCRYPTION_KEY_PLACEHOLDER";

    /**
     * CreateAccount is used until setFormMode is called.
     */
    private FormMode mFormMode = FormMode.CreateAccount;
    /**
     * Zero means no custom layout, and the form goes into a plain ScrollView.
     */
    private int mLayoutResId;
    private DBCustomer mExistingAccount;
    /**
     * Kept so onCreateView can put the number into the cell phone field after the items are made.
     */
    private String mPhoneNumber;
    private PaymentMethodSelectedListener mPaymentMethodSelectedListener;

    /**
     * Every item is null until onCreateView; the methods here treat a non-null mFirstNameItem as a
     * sign that all items exist.
     */
    private TextInputFormItem mFirstNameItem;
    private TextInputFormItem mLastNameItem;
    private PhoneInputFormItem mCellPhoneItem;
    private TextInputFormItem mEmailItem;
    private TextInputFormItem mCardNumberItem;
    private PinInputFormItem mPinItem;
    private PinInputFormItem mNewPinItem;
    private TextInputFormItem mResetHintItem;
    private NumberInputFormItem mAmountItem;
    private LinearLayout mPaymentMethodsLayout;

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    public void setPaymentMethodSelectedListener(PaymentMethodSelectedListener listener) {
        mPaymentMethodSelectedListener = listener;
    }

    /**
     * A layout to hold the form instead of the plain scrolling one; set before the view is made.
     */
    public void setLayoutResId(int layoutResId) {
        mLayoutResId = layoutResId;
    }

    public FormMode getFormMode() {
        return mFormMode;
    }

    public void setFormMode(FormMode formMode) {
        mFormMode = formMode;
        // Before the view exists invalidateItems returns at once; onCreateView applies the mode
        // later.
        invalidateItems();
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
        if (mCellPhoneItem != null) {
            mCellPhoneItem.setValue(phoneNumber);
        }
    }

    /**
     * The account that UpdateAccount changes; its details fill the form.
     */
    public void setExistingAccount(DBCustomer account) {
        mExistingAccount = account;
        // Before the view exists only the field is stored; onCreateView calls this again to fill
        // the items.
        if (mFirstNameItem != null && account != null) {
            mFirstNameItem.setValue(account.firstName);
            mLastNameItem.setValue(account.lastName);
            mCellPhoneItem.setValue(account.cellPhone);
            mEmailItem.setValue(account.email);
        }
    }

    public void reset() {
        mExistingAccount = null;
        // Clears every text field, pins included, and sets the amount to 0; the form mode is kept.
        for (TextInputFormItem item : getTextItems()) {
            item.setValue(null);
        }
        if (mAmountItem != null) {
            mAmountItem.setValue(0);
        }
    }

    public void focusOmMarkedCardNumber() {
        // The card number field shows only in the lookup modes, so focus is asked only there.
        if (mCardNumberItem != null && !mCardNumberItem.isHidden()) {
            mCardNumberItem.focusAndShowKeyboard();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view;
        ViewGroup formParent;
        if (mLayoutResId != 0) {
            // The inflated root must be a ViewGroup, since the form is added to it directly.
            view = (ViewGroup) inflater.inflate(mLayoutResId, container, false);
            formParent = view;
        } else {
            // The ScrollView takes the form as its single child.
            view = new ScrollView(getActivity());
            formParent = view;
        }

        Form form = new Form(getActivity(), null);
        form.setOrientation(LinearLayout.VERTICAL);

        // Items appear in the order they are added here.
        mFirstNameItem = addItem(form, new TextInputFormItem(getActivity(), null), R.string.first_name);
        mLastNameItem = addItem(form, new TextInputFormItem(getActivity(), null), R.string.last_name);
        mCellPhoneItem = addItem(form, new PhoneInputFormItem(getActivity(), null), R.string.cell_phone);
        mEmailItem = addItem(form, new TextInputFormItem(getActivity(), null), R.string.email);
        mCardNumberItem = addItem(form, new TextInputFormItem(getActivity(), null), R.string.customer_code);
        mPinItem = addItem(form, new PinInputFormItem(getActivity(), null), R.string.enter_pincode);
        mNewPinItem = addItem(form, new PinInputFormItem(getActivity(), null), R.string.enter_your_new_pincode);
        mResetHintItem = addItem(form, new TextInputFormItem(getActivity(), null), R.string.reset_hint);
        mAmountItem = addItem(form, new NumberInputFormItem(getActivity(), null), R.string.amount);
        mAmountItem.setFragmentManager(getFragmentManager());
        // The amount pad offers no sign key.
        mAmountItem.setNumpadShowPlusMinus(false);

        // Card number and cell phone get no validator here: the phone's depends on the mode and is
        // set in invalidateItems, and the either-or rule lives in validateItemValues.
        mFirstNameItem.addValidator(new NonEmptyStringValidator());
        mLastNameItem.addValidator(new NonEmptyStringValidator());
        mEmailItem.addValidator(new EmailValidator(false));
        mPinItem.addValidator(new NonEmptyStringValidator());
        mNewPinItem.addValidator(new NonEmptyStringValidator());

        mPaymentMethodsLayout = new LinearLayout(getActivity());
        // Only cash and credit card buttons are offered, and a type with no configured method gets
        // no button.
        for (PaymentMethod.Type type : Arrays.asList(PaymentMethod.Type.Cash, PaymentMethod.Type.CreditCard)) {
            final PaymentMethod method = PaymentMethod.getPaymentMethodWithType(type);
            if (method == null) {
                continue;
            }
            Button button = new Button(getActivity());
            button.setText(method.getName());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The form must pass validation before the chosen method is handed on; these
                    // buttons do not call apply.
                    if (mPaymentMethodSelectedListener != null && validateItemValues()) {
                        mPaymentMethodSelectedListener.onPaymentMethodSelected(method);
                    }
                }
            });
            mPaymentMethodsLayout.addView(button);
        }
        form.addView(mPaymentMethodsLayout);

        formParent.addView(form);
        // Order matters: the form is attached and set first, because invalidateItems calls
        // getForm().
        form.invalidateItems();
        setForm(form);

        // Replays the phone and account stored before the view existed, then shows the fields of
        // the current mode.
        setPhoneNumber(mPhoneNumber);
        setExistingAccount(mExistingAccount);
        invalidateItems();

        return view;
    }

    /**
     * Gives the item its title, makes the form its listener and appends it; the item is returned
     * with its own type.
     */
    private <T extends TitleValueFormItem> T addItem(Form form, T item, int titleId) {
        item.setTitle(titleId);
        item.setListener(form);
        form.addView(item);
        return item;
    }

    private List<TextInputFormItem> getTextItems() {
        // Empty before the view exists, so reset clears nothing then.
        List<TextInputFormItem> items = new ArrayList<>();
        if (mFirstNameItem != null) {
            items.addAll(Arrays.asList(mFirstNameItem, mLastNameItem, mCellPhoneItem, mEmailItem,
                    mCardNumberItem, mPinItem, mNewPinItem, mResetHintItem));
        }
        return items;
    }

    /**
     * Shows the fields of the current mode. An existing account is found by its phone or card
     * number, so whichever of the two is given is enough.
     */
    private void invalidateItems() {
        if (mFirstNameItem == null) {
            return;
        }

        FormMode mode = mFormMode;
        // LoadMoney, for example, gives details false: cell phone, card number, pin, amount and
        // payment buttons show. UpdateAccount shows names, email and cell phone but no pin.
        boolean details = mode.isCreate() || mode == FormMode.UpdateAccount;
        boolean lookup = !details;

        mFirstNameItem.setVisible(details);
        mLastNameItem.setVisible(details);
        mEmailItem.setVisible(details);
        mCellPhoneItem.setVisible(true);
        mCardNumberItem.setVisible(lookup);
        // The current pin is asked everywhere except UpdateAccount, ResetPin and SetPin.
        mPinItem.setVisible(mode != FormMode.UpdateAccount && mode != FormMode.ResetPin && mode != FormMode.SetPin);
        mNewPinItem.setVisible(mode == FormMode.UpdatePin || mode == FormMode.SetPin);
        mResetHintItem.setVisible(mode == FormMode.ResetPin || mode == FormMode.SetPin);
        mAmountItem.setVisible(mode == FormMode.LoadMoney);
        mPaymentMethodsLayout.setVisibility(mode == FormMode.LoadMoney ? View.VISIBLE : View.GONE);

        // Validators are cleared first so mode changes do not pile them up; the new validator is
        // told whether the details fields show.
        mCellPhoneItem.resetValidators();
        mCellPhoneItem.addValidator(new PhoneNumberValidator(details));

        getForm().invalidateItems();
    }

    @Override
    public boolean validateItemValues() {
        // With no form yet there is nothing valid to send, so the check fails.
        if (getForm() == null || !super.validateItemValues()) {
            return false;
        }
        // When the card number shows, either it or the phone must be filled; with both empty the
        // phone field is marked as failed.
        if (!mCardNumberItem.isHidden() && TextUtils.isEmpty(mCardNumberItem.getValue())
                && TextUtils.isEmpty(mCellPhoneItem.getValue())) {
            mCellPhoneItem.showFailedValidationState();
            return false;
        }
        return true;
    }

    public HouseAccountTask.HouseAccountInfo formToModel() {
        HouseAccountTask.HouseAccountInfo info = new HouseAccountTask.HouseAccountInfo();
        // The request's operation comes from the mode, for example LoadMoney sends Get.
        info.operation = mFormMode.getOperation().getValue();
        info.firstName = visibleValue(mFirstNameItem);
        info.lastName = visibleValue(mLastNameItem);
        info.cellPhone = visibleValue(mCellPhoneItem);
        info.email = visibleValue(mEmailItem);
        info.marketCardNumber = visibleValue(mCardNumberItem);
        // Only a visible, filled pin is encoded; otherwise null is sent.
        info.pin = encodePin(visibleValue(mPinItem));
        info.newPin = encodePin(visibleValue(mNewPinItem));
        info.resetHint = visibleValue(mResetHintItem);
        // The amount is sent only when its field shows, which is LoadMoney alone.
        if (mAmountItem != null && !mAmountItem.isHidden() && mAmountItem.getValue() != null) {
            info.amount = mAmountItem.getValue().doubleValue();
        }
        // The server id of the existing account's house account is sent when there is one.
        if (mExistingAccount != null && mExistingAccount.getHouseAccount() != null) {
            info.accountId = mExistingAccount.getHouseAccount().getServerId();
        }
        return info;
    }

    private static String visibleValue(TextInputFormItem item) {
        // Hidden fields give null, so values left over from another mode are never sent; empty
        // text also gives null.
        if (item == null || item.isHidden() || TextUtils.isEmpty(item.getValue())) {
            return null;
        }
        return item.getValue();
    }

    private static String encodePin(String pin) {
        // The encoded pin is trimmed before it is sent.
        return pin == null ? null : CryptographyManager.aes256EncryptToBase64(pin, PIN_KEY).trim();
    }

    /**
     * Sends the request of the current mode when the form is valid; the listener hears the result.
     */
    public void apply() {
        if (!validateItemValues()) {
            return;
        }

        // The progress dialog opens after the task starts and is closed by
        // onHouseAccountRequestCompleted.
        new HouseAccountTask(formToModel(), this).execute();
        ICProgressDialog.processing();
    }

    @Override
    public void onHouseAccountRequestCompleted(HouseAccountTask task, boolean success, String errorMessage, HouseAccountTask.HouseAccountResponse response) {
        // The progress dialog is closed first, so it closes on failure too.
        ICProgressDialog.dismiss();
        if (!success) {
            ICAlertDialog.toastError(errorMessage);
            return;
        }

        // The balance message shows only in CheckBalance and only when the response carries an
        // account.
        if (mFormMode == FormMode.CheckBalance && response.houseAccount != null) {
            ICAlertDialog.success(String.format(
                    LocalizationManager.getString(R.string.available_account_balance),
                    Money.formatCurrency(response.houseAccount.remainingAmount)));
        }

        // Messages are shown even when no listener is set.
        EventListener listener = getListener();
        if (listener == null) {
            return;
        }

        // CreateAccountSilent is not included, so it makes no order item. CreateAccount gives an
        // item of amount 0; LoadMoney uses the amount sent, so loading 25.0 makes an item priced
        // 25.0.
        if ((mFormMode == FormMode.CreateAccount || mFormMode == FormMode.LoadMoney) && response.houseAccount != null) {
            double amount = mFormMode == FormMode.LoadMoney ? task.getAccountInfo().amount : 0;
            listener.houseAccountItemCreated(response.customer, createHouseAccountItem(amount, response));
        }
        // On success with a listener set, the listener always hears the result, after any item it
        // was given.
        listener.houseAccountRequestCompleted(response.customer, response.houseAccount);
    }

    /**
     * An order item of the gift card product that loads the given amount onto the response's
     * account when the order is paid.
     */
    public static DBOrderItem createHouseAccountItem(double amount, HouseAccountTask.HouseAccountResponse response) {
        DBOrderItem item = new DBOrderItem();
        DBProductService giftCardProduct = DBProductService.getGiftCard();
        // Without a gift card product the item is built without one.
        if (giftCardProduct != null) {
            item.setProductService(giftCardProduct);
        }

        // The gift card is made from the response's account and given the amount, and the item's
        // price equals that amount.
        DBGiftCard giftCard = new DBGiftCard(response.houseAccount);
        giftCard.amount = amount;
        item.setGiftCard(giftCard);
        item.price = amount;
        return item;
    }
}
