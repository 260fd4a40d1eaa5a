/*
 * Shows the receipt choice on the customer display once payment ends: the total paid, optional
 * phone and email fields, and buttons for no receipt or a printed receipt. setOrderInfo stores the
 * order and takes the customer's cell phone from it. invalidateView fills the fields and sets what
 * is visible from company settings and the order; onViewCreated calls it again because the order
 * may arrive before the view exists. Tapping the phone field swaps the receipt buttons for a child
 * numpad whose values go into mCustomerPhone. Each send path builds a
 * CustomerDisplayReceiptOptions, passes it through sendReceiptOptionsToServer to
 * CustomerDisplayClient, and then tells the listener the order is complete.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.TransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayProtocol;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Forms.Validation.PhoneNumberValidator;
import com.velmeren.UI.Shared.Forms.Validation.Validator;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class DisplayReceiptFragment extends ICFragment implements NumpadFragment.EventListener {

    /**
     * Implemented by the host; onOrderComplete is called right after any receipt choice has been
     * sent.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onOrderComplete();
    }

    private OrderInfo mOrderInfo;

    private View mReceiptButtonsContainer;
    private View mNumpadContainer;
    private View mPhoneInputContainer;
    private View mEmailInputContainer;
    private EditText mPhoneInputEditText;
    private EditText mEmailInputEditText;
    private Button mPhoneButton;
    private Button mEmailButton;
    private Button mNoReceiptButton;
    private Button mPrintReceiptButton;
    private TextView mTotalTextView;

    private NumpadFragment mNumpadFragment;
    /**
     * Holds the raw digits, either from the numpad or the order's customer cell phone. The edit
     * text only shows a formatted or redacted form, so this field, not the text, is what gets
     * validated and sent. It is null after the phone field is tapped until the numpad reports a
     * value.
     */
    private String mCustomerPhone;

    private Validator<String> mPhoneValidator = new PhoneNumberValidator(true);

    /**
     * Recomputed by invalidateView; dismissNumberPad reads it to decide whether to show the email
     * row again.
     */
    private boolean mCustomerHasEmail;

    public OrderInfo getOrderInfo() {
        return mOrderInfo;
    }

    /**
     * orderInfo must not be null, since its customer info is read at once.
     */
    public void setOrderInfo(OrderInfo orderInfo) {
        mOrderInfo = orderInfo;

        CustomerInfo customerInfo = orderInfo.getCustomerInfo();
        // Only the phone is cached here; the email is read from the order again on each
        // invalidateView.
        mCustomerPhone = customerInfo == null ? null : customerInfo.getCustomerCellPhone();

        // Does nothing until the view exists.
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_receipt_fragment, container, false);

        mTotalTextView = (TextView) view.findViewById(R.id.total_text_view);
        mPhoneInputEditText = (EditText) view.findViewById(R.id.phone_input_edit_text);
        mEmailInputEditText = (EditText) view.findViewById(R.id.email_input_edit_text);
        mEmailButton = (Button) view.findViewById(R.id.email_button);
        mPhoneButton = (Button) view.findViewById(R.id.phone_button);
        mPhoneInputContainer = view.findViewById(R.id.phone_input_container);
        mEmailInputContainer = view.findViewById(R.id.email_input_container);
        mReceiptButtonsContainer = view.findViewById(R.id.receipt_buttons_container);
        mNoReceiptButton = (Button) view.findViewById(R.id.no_receipt_button);
        mPrintReceiptButton = (Button) view.findViewById(R.id.print_receipt_button);
        mNumpadContainer = view.findViewById(R.id.numpadContainer);

        mEmailButton.setOnClickListener(onEmailButtonClickListener);
        mPhoneButton.setOnClickListener(onPhoneButtonClickListener);

        mNoReceiptButton.setOnClickListener(mNoReceiptButtonClickListener);
        mPrintReceiptButton.setOnClickListener(mPrintReceiptButtonClickListener);

        // The identity transformation shows the text exactly as set, with no masking or other
        // change by the EditText.
        mPhoneInputEditText.setTypeface(Typeface.DEFAULT);
        mPhoneInputEditText.setTransformationMethod(new TransformationMethod() {
            @Override
            public CharSequence getTransformation(CharSequence source, View view) {
                return source;
            }

            @Override
            public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {}
        });
        // A tap on the phone field opens the numpad through onPhoneNumberFieldClicked.
        mPhoneInputEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPhoneNumberFieldClicked();
            }
        });

        return view;
    }

    private void onPhoneNumberFieldClicked() {
        // onPhoneButtonPressed sets TYPE_NULL after a successful send, so from then on the field
        // no longer opens the numpad.
        if (mPhoneInputEditText.getInputType() == InputType.TYPE_NULL) {
            return;
        }

        mReceiptButtonsContainer.setVisibility(View.GONE);
        mEmailInputContainer.setVisibility(View.GONE);
        mNumpadContainer.setVisibility(View.VISIBLE);
        // Entry starts from empty: the held phone, which may be the pre-filled one, is dropped and
        // the redacted text cleared, so a new number must be typed in full.
        mCustomerPhone = null;
        mPhoneInputEditText.getText().clear();

        // A new numpad is built on each tap; replace swaps out any numpad already in the
        // container.
        mNumpadFragment = new NumpadFragment(R.layout.fragment_customer_display_receipt_numpad_phone);
        mNumpadFragment.setShowEnterButton(true);
        mNumpadFragment.setEnterButtonTitle(LocaleHelper.CLOSE);
        mNumpadFragment.setStyle(NumpadFragment.Style.PHONE_NUMBER);
        mNumpadFragment.setListener(this);

        getChildFragmentManager().beginTransaction().replace(R.id.numpadContainer, mNumpadFragment).commit();
    }

    private void dismissNumberPad() {
        mReceiptButtonsContainer.setVisibility(View.VISIBLE);
        // The email row comes back only when the customer has an email, matching invalidateView.
        mEmailInputContainer.setVisibility(mCustomerHasEmail ? View.VISIBLE : View.GONE);
        mNumpadContainer.setVisibility(View.GONE);

        // Clearing the reference means a later dismiss, such as the Close key followed by a
        // successful send, only resets visibility.
        if (mNumpadFragment != null && getFragmentManager() != null) {
            getChildFragmentManager().beginTransaction().remove(mNumpadFragment).commit();
            mNumpadFragment = null;
        }
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment numpadFragment, Number value) {
        // longValue drops any fraction, and leading zeros are not kept. For example, digits
        // 5551234 give "5551234". A value of 0 becomes an empty string so the field shows blank
        // rather than "0".
        String phoneNumber = String.valueOf(value.longValue());
        if (phoneNumber.equals("0")) {
            phoneNumber = "";
        }

        mCustomerPhone = phoneNumber;
        mPhoneInputEditText.setText(LocalizationManager.formatPhoneNumber(phoneNumber));
        // Formatting changes the text length, so the cursor is moved to the end again.
        mPhoneInputEditText.setSelection(mPhoneInputEditText.getText().length());
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment numpadFragment) {
        dismissNumberPad();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Keeps a keyboard opened for the email field from staying up after the page is left.
        hideKeyboard();
    }

    @Override
    public DisplayReceiptFragment.EventListener getListener() {
        return (DisplayReceiptFragment.EventListener) super.getListener();
    }

    /**
     * When the current company has the loyalty program enabled and a phone is held, this sets the
     * phone and signUpForLoyalty on whatever option the caller built. For example, pressing No
     * Receipt with a pre-filled phone still sends that phone with signUpForLoyalty true.
     */
    private void sendReceiptOptionsToServer(CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions receiptOptions) {
        DBCompany company = DBCompany.currentCompany();
        boolean isLoyaltyProgramAvailable = company != null && company.isLoyaltyProgramEnabled();

        if (isLoyaltyProgramAvailable) {
            if (!TextUtils.isEmpty(mCustomerPhone) && !TextUtils.isEmpty(mCustomerPhone)) {
                receiptOptions.phone = mCustomerPhone;
                receiptOptions.signUpForLoyalty = true;
            }
        }

        CustomerDisplayClient.getInstance().sendReceiptOptions(mOrderInfo, receiptOptions);
    }

    /*
     * Display settings
     */

    public void invalidateView() {
        // Returns early until both the view and the order exist, so setOrderInfo and onViewCreated
        // can call this in either order.
        OrderInfo orderInfo = getOrderInfo();

        if (getView() == null || orderInfo == null) {
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        CustomerInfo customerInfo = orderInfo.getCustomerInfo();
        boolean isSmsReceiptsEnabled = company != null && company.isSmsReceiptsEnabled();
        mCustomerHasEmail = customerInfo != null && !TextUtils.isEmpty(customerInfo.getCustomerEmail());

        if (mCustomerHasEmail) {
            mEmailInputEditText.setText(customerInfo.getCustomerEmail());
        }

        // The field shows the redacted number while mCustomerPhone keeps the full one for sending.
        mPhoneInputEditText.setText(LocalizationManager.redactPhoneNumber(mCustomerPhone));

        // The phone row is shown only when the company has SMS receipts enabled.
        mPhoneInputContainer.setVisibility(isSmsReceiptsEnabled ? View.VISIBLE : View.GONE);
        mEmailInputContainer.setVisibility(mCustomerHasEmail ? View.VISIBLE : View.GONE);

        // The total includes the tip. For example, a total of 20.00 with a tip of 3.00 shows 23.00
        // in customer_display_total_paid.
        mTotalTextView.setText(getString(R.string.customer_display_total_paid,
                Money.formatCurrency(orderInfo.getTotal() + orderInfo.getPaymentTipAmount())));
        // The print button is hidden when the order prints automatically. Otherwise it is shown in
        // the customer display app configuration, or when a default printer exists.
        boolean showPrintButton = !orderInfo.isAutoPrintReceiptEnabled() &&
                (Settings.isCustomerDisplayAppConfig() || DeviceManager.getDefaultPrinter() != null);
        mPrintReceiptButton.setVisibility(showPrintButton ? View.VISIBLE : View.GONE);
    }

    /*
     * Events
     */

    private void sendValidContactDetails() {
        // Both the email and phone buttons end here, so the options carry the held phone and the
        // typed email, the email only if it validates and otherwise null.
        String enteredEmail = mEmailInputEditText.getText().toString();
        String customerEmail = LocalizationManager.validateEmail(enteredEmail) ? enteredEmail : null;
        CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions receiptOptions = new CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions();
        receiptOptions.phone = mCustomerPhone;
        receiptOptions.email = customerEmail;

        sendReceiptOptionsToServer(receiptOptions);
        // The listener is told right after sending, without waiting for any reply.
        notifyAboutOrderComplete();
    }

    private void onEmailButtonPressed() {
        String customerEmail = mEmailInputEditText.getText().toString();

        // An invalid email shakes the row and shows a toast; nothing is sent.
        if (!LocalizationManager.validateEmail(customerEmail)) {
            mEmailInputContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
            ICAlertDialog.toastError(R.string.email_format_incorrect);

            return;
        }

        sendValidContactDetails();

        // After sending, the button becomes a disabled check mark and the field shows a
        // confirmation text, so the same receipt cannot be sent twice from here.
        mEmailButton.setText(R.string.ic_check);
        mEmailButton.setTextSize(30);
        mEmailButton.setEnabled(false);
        mEmailInputEditText.setText(R.string.customer_display_receipt_has_been_sent);
        hideKeyboard();
    }

    private void onPhoneButtonPressed() {
        // Checks mCustomerPhone, not the shown text, so a tap on the field with no digits entered
        // leaves null to be rejected.
        if (!mPhoneValidator.validate(mCustomerPhone)) {
            ICAlertDialog.toastError(LocalizationManager.getString(R.string.phone_format_incorrect));
            mPhoneInputContainer.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));

            return;
        }

        sendValidContactDetails();

        mPhoneButton.setText(R.string.ic_check);
        mPhoneButton.setTextSize(50);
        mPhoneButton.setEnabled(false);
        mPhoneInputEditText.setText(R.string.customer_display_receipt_has_been_sent);
        // Marks the field as finished; onPhoneNumberFieldClicked checks this type and ignores
        // later taps.
        mPhoneInputEditText.setInputType(InputType.TYPE_NULL);

        // Closes the numpad if it is still open and brings back the receipt buttons.
        dismissNumberPad();
    }

    private void notifyAboutOrderComplete() {
        // A listener is optional; without one the options are still sent.
        if (getListener() != null) {
            getListener().onOrderComplete();
        }
    }

    // Region - Listeners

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
     * Sets noReceipt, but it still goes through sendReceiptOptionsToServer, so a held phone can be
     * attached for loyalty.
     */
    private View.OnClickListener mNoReceiptButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions receiptOptions = new CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions();
            receiptOptions.noReceipt = true;

            sendReceiptOptionsToServer(receiptOptions);
            notifyAboutOrderComplete();
        }
    };

    /**
     * Asks for a printed receipt, through the same loyalty step and completion notice as every
     * other choice.
     */
    private View.OnClickListener mPrintReceiptButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions receiptOptions = new CustomerDisplayProtocol.ContactDetailsMessage.CustomerDisplayReceiptOptions();
            receiptOptions.printReceipt = true;

            sendReceiptOptionsToServer(receiptOptions);
            notifyAboutOrderComplete();
        }
    };

    // Endregion
}
