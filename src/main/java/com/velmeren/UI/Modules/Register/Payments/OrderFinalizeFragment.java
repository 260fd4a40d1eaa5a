/*
 * Drives the screen shown after an order is paid: it shows change due and total tendered, offers
 * print, email and SMS receipts, a store-credit option for cash change, a loyalty sign-up checkbox
 * and a rebook action, and forwards every choice to the host through EventListener. setOrder and
 * setChange store data and call invalidateView, which rebuilds all visibility and text from the
 * order, the current company and the sent flags; it does nothing until a view exists, so the order
 * must be set before onCreateView for the print buttons to be configured. The email and phone send
 * paths validate input, store the value, notify the listener and lock the field. A sticky
 * broadcast from the customer display can drive the same paths without user input.
 */
package com.velmeren.UI.Modules.Register.Payments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.velmeren.Configuration.Module;
import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBBooking;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayProtocol;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.Validation.PhoneNumberValidator;
import com.velmeren.UI.Shared.Forms.Validation.Validator;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

/**
 * The host receives events through getListener, which casts the base listener to the nested
 * EventListener, so whatever is registered must implement that interface.
 */
public class OrderFinalizeFragment extends ICFragment {

    /**
     * Callbacks fired by this screen; the email and phone callbacks run only after the value
     * passes validation, and the print callback carries the receipt type chosen by the pressed
     * button.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onOrderCompleteButtonPressed();
        void onEmailButtonPressedWithEmail(String email);
        void onPhoneButtonPressedWithPhone(String phone);
        void onApplyChangeToBalancePressed(double change);
        void onOrderPrintButtonPressed(ReceiptSettings.ReceiptType type);
    }

    private Button mOrderCompleteButton;
    private Button mRebookButton;
    private Button mEmailButton;
    private Button mPhoneButton;
    private Button mCustomerReceiptButton;
    private Button mMerchantReceiptButton;
    private Button mGiftReceiptButton;
    private Button mStarterReceiptButton;

    private Button mCardSlipsButton;
    private Button mGiftCardSlipsButton;

    private Button mAddChangeToBalanceButton;

    private ViewGroup mChangeViewGroup;

    private TextView mNoReceiptWarningTextView;
    private TextView mTotalTenderedTextView;
    private TextView mSalesTotalTextView;
    private TextView mChangeTextView;
    private CheckBox mJoinLoyaltyProgramCheckBox;

    private EditText mEmailEditText;
    private EditText mPhoneEditText;

    private DBOrder mOrder;
    /**
     * Stays 0 until setChange supplies a value; with 0 the change group and the store-credit
     * button remain hidden.
     */
    private double mChange = 0;

    /**
     * Raw contact values; the edit texts show them through LocalizationManager formatting, which
     * masks them when mApplyMask is true.
     */
    private String mEmail;
    private String mPhone;

    private View mLoyaltyBoxContainer;
    private View mPhoneInputContainer;
    private View mEmailInputContainer;
    /**
     * Set once a receipt is scheduled and never cleared here; while set, invalidateView empties
     * the matching field and shows the loyalty box.
     */
    private boolean mIsSMSReceiptSent = false;
    private boolean mIsEmailReceiptSent = false;
    /**
     * Evaluated once when the fragment is constructed: a user without the VIEW_CUSTOMER permission
     * sees stored contact details masked.
     */
    private boolean mApplyMask = !DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.VIEW_CUSTOMER);

    /**
     * Used only by the phone send path; the email path validates through LocalizationManager
     * instead.
     */
    Validator<String> mPhoneValidator = new PhoneNumberValidator(true);
    /**
     * Starts true and is rewritten by invalidateView and by the checkbox listener; onViewCreated
     * reads it to decide on an automatic SMS receipt.
     */
    boolean mIsJoinLoyaltyProgramEnabled = true;

    private String mTotalTitle;

    public String getTotalTitle() {
        return mTotalTitle;
    }

    public void setTotalTitle(String totalTitle) {
        mTotalTitle = totalTitle;
    }

    /**
     * A valid customer supplies both email and cell phone; otherwise only the phone from the
     * order's customer info is taken and any earlier email is kept. Each setter calls
     * invalidateView, which returns early when no view exists yet.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;

        DBCustomer customer = order.getCustomer();

        if (DBCustomer.isValidCustomer(customer)) {
            setEmail(customer.email);
            setPhone(customer.cellPhone);
        } else {
            DBOrder.OrderCustomerInfo customerInfo = order.getCustomerInfo();
            if (customerInfo != null) {
                setPhone(customerInfo.cellPhone);
            }
        }
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    public double getChange() {
        return mChange;
    }

    /**
     * Triggers a redraw so the change group and total tendered follow the new amount.
     */
    public void setChange(double change) {
        mChange = change;
        invalidateView();
    }

    /**
     * Lazily turns null into an empty string, so isEmailReady and the formatting calls receive a
     * non-null value; getPhone has no such guard and can return null.
     */
    private String getEmail() {
        if (mEmail == null) {
            mEmail = "";
        }

        return mEmail;
    }

    private void setEmail(String email) {
        mEmail = email;
        invalidateView();
    }

    private String getPhone() {
        return mPhone;
    }

    private void setPhone(String phone) {
        mPhone = phone;
        invalidateView();
    }

    private boolean isEmailReady() {
        return !TextUtils.isEmpty(getEmail());
    }

    /**
     * Needs both the company's SMS receipt setting and a non-empty phone; a missing company counts
     * as not ready.
     */
    private boolean isPhoneReady() {
        DBCompany company = DBCompany.currentCompany();
        return company != null && company.isSmsReceiptsEnabled() && !TextUtils.isEmpty(getPhone());
    }

    public boolean isJoinLoyaltyProgramEnabled() {
        return mIsJoinLoyaltyProgramEnabled;
    }

    public void setJoinLoyaltyProgramEnabled(boolean joinLoyaltyProgramEnabled) {
        mIsJoinLoyaltyProgramEnabled = joinLoyaltyProgramEnabled;
    }

    @Override
    protected void observeBroadcasts(boolean enabled) {
        super.observeBroadcasts(enabled);

        BroadcastManager.observeStickyBroadcast(enabled, "CUSTOMER_DISPLAY_RECEIPT_OPTIONS_DID_ARRIVE",
                mCustomerDisplayContactDetailsArrivedReceiver);
    }

    /**
     * Clears the sticky broadcast before acting on it, then casts the serialized extra to the
     * options type and hands it to onReceiptOptionsDidArrive.
     */
    private BroadcastReceiver mCustomerDisplayContactDetailsArrivedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.logWithPrefix("FROM CD", "Receipt options received");
            // Remove the sticky broadcast so it is handled only once
            BroadcastManager.clearStickyBroadcast("CUSTOMER_DISPLAY_RECEIPT_OPTIONS_DID_ARRIVE");
            
            CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions options =
                    (CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions)
                            intent.getSerializableExtra("CUSTOMER_DISPLAY_RECEIPT_OPTIONS_KEY");
            onReceiptOptionsDidArrive(options);
        }
    };

    private boolean isEmailChanged() {
        String text = mEmailEditText == null ?
                "" :
                mEmailEditText.getText().toString();
        return mEmail == null || !text.equals(LocalizationManager.formatEmail(mEmail, mApplyMask));
    }

    /**
     * Same rule as isEmailChanged for the phone; a field not yet created is read as an empty
     * string.
     */
    private boolean isPhoneChanged() {
        String text = mPhoneEditText == null ?
                "" :
                mPhoneEditText.getText().toString();
        return mPhone == null || !text.equals(LocalizationManager.formatPhoneNumber(mPhone, mApplyMask));
    }

    /**
     * When the field again holds exactly the stored email as formatted, every input filter is
     * dropped, so later typing reaches the field without being reformatted.
     */
    private TextWatcher mEmailEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            if (!isEmailChanged()) {
                mEmailEditText.setFilters(new InputFilter[0]);
            }
        }
    };

    private TextWatcher mPhoneEditTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {
            if (!isPhoneChanged()) {
                mPhoneEditText.setFilters(new InputFilter[0]);
            }
        }
    };

    /**
     * Only an inserted chunk that is itself a whole valid email, such as text set by code or a
     * paste, is replaced with its formatted form, masked only while masking applies and the field
     * is unedited; single typed characters pass through unchanged.
     */
    private InputFilter mEmailInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return !TextUtils.isEmpty(source) && LocalizationManager.validateEmail(source.toString())
                    ? LocalizationManager.formatEmail(String.valueOf(source), mApplyMask && !isEmailChanged())
                    : source;
        }
    };

    /**
     * Phone counterpart of the email filter, using phone validation and formatting.
     */
    private InputFilter mPhoneInputFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            return !TextUtils.isEmpty(source) && LocalizationManager.validatePhone(source.toString())
                    ? LocalizationManager.formatPhoneNumber(String.valueOf(source), mApplyMask && !isPhoneChanged())
                    : source;
        }
    };

    /**
     * Rebuilds the whole screen from current state, so every setter and send action can simply
     * call it; it returns early when there is no view or no order.
     */
    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        DBOrder order = getOrder();

        if (order == null) {
            return;
        }

        DBCompany company = DBCompany.currentCompany();

        double change = getChange();
        // Change shows only for a positive amount on an order with cash payments; for example 5.00
        // change on a cash order shows the group, 0 hides it.
        boolean showChange = change > 0 && order.hasCashPayments();
        int showChangeGroupVisibility = showChange ? View.VISIBLE : View.GONE;

        // Depends only on the company setting, not on a stored phone, so the phone input can
        // appear empty.
        boolean phoneReady = company != null && company.isSmsReceiptsEnabled();

        int showPhoneButtonVisibility = phoneReady ? View.VISIBLE : View.GONE;
        int showLoyaltyBoxVisibility = mIsEmailReceiptSent || mIsSMSReceiptSent ? View.VISIBLE : View.GONE;

        DBCustomer customer = order.getCustomer();

        // company is checked for null before its store credit setting is read.
        int showBalanceChangeButtonVisibility = customer != null
                && showChange
                && !customer.isGuest
                && !order.isReturn
                && areOrderPaymentsAllInCash()
                && company != null
                && company.storeCreditEnabled ? View.VISIBLE : View.GONE;

        mChangeViewGroup.setVisibility(showChangeGroupVisibility);
        mAddChangeToBalanceButton.setVisibility(showBalanceChangeButtonVisibility);

        String salesTotal = String.format("%s: %s", LocalizationManager.getString(R.string.change),
                Money.formatCurrency(change));

        // Tendered is the order total plus change; a 20.00 total with 5.00 change shows 25.00.
        String totalTendered = LocalizationManager.getString(R.string.total_tendered,
                Money.formatCurrency(order.getTotal() + change));

        mSalesTotalTextView.setText(getTotalTitle());
        mTotalTenderedTextView.setText(totalTendered);
        mChangeTextView.setText(salesTotal);

        // Fill stored email
        mEmailEditText.setText(mIsEmailReceiptSent ? null : LocalizationManager.formatEmail(getEmail(), mApplyMask));

        // Fill stored phone
        mPhoneEditText.setText(mIsSMSReceiptSent ? null : LocalizationManager.formatPhoneNumber(getPhone(), mApplyMask));

        mPhoneInputContainer.setVisibility(showPhoneButtonVisibility);
        mLoyaltyBoxContainer.setVisibility(showLoyaltyBoxVisibility);

        DBLoyaltyProgram loyaltyProgram = DBLoyaltyProgram.currentProgram();
        boolean builtInLoyaltyProgram = loyaltyProgram != null;

        // The first term is false only when a program exists and is not built-in; sign-up also
        // needs a guest customer and a ready phone or email.
        boolean isLoyaltyEnabled = !(builtInLoyaltyProgram && !DBLoyaltyProgram.isBuiltIn(loyaltyProgram))
                && customer != null && customer.isGuest
                && (isPhoneReady() || isEmailReady());

        boolean wasLoyaltyCheckBoxShown = mJoinLoyaltyProgramCheckBox.getVisibility() == View.VISIBLE;
        // Trace: checkbox hidden before and loyalty now allowed gives true; checkbox already
        // visible after the user unticked it keeps false; loyalty not allowed always gives false.
        setJoinLoyaltyProgramEnabled(isLoyaltyEnabled && (!wasLoyaltyCheckBoxShown || isJoinLoyaltyProgramEnabled()));
        mJoinLoyaltyProgramCheckBox.setVisibility(isLoyaltyEnabled ? View.VISIBLE : View.GONE);
        // The checkbox is ticked when it is first shown and keeps any later manual toggle on
        // refresh.
        mJoinLoyaltyProgramCheckBox.setChecked(isJoinLoyaltyProgramEnabled());

        // With any current program the label invites joining it; with none it offers a sign-up
        // link.
        int joinLoyaltyProgramTextResId = builtInLoyaltyProgram ?
                R.string.join_loyalty_program :
                R.string.send_sign_up_link;
        mJoinLoyaltyProgramCheckBox.setText(joinLoyaltyProgramTextResId);
    }

    /**
     * Uses the non-short-circuit & so every payment is visited; an order with no payments yields
     * true.
     */
    private boolean areOrderPaymentsAllInCash() {
        boolean result = true;
        DBOrder order = getOrder();
        for (DBPayment payment : order.getPayments()) {
            result = result & payment.getPaymentType() == PaymentMethod.Type.Cash;
        }
        return result;
    }

    /**
     * A print request clicks the customer receipt button and skips phone and email; otherwise each
     * contact not yet sent is filled in and submitted with the mask setting of the current user.
     * When noReceipt or dismissReceiptState is set, only the warning changes: visible for
     * noReceipt, hidden for a dismissal.
     */
    private void onReceiptOptionsDidArrive(CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions options){
        if (!options.noReceipt && !options.dismissReceiptState) {
            if (options.printReceipt) {
                mCustomerReceiptButton.callOnClick();
                return;
            }
            if (!mIsSMSReceiptSent && !TextUtils.isEmpty(options.phone)) {
                mPhoneEditText.setText(LocalizationManager.formatPhoneNumber(options.phone));
                onPhoneButtonPressed(options.phone, mApplyMask);
            }
            if (!mIsEmailReceiptSent && !TextUtils.isEmpty(options.email)) {
                mEmailEditText.setText(options.email);
                onEmailButtonPressed(options.email, mApplyMask);
            }
        } else {
            mNoReceiptWarningTextView.setVisibility(options.noReceipt ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * With masking on and the field unedited the field holds masked text, so the stored raw email
     * is submitted instead, and the flag keeps the confirmation message masked.
     */
    private void onEmailButtonPressed() {
        boolean applyMask = mApplyMask && !isEmailChanged();
        onEmailButtonPressed(applyMask ? mEmail : mEmailEditText.getText().toString(),
                applyMask);
    }

    /**
     * On invalid input the field shakes, a toast appears and no state changes. The sent flag is
     * set before disableSendButton so its final redraw clears the field and shows the loyalty box.
     */
    private void onEmailButtonPressed(String email, boolean formatedEmail) {
        if (!LocalizationManager.validateEmail(email)) {
            mEmailEditText.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
            ICAlertDialog.toastError(R.string.email_format_incorrect);
            return;
        }

        setEmail(email);

        if (getListener() != null) {
            getListener().onEmailButtonPressedWithEmail(email);
        }

        String receiptMsg = LocalizationManager.getString(R.string.order_email_receipt_scheduled_to_send,
                LocalizationManager.formatEmail(mEmail, formatedEmail));
        mIsEmailReceiptSent = true;
        disableSendButton(receiptMsg, mEmailButton, mEmailEditText);
    }

    /**
     * Phone counterpart of the email button handler, choosing between the stored raw phone and the
     * typed text.
     */
    private void onPhoneButtonPressed() {
        boolean applyMask = mApplyMask && !isPhoneChanged();
        onPhoneButtonPressed(applyMask ? mPhone : mPhoneEditText.getText().toString(),
                applyMask);
    }

    /**
     * Mirrors the email path, but validates with mPhoneValidator and the listener receives the raw
     * phone string.
     */
    private void onPhoneButtonPressed(String phone, boolean formatedPhone) {
        if (!mPhoneValidator.validate(phone)) {
            ICAlertDialog.toastError(LocalizationManager.getString(R.string.phone_format_incorrect));
            mPhoneEditText.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
            return;
        }

        setPhone(phone);

        if (getListener() != null)
            getListener().onPhoneButtonPressedWithPhone(phone);

        String receiptMsg = LocalizationManager.getString(R.string.order_sms_receipt_scheduled_to_send,
                LocalizationManager.formatPhoneNumber(mPhone, formatedPhone));
        mIsSMSReceiptSent = true;
        disableSendButton(receiptMsg, mPhoneButton, mPhoneEditText);
    }

    /**
     * Turns the button into a disabled check icon in the theme's OK color, blocks input, clears
     * the text so the message shows as a hint, hides the keyboard and redraws.
     */
    private void disableSendButton(String receiptMsg, Button sendButton, EditText editText) {
        sendButton.setText(R.string.ic_check_circle);
        sendButton.setEnabled(false);
        sendButton.setTextColor(ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_default_ok_color));
        sendButton.setTextSize(30);
        editText.setInputType(InputType.TYPE_NULL);
        editText.setText(null);
        editText.setHint(receiptMsg);
        hideKeyboard();
        invalidateView();
    }

    public void onCompleteButtonPressed() {
        if (getListener() != null) {
            getListener().onOrderCompleteButtonPressed();
        }
    }

    /**
     * Completion is signalled first, even when there is nothing to rebook; then the last booking
     * of the order is broadcast to the company's booking module.
     */
    public void onRebookButtonPressed() {
        onCompleteButtonPressed();
        DBOrder order = getOrder();
        if (order == null) {
            return;
        }
        List<DBBooking> bookings = order.getBookings();
        if (bookings.isEmpty()) {
            return;
        }
        DBBooking bookingForRebook = bookings.get(bookings.size() - 1);
        IntentBuilder.activateModule(Module.getTypeForCompany(Module.Type.BOOKING)).putUserInfo("bookingForRebook", bookingForRebook).broadcast();
    }

    /**
     * Print controls are configured here from the order, so an order set later leaves them at
     * their layout defaults, as does a missing company.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceSate) {
        View view = inflater.inflate(R.layout.fragment_order_finalize, container, false);

        mOrderCompleteButton = (Button) view.findViewById(R.id.orderCompleteButton);
        mEmailButton = (Button) view.findViewById(R.id.emailButton);
        mPhoneButton = (Button) view.findViewById(R.id.phoneButton);
        mCustomerReceiptButton = (Button) view.findViewById(R.id.customer_receipt_button);
        mRebookButton = (Button) view.findViewById(R.id.rebook_button);
        mMerchantReceiptButton = (Button) view.findViewById(R.id.merchant_receipt_button);
        mGiftReceiptButton = (Button) view.findViewById(R.id.gift_receipt_button);
        mStarterReceiptButton = (Button) view.findViewById(R.id.starter_receipt_button);

        mCardSlipsButton = (Button) view.findViewById(R.id.cc_slips_button);
        mGiftCardSlipsButton = (Button) view.findViewById(R.id.gc_slips_button);

        mChangeViewGroup = (ViewGroup) view.findViewById(R.id.changeLinearLayout);
        mTotalTenderedTextView = (TextView) view.findViewById(R.id.totalTenderedTextView);
        mSalesTotalTextView = (TextView) view.findViewById(R.id.salesTotalTextView);
        mChangeTextView = (TextView) view.findViewById(R.id.changeTextView);
        mAddChangeToBalanceButton = (Button) view.findViewById(R.id.addChangeToBalanceButton);
        mEmailEditText = (EditText) view.findViewById(R.id.emailEditText);
        mPhoneEditText = (EditText) view.findViewById(R.id.phoneEditText);
        mPhoneInputContainer = view.findViewById(R.id.phone_input_container);
        mEmailInputContainer = view.findViewById(R.id.email_input_container);
        mLoyaltyBoxContainer = view.findViewById(R.id.loyalty_box_container);
        mNoReceiptWarningTextView = (TextView) view.findViewById(R.id.no_receipt_text_view);
        mJoinLoyaltyProgramCheckBox = (CheckBox) view.findViewById(R.id.join_loyalty_program_check_box);

        mOrderCompleteButton.setOnClickListener(onOrderCompleteButtonClickListener);
        mEmailButton.setOnClickListener(onEmailButtonClickListener);
        mPhoneButton.setOnClickListener(onPhoneButtonClickListener);
        mCustomerReceiptButton.setOnClickListener(onCustomerReceiptPrintButtonClickListener);
        mRebookButton.setOnClickListener(onRebookButtonClickListener);
        mMerchantReceiptButton.setOnClickListener(onMerchantReceiptPrintButtonClickListener);
        mGiftReceiptButton.setOnClickListener(onGiftReceiptPrintButtonClickListener);
        mStarterReceiptButton.setOnClickListener(onStarterReceiptPrintButtonClickListener);

        mCardSlipsButton.setOnClickListener(onOrderPrintCreditCardSlipsButtonClickListener);
        mGiftCardSlipsButton.setOnClickListener(onOrderPrintGiftCardSlipsButtonClickListener);

        mAddChangeToBalanceButton.setOnClickListener(onAddChangeToBalanceClickListener);

        // Formats the phone number as it is typed, alongside the filter and watcher added in
        // onStart.
        mPhoneEditText.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

        mJoinLoyaltyProgramCheckBox.setOnCheckedChangeListener(mCheckedChangeListener);

        DBOrder order = getOrder();
        DBCompany company = DBCompany.currentCompany();
        if (order != null && company != null) {

            boolean showStarterReceipt =
                    order.getCustomAttributes().teeSheetCheckinInfo != null &&
                    company.isPrintStarterReceiptEnabled();
            boolean hasGiftCards = !order.getSoldGiftCardItems().isEmpty();

            // The secondary print row appears when a starter receipt applies or gift cards were
            // sold.
            view.findViewById(R.id.secondaryPrintControl).setVisibility(
                    (showStarterReceipt || hasGiftCards) ? View.VISIBLE : View.GONE);

            mStarterReceiptButton.setVisibility(showStarterReceipt ? View.VISIBLE : View.GONE);

            // The card slips button is hidden in every case, while its listener stays attached.
            mCardSlipsButton.setVisibility(View.GONE);

            mGiftCardSlipsButton.setVisibility(hasGiftCards ? View.VISIBLE : View.GONE);

            // A fully refunded order gets no gift receipt option.
            mGiftReceiptButton.setVisibility(order.isFullRefund() ? View.GONE : View.VISIBLE);

            List<DBBooking> bookings = order.getBookings();
            mRebookButton.setVisibility(bookings.isEmpty() ? View.GONE : View.VISIBLE);
        }
        return view;
    }

    /**
     * The first redraw sets the loyalty flag; if it stays on and a phone is ready, an SMS receipt
     * is sent without a tap, as for a guest with a stored cell phone at a company with SMS
     * receipts enabled.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceSate) {
        super.onViewCreated(view, savedInstanceSate);
        invalidateView();
        if (isJoinLoyaltyProgramEnabled() && isPhoneReady()) {
            onPhoneButtonPressed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // The redraw fills the fields before the filters and watchers are attached below, so on
        // the first start that fill is not passed through them.
        invalidateView();

        mEmailEditText.setFilters( new InputFilter[] { mEmailInputFilter });
        mEmailEditText.addTextChangedListener(mEmailEditTextWatcher);
        mPhoneEditText.setFilters( new InputFilter[] { mPhoneInputFilter });
        mPhoneEditText.addTextChangedListener(mPhoneEditTextWatcher);

        // When getCfdManager returns a manager, it is handed the current order to display.
        if (DeviceManager.getCfdManager() != null) {
            DeviceManager.getCfdManager().displayOrderInfo(getOrder());
        }
    }

    private View.OnClickListener onOrderCompleteButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCompleteButtonPressed();
        }
    };

    private View.OnClickListener onRebookButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onRebookButtonPressed();
        }
    };

    /**
     * Besides a tap, onReceiptOptionsDidArrive triggers this through callOnClick when the customer
     * display asks for a printed receipt.
     */
    private View.OnClickListener onCustomerReceiptPrintButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null) {
                getListener().onOrderPrintButtonPressed(ReceiptSettings.ReceiptType.CUSTOMER_COPY);
            }
        }
    };

    private View.OnClickListener onMerchantReceiptPrintButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null) {
                getListener().onOrderPrintButtonPressed(ReceiptSettings.ReceiptType.MERCHANT_COPY);
            }
        }
    };

    private View.OnClickListener onStarterReceiptPrintButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null) {
                getListener().onOrderPrintButtonPressed(ReceiptSettings.ReceiptType.STARTER_COPY);
            }
        }
    };

    private View.OnClickListener onGiftReceiptPrintButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null) {
                getListener().onOrderPrintButtonPressed(ReceiptSettings.ReceiptType.GIFT_COPY);
            }
        }
    };

    private View.OnClickListener onOrderPrintCreditCardSlipsButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null) {
                getListener().onOrderPrintButtonPressed(ReceiptSettings.ReceiptType.CREDIT_CARD_SLIP);
            }
        }
    };

    private View.OnClickListener onOrderPrintGiftCardSlipsButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null) {
                getListener().onOrderPrintButtonPressed(ReceiptSettings.ReceiptType.GIFT_CARD_SLIP);
            }
        }
    };

    private View.OnClickListener onEmailButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onEmailButtonPressed();
        }
    };

    private View.OnClickListener onPhoneButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPhoneButtonPressed();
        }
    };

    /**
     * Passes the current change amount, the same value shown in the change text.
     */
    private View.OnClickListener onAddChangeToBalanceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getListener() != null) {
                getListener().onApplyChangeToBalancePressed(getChange());
            }
        }
    };

    /**
     * Keeps the flag in step with the checkbox, both for user taps and for setChecked calls made
     * by invalidateView.
     */
    private CompoundButton.OnCheckedChangeListener mCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            setJoinLoyaltyProgramEnabled(isChecked);
        }
    };

    /**
     * Narrows the base listener to this screen's EventListener; a listener of another type makes
     * the cast throw.
     */
    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }
}
