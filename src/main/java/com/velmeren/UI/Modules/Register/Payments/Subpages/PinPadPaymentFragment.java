/*
 * Runs a card payment through an external PIN pad. The flow fetches the default device, optionally
 * asks for tips, connects, and starts a sale, return or void once the device reports it is
 * connected. Device callbacks drive the screen between the State values and update a connection
 * indicator, mostly by posting work to the UI thread with runOnUiThread. On completion a payment
 * is built from the approved amount and handed to the base class; on error a message is shown, and
 * a timeout triggers an automatic retry. When a previous payment was left unfinished, a dialog
 * lets the user finish it from printed receipt data instead.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCurrency;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Devices.PaymentContext;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.SignatureView;
import com.velmeren.UI.Shared.Controls.FontAwesomeGlyphView;
import com.velmeren.UI.Shared.Forms.FinancialFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

public class PinPadPaymentFragment extends BaseCreditCardPaymentFragment implements PaymentDevice.PinPadTransactionListener {

    @Override
    protected PaymentDevice getPaymentDevice() {
        return mPaymentDevice;
    }

    /**
     * Passes null to setAllowedCardType each time a non-null device is assigned, so this fragment
     * sets no card type of its own.
     */
    protected void setPaymentDevice(PaymentDevice paymentDevice) {
        mPaymentDevice = paymentDevice;
        if (mPaymentDevice != null) {
            mPaymentDevice.setAllowedCardType(null);

        }
    }

    /**
     * Screen modes applied by setState: Error shows the error container, Wait and Tips both show
     * the wait container, Signature shows the signature view, and Default hides all three.
     */
    public enum State {
        Default,
        Error,
        Wait,
        Tips,
        Signature
    }

    /**
     * Each indicator state maps to an icon string resource, and only Connected uses the link icon.
     * Hidden hides the indicator, and Connecting also shows the pulsing glow.
     */
    private enum DeviceConnectionIndicatorState {
        Hidden(R.string.icon_chain_broken),
        Connecting(R.string.icon_chain_broken),
        Connected(R.string.icon_link),
        Disconnected(R.string.icon_chain_broken);

        private int mIconId;

        DeviceConnectionIndicatorState(int iconId) {
            mIconId = iconId;
        }

        private int getIconId() {
            return mIconId;
        }
    }

    /**
     * Shown in the wait text each time setupPinPad runs, so a setWaitingMessage call takes effect
     * on the next setup or retry.
     */
    private int mWaitingMessageResourceId = R.string.cc_payment_waiting_for_pin_pad;
    /**
     * Applied as equal padding on all sides in onCreateView, and only when positive, so it must be
     * set before the view is created.
     */
    private int mMargin;

    private PaymentDevice mPaymentDevice;
    private View mErrorContainer;
    private View mWaitContainer;

    private Button mRetryButton;
    private Button mPrintCustomerCopyButton;
    private Button mPrintMerchantCopyButton;

    private TextView mErrorMessageTextView;
    private TextView mWaitingMessageTextView;

    /**
     * Starts as null, so the first setState call always applies container visibility.
     */
    private State mState;
    /**
     * Stored by onPinPadTransactionCompleted and read by finalizePayment on the UI thread.
     */
    private TransactionInfo mTransactionInfo;

    protected FontAwesomeGlyphView mDeviceStatusIndicator;
    private FontAwesomeGlyphView mDeviceStatusIndicatorGlow;
    /**
     * setupPinPad reads this to avoid showing Connecting while the device is already Connected.
     */
    private DeviceConnectionIndicatorState mDeviceState;

    private SignatureView mSignatureView;

    public PinPadPaymentFragment() {
        setNavigationBarVisible(false);
    }

    public void setMargin(int margin) {
        mMargin = margin;
    }
    public void setWaitingMessage(int resourceId) {
        mWaitingMessageResourceId = resourceId;
    }

    protected State getState() {
        return mState;
    }

    /**
     * The button visibility is reset on every call, even when the state does not change: retry
     * appears only in Error, and both print buttons are always hidden. The containers and the
     * customer display message change only on a real transition, so a second Error with a new
     * message pushes nothing new to the display.
     */
    protected void setState(State newState) {
        boolean showErrorContainer = (newState == State.Error);
        boolean showWaitContainer = (newState == State.Wait || newState == State.Tips);

        mRetryButton.setVisibility(showErrorContainer ? View.VISIBLE : View.GONE);

        if (mPrintCustomerCopyButton != null) {
            mPrintCustomerCopyButton.setVisibility(View.GONE);
        }

        if (mPrintMerchantCopyButton != null) {
            mPrintMerchantCopyButton.setVisibility(View.GONE);
        }

        if (mState == newState) {
            return;
        }

        mState = newState;

        mErrorContainer.setVisibility(showErrorContainer ? View.VISIBLE : View.GONE);
        mWaitContainer.setVisibility(showWaitContainer ? View.VISIBLE : View.GONE);

        mSignatureView.setVisibility(mState == State.Signature ? View.VISIBLE : View.GONE);

        // The error text is matched case-insensitively. For example "Transaction Aborted" gives
        // the cancelled message, while "Declined" gives the ask-for-help message.
        if (mState == State.Error) {
            String message = mErrorMessageTextView.getText().toString();
            if (message.toLowerCase().contains("cancelled")
                    || message.toLowerCase().contains("canceled")
                    || message.toLowerCase().contains("aborted")) {
                getCustomerDisplay().pushMessage(R.string.cc_payment_transaction_cancelled, true);
            } else {
                getCustomerDisplay().pushMessage(R.string.cc_payment_transaction_failed_ask_for_help, true);
            }
        }
    }

    /**
     * A cancel is refused while the fragment shows its own signature view. In Wait it goes to the
     * device instead of the base class: if the customer display is collecting a signature, that
     * state is popped and the signature is answered with null; otherwise the device transaction is
     * cancelled. Any other state, or a missing device, falls through to the base cancel.
     */
    @Override
    public void requestToCancelPayment() {
        if (mState == State.Signature) {
            ICAlertDialog.warning(R.string.please_finish_the_transaction);
            return;
        }

        if (mState == State.Wait) {
            if (getCustomerDisplay().getState() == CustomerDisplayServer.State.SIGNATURE) {
                getCustomerDisplay().popState();
                if (mPaymentDevice != null) {
                    // change Signature State to Cancel state
                    mPaymentDevice.confirmSignature(null);
                    return;
                }
            } else if (mPaymentDevice != null) {
                mPaymentDevice.cancelTransaction();
                return;
            }
        }

        super.requestToCancelPayment();
    }

    /**
     * Refreshes the title only when a view exists, since invalidateView ignores calls made before
     * onCreateView.
     */
    @Override
    public void setRequestedPaymentAmount(double requestedPaymentAmount) {
        super.setRequestedPaymentAmount(requestedPaymentAmount);
        invalidateView();
    }

    @Override
    public void setTipAmount(double tipAmount) {
        super.setTipAmount(tipAmount);
        invalidateView();
    }

    /**
     * Disconnects the device before the base teardown, so no connection outlives the view.
     */
    @Override
    public void onDestroyView() {
        if (mPaymentDevice != null) {
            mPaymentDevice.disconnect();
        }

        super.onDestroyView();
    }

    /**
     * The layout comes from getLayoutResId, so any replacement layout must contain every id looked
     * up here. The two print buttons are optional and are null-checked wherever they are used; the
     * other views are used without checks.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);

        mPaymentTitleTextView = view.findViewById(R.id.paymentTitle);
        mPaymentTotalTextView = view.findViewById(R.id.paymentTotal);

        mDeviceStatusIndicator = view.findViewById(R.id.deviceStatusIndicator);
        mDeviceStatusIndicatorGlow = view.findViewById(R.id.deviceStatusIndicatorGlow);

        mErrorContainer = view.findViewById(R.id.errorContainer);
        mWaitContainer = view.findViewById(R.id.waitContainer);

        mErrorMessageTextView = view.findViewById(R.id.errorMessageTextView);
        mRetryButton = view.findViewById(R.id.retryButton);
        mPrintCustomerCopyButton = view.findViewById(R.id.printCustomerCopyButton);
        mPrintMerchantCopyButton = view.findViewById(R.id.printMerchantCopyButton);
        mWaitingMessageTextView = view.findViewById(R.id.waitingMessageTextView);
        mSignatureView = view.findViewById(R.id.signature_view);

        mRetryButton.setOnClickListener(mRetryButtonListener);
        if (mPrintCustomerCopyButton != null) {
            mPrintCustomerCopyButton.setOnClickListener(mCustomerReceiptButtonListener);
        }
        if (mPrintMerchantCopyButton != null) {
            mPrintMerchantCopyButton.setOnClickListener(mMerchantReceiptButtonListener);
        }
        mErrorMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
        mSignatureView.setListener(this);

        // The device is fetched again for each new view and may be null; onViewCreated handles
        // that case by showing Error.
        setPaymentDevice(DeviceManager.getDefaultPaymentDevice());

        if (mMargin > 0) {
            view.setPadding(mMargin, mMargin, mMargin, mMargin);
        }

        // Must come after the indicator views are found, because setDeviceConnectionState uses
        // both of them directly.
        setDeviceConnectionState(DeviceConnectionIndicatorState.Disconnected);

        return view;
    }

    /**
     * Order matters here: a kept Error state stops the flow, then a missing device sets Error,
     * then Default is set. If promptForTips returns true, setup waits for onTipsReceived;
     * otherwise setupPinPad runs at once. A failed tip request falls back to a localized message
     * when the exception or its message is null.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (mState == State.Error) {
            // An error state set earlier is kept as is
            return;
        }

        if (mPaymentDevice == null) {
            mErrorMessageTextView.setText(R.string.cc_payment_processing_unavailable);
            setState(State.Error);
            return;
        }

        setState(State.Default);

        if (promptForTips(new Callback() {
            @Override
            public void onError(Exception exception) {
                String errorMessage = exception == null || exception.getMessage() == null
                        ? LocalizationManager.getString(R.string.pinpad_tips_request_failed)
                        : exception.getMessage();
                onPinPadError(errorMessage);
            }
        })) {
            return;
        }

        setupPinPad();
    }

    /**
     * The context, listener and payment method are set on the device before any branch, so the
     * receipt dialog and the later callbacks both see them. The transaction itself is not started
     * here; it starts in onPinPadConnected after connect() succeeds.
     */
    private void setupPinPad() {
        if (mPaymentDevice == null) {
            mErrorMessageTextView.setText(R.string.cc_payment_processing_unavailable);
            setState(State.Error);
            return;
        }

        mPaymentDevice.setContext(getActivity());
        mPaymentDevice.setTransactionListener(PinPadPaymentFragment.this);
        mPaymentDevice.setPaymentMethod(getPaymentMethod());

        // An unfinished previous payment on a device that can print receipts shows the restoration
        // dialog instead of connecting.
        if (isPreviousPaymentUnfinished() && mPaymentDevice.canPrintReceipts()) {
            requestPrintedReceiptInfoIfAny();
            return;
        }

        if (mDeviceState != DeviceConnectionIndicatorState.Connected) {
            setDeviceConnectionState(DeviceConnectionIndicatorState.Connecting);
        }

        getCustomerDisplay().pushMessage(R.string.cc_payment_waiting_for_pin_pad, false);

        mWaitingMessageTextView.setText(mWaitingMessageResourceId);
        setState(State.Wait);

        mPaymentDevice.connect();
    }

    /**
     * Builds a non-cancelable dialog with three ways out: submit the receipt amount and auth code,
     * clear the in-progress info and run setup again on the terminal, or cancel, which only logs
     * and leaves the device unconnected.
     */
    private void requestPrintedReceiptInfoIfAny() {
        DBEmployee employee = DBEmployee.getCurrentUser();
        String userInfo = (employee != null) ? employee.toString() : String.valueOf(UserSession.getInstance().getCurrentUserId());
        LogManager.log("User %s is requested to enter payment details from receipt", userInfo);
        DeviceManager.recordAnalyticsEvent("payment_incomplete");

        final DBPayment.PaymentInProgressInfo paymentInProgressInfo = getPaymentInProgressInfo();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.transaction_restoration);

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Without an inflater, no dialog is shown and the method returns after logging.
        if (inflater == null) {
            LogManager.log("Failed to create inflater.");
            return;
        }

        View dialogView = inflater.inflate(R.layout.receipt_data, (ViewGroup) getView(), false);

        final FinancialFormItem amountItem = (FinancialFormItem)dialogView.findViewById(R.id.amount_item);
        amountItem.setValue(paymentInProgressInfo.amount);
        amountItem.setFragmentManager(getChildFragmentManager());

        final TextInputFormItem authCodeItem = (TextInputFormItem)dialogView.findViewById(R.id.auth_code_item);

        builder.setView(dialogView);

        // A null listener here is replaced after show(), so a failed validation keeps the dialog
        // open instead of letting the default handler dismiss it.
        builder.setPositiveButton(R.string.app_general_submit, null);

        builder.setNeutralButton(R.string.proceed_on_terminal, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogManager.log("User %s selected Re-Process the payment", userInfo);
                setPaymentInProgressInfo(null);
                setupPinPad();
            }
        });

        builder.setNegativeButton(R.string.app_general_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                LogManager.log("User %s cancelled the 'Enter Authcode' dialog", userInfo);
            }
        });

        final AlertDialog dialog = builder.create();
        // Prevents dismissal by back or an outside touch, so one of the three buttons must be
        // chosen.
        dialog.setCancelable(false);
        dialog.show();

        Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                amountItem.clearFocus();
                authCodeItem.clearFocus();

                Double amount = amountItem.getValue();
                String authCode = authCodeItem.getValue();

                // Validation uses the amount rounded to cents and rejects zero or below. An empty
                // auth code is rejected next.
                double roundedAmount = Money.roundToCents(amount);
                if (roundedAmount <= 0) {
                    amountItem.showFailedValidationState();
                    return;
                }

                if (TextUtils.isEmpty(authCode)) {
                    authCodeItem.showFailedValidationState();
                    return;
                }

                LogManager.log("User %s entered amount: %s, auth code: '%s' to the 'Enter Authcode' dialog",
                        userInfo, Money.formatCurrency(roundedAmount), authCode);
                DeviceManager.recordAnalyticsEvent("payment_recovered");

                // The unrounded entered amount is written into the in-progress info; the rounded
                // value is only used for validation and the log.
                paymentInProgressInfo.amount = amount;
                mPaymentDevice.finishPaymentByReceiptData(paymentInProgressInfo, authCode);
                dialog.dismiss();
            }
        });
    }

    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        updateTitle();
    }

    /**
     * Tells the listener about the retry before reconnecting, since setupPinPad moves the state
     * back to Wait.
     */
    private void retryPayment() {
        notifyListenerOfPaymentRetry();
        setupPinPad();
    }

    /**
     * Tips uses the wait container, and the connection indicator is hidden while tips are
     * collected.
     */
    @Override
    protected void onWaitingForTips() {
        setState(State.Tips);
        setDeviceConnectionState(DeviceConnectionIndicatorState.Hidden);
    }

    /**
     * Tips that arrive outside the Tips state are logged and dropped. Otherwise the customer
     * display and the base class are updated before setup starts the device flow.
     */
    @Override
    protected void onTipsReceived(double tipAmount) {
        if (getState() != State.Tips) {
            LogManager.log("WARNING! Tips received unexpectedly");
            return;
        }

        getCustomerDisplay().updateTipState(null, tipAmount);
        super.onTipsReceived(tipAmount);
        setupPinPad();
    }

    /**
     * A signature that arrives after an error is not forwarded to the device.
     */
    @Override
    protected void onSignatureReceived(String signature) {
        super.onSignatureReceived(signature);

        if (mState != State.Error) {
            mPaymentDevice.confirmSignature(signature);
        }
    }

    /**
     * Voiding an original payment reports it as cancelled. Otherwise the payment uses the device's
     * approved amount, not the requested one, plus the stored transaction info.
     */
    private void finalizePayment() {
        if (getOriginalPayment() != null && getOriginalPayment().isVoid()) {
            notifyListenerOfCancelledPayment(getOriginalPayment());
            return;
        }

        DBPayment payment = preparePayment(mTransactionInfo.mApprovedAmount);
        payment.setPaymentTransactionInfo(mTransactionInfo);
        finalizePayment(payment);
    }

    /**
     * Runs on the UI thread after connection and does nothing in Error or without a device.
     */
    private void initiatePinPadTransaction() {
        if (mState == State.Error || mPaymentDevice == null) {
            return;
        }

        setState(State.Wait);

        double paymentAmount = getFullPaymentAmount();
        // Only a positive amount is negated for refunds; for example a refund of 25.00 is sent as
        // -25.00, while a zero amount stays zero.
        double amount = paymentAmount * (paymentAmount > 0 && isRefund() ? -1 : 1);

        DBPayment originalPayment = getOriginalPayment();
        DBOrder order = getOrder();

        if (order != null) {
            mPaymentDevice.setPaymentContext(createPaymentContextFromOrder(order));
        }

        // A void sends the original payment's own amount; a return sends the computed, possibly
        // negated, amount against the original transaction info; with no original payment a new
        // sale begins.
        if (originalPayment != null) {
            if (originalPayment.isVoid()) {
                mPaymentDevice.voidTransaction(originalPayment.getPaymentTransactionInfo(), originalPayment.paymentAmount);
            } else {
                mPaymentDevice.returnTransactionById(originalPayment.getPaymentTransactionInfo(), amount);
            }
        } else {
            mPaymentDevice.beginTransactionWithAmount(amount);
        }
    }

    /**
     * Gathers per-order settings for the device: the reference number, the in-progress info,
     * separate tip storage, the currency code, and the tip converted to cents by the device. The
     * currency code is null when either the company or its currency is missing, and a token is
     * requested only when the company enables token processing and the order's customer is valid.
     */
    private PaymentContext createPaymentContextFromOrder(DBOrder order) {
        PaymentContext paymentContext = new PaymentContext();
        paymentContext.setUserTransactionRefNum(getTransactionRefNumForOrder(order));
        paymentContext.setPaymentInProgressInfo(getPaymentInProgressInfo());

        DBCompany company = DBCompany.currentCompany();
        paymentContext.setShouldStoreTipsSeparately(company != null && company.isTipAdjustEnabled());

        DBCurrency currency = company != null ? company.getCurrency() : null;
        paymentContext.setCurrencyCode(currency != null ? currency.currencyCode : null);

        paymentContext.setTipAmount(mPaymentDevice.getPaymentAmountInCents(getTipAmount()));

        DBCustomer customer = order.getCustomer();
        paymentContext.setShouldRequestToken(company != null && company.isTokenCreditCardProcessingEnabled() && DBCustomer.isValidCustomer(customer));

        return paymentContext;
    }

    /**
     * The transaction is started only after the device reports it is connected, and both steps run
     * on the UI thread.
     */
    @Override
    public void onPinPadConnected() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setDeviceConnectionState(DeviceConnectionIndicatorState.Connected);
                initiatePinPadTransaction();
            }
        });
    }

    @Override
    public void onPinPadDisconnected() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setDeviceConnectionState(DeviceConnectionIndicatorState.Disconnected);
            }
        });
    }

    /**
     * Unlike the other callbacks, this one updates the customer display without switching to the
     * UI thread.
     */
    @Override
    public void onPinPadReady() {
        getCustomerDisplay().pushMessage(R.string.cc_payment_pin_pad_ready_for_card, false);
    }

    /**
     * A "..." suffix is appended. Warnings become an error toast and leave the waiting text
     * unchanged; other messages replace the waiting text.
     */
    @Override
    public void onPinPadMessageReceived(final String message, final boolean isWarning) {
        final String formattedMessage = message + "...";
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isWarning) {
                    ICAlertDialog.toastError(formattedMessage);
                } else {
                    mWaitingMessageTextView.setText(formattedMessage);
                }
            }
        });
    }

    /**
     * Since canCaptureSignature implies requireSignature, the first branch is taken exactly when
     * no signature is required. The device is then told to print for a signature, and after 2000
     * ms the signature is confirmed with an empty string. When a signature is required, the
     * customer display collects it if it can; otherwise the fragment's own signature view is
     * shown.
     */
    @Override
    public void onPinPadSignatureRequested() {
        boolean requireSignature = DBCompany.requireSignature();
        boolean canCaptureSignature = requireSignature && DBCustomerDisplay.canCaptureSignature();

        if (!canCaptureSignature && !requireSignature) {
            onPinPadMessageReceived("Signature verification is required, please print receipt to capture signature at the end of the transaction", false);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPaymentDevice.confirmSignature("");
                }
            }, 2000); // confirm with an empty signature after 2 seconds
            return;
        }

        if (canCaptureSignature) {
            getCustomerDisplay().pushState(CustomerDisplayServer.State.SIGNATURE);
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setState(PinPadPaymentFragment.State.Signature);
                }
            });
        }
    }

    /**
     * The device is disconnected first. The fragment's tip is added to the tip in the transaction
     * info, so a reported tip of 0 with a fragment tip of 3.00 gives 3.00. finalizePayment then
     * runs on the UI thread.
     */
    @Override
    public void onPinPadTransactionCompleted(TransactionInfo transactionInfo) {
        mPaymentDevice.disconnect();

        mTransactionInfo = transactionInfo;
        mTransactionInfo.mTipAmount += getTipAmount();

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finalizePayment();
            }
        });
    }

    /**
     * A null message is shown as the localized unknown error, but the listener receives the
     * original errorMessage. A message containing "timeout" or "timed out", such as "Connection
     * timed out", is recorded as a timeout. After Error is shown, retryPayment then runs at once
     * and sets up the device again.
     */
    @Override
    public void onPinPadError(final String errorMessage) {
        mPaymentDevice.disconnect();

        final String message = errorMessage != null ? errorMessage : LocalizationManager.getString(R.string.error_unknown);
        LogManager.log("Pinpad transaction error: %s", message);
        String lowerCasedMessage = message.toLowerCase();
        final boolean isTimeout = lowerCasedMessage.contains("timeout") || lowerCasedMessage.contains("timed out");
        setLastPaymentTimedOut(isTimeout);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setDeviceConnectionState(DeviceConnectionIndicatorState.Disconnected);

                mErrorMessageTextView.setText(message);
                setState(State.Error);
                notifyListenerOfPaymentError(errorMessage);

                if (isTimeout) {
                    retryPayment();
                }
            }
        });
    }

    /**
     * Any running glow animation kept in the glow view's tag is stopped first. Its listeners are
     * removed before end(), otherwise the end callback would restart the loop. The glow shows only
     * while Connecting.
     */
    private void setDeviceConnectionState(DeviceConnectionIndicatorState deviceState) {
        mDeviceState = deviceState;

        if (mDeviceStatusIndicatorGlow.getTag() != null) {
            final AnimatorSet animationSet = (AnimatorSet)mDeviceStatusIndicatorGlow.getTag();
            animationSet.removeAllListeners();
            animationSet.end();
            animationSet.cancel();
        }

        boolean showDeviceStatusIndicator = mDeviceState != DeviceConnectionIndicatorState.Hidden;
        final boolean showDeviceStatusIndicatorGlow = showDeviceStatusIndicator && mDeviceState == DeviceConnectionIndicatorState.Connecting;

        mDeviceStatusIndicator.setVisibility(showDeviceStatusIndicator ? View.VISIBLE : View.GONE);
        mDeviceStatusIndicatorGlow.setVisibility(showDeviceStatusIndicatorGlow ? View.VISIBLE : View.GONE);

        mDeviceStatusIndicator.setIcon(mDeviceState.getIconId());
        mDeviceStatusIndicatorGlow.setIcon(mDeviceState.getIconId());

        if (mDeviceState == DeviceConnectionIndicatorState.Connecting) {
            startDeviceConnectingAnimation();
        }
    }

    /**
     * One cycle fades the glow out and then back in, 300 ms each, or 600 ms per loop. The end
     * listener restarts the set, so it loops until setDeviceConnectionState removes its listeners.
     * The tag is how that later call finds it.
     */
    private void startDeviceConnectingAnimation() {
        ObjectAnimator fadeOutAnimation = ObjectAnimator.ofFloat(mDeviceStatusIndicatorGlow, "alpha", 0.8f, 0.0f);
        fadeOutAnimation.setDuration(300);
        ObjectAnimator fadeInAnimation = ObjectAnimator.ofFloat(mDeviceStatusIndicatorGlow, "alpha", 0.0f, 0.8f);
        fadeInAnimation.setDuration(300);

        final AnimatorSet animationSet = new AnimatorSet();
        animationSet.play(fadeInAnimation).after(fadeOutAnimation);

        animationSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animationSet.start();
            }
        });
        animationSet.start();

        mDeviceStatusIndicatorGlow.setTag(animationSet);
    }

    /**
     * Retry reruns the whole setup, including the restoration check and a reconnect.
     */
    private View.OnClickListener mRetryButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            retryPayment();
        }
    };

    private View.OnClickListener mCustomerReceiptButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    private View.OnClickListener mMerchantReceiptButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    /**
     * Subclasses may return another layout here; it must provide the views that onCreateView
     * requires.
     */
    protected int getLayoutResId() {
        return R.layout.fragment_pin_pad_payment;
    }
}
