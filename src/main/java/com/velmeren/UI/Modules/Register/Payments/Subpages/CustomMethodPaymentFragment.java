/*
 * Handles payments through a configured custom payment method, reusing the code-entry and
 * web-payment flow of GiftCardBasedPaymentFragment. The custom method record is looked up from the
 * payment method's custom id and cached. Its flags decide whether a code field, an auth code, a
 * signature or the raincheck behaviour applies. Gift-card-based methods go through the parent's
 * processPayment with a task built in createWebPaymentTask. Other methods build a payment locally,
 * and onPaymentPrepared attaches the signature and any auth code. For raincheck refunds with golf
 * features enabled, the certificate number is fetched from the server or generated at random, and
 * manual entry is disabled.
 */
package com.velmeren.UI.Modules.Register.Payments.Subpages;

import android.app.Activity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.velmeren.Configuration.PaymentMethod;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomPaymentMethod;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBPartner;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.GetNextRaincheckCertificateNumberTask;
import com.velmeren.Syncronization.Specific.WebPaymentTask;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.UI.Shared.Components.SignatureView;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CustomMethodPaymentFragment extends GiftCardBasedPaymentFragment {
    /**
     * Bound in performAdditionalSetup; it is null before that, which is why setState checks it.
     */
    private SignatureView mSignatureView;
    private DBCustomPaymentMethod mCustomPaymentMethod;

    /**
     * Loads the record once and caches it. If the custom id is null or no record is found, the
     * field stays null and the lookup is tried again on the next call. Every is* helper below
     * treats null as false.
     */
    private DBCustomPaymentMethod getCustomPaymentMethod() {
        if (mCustomPaymentMethod == null) {
            PaymentMethod paymentMethod = getPaymentMethod();
            if (paymentMethod != null) {
                Integer customId = paymentMethod.getCustomId();
                if (customId != null) {
                    mCustomPaymentMethod = DBCustomPaymentMethod.findById(DBCustomPaymentMethod.class, customId);
                }
            }
        }

        return mCustomPaymentMethod;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_custom_payment;
    }

    @Override
    protected void setState(BaseProcessingPaymentFragment.State state) {
        super.setState(state);

        // The signature pad is switched only when a signature is required and the view is bound.
        // It shows Wait whenever input is not allowed.
        if (isSignatureVisible() && mSignatureView != null) {
            mSignatureView.setState(isInputAllowed()
                    ? SignatureView.State.Default
                    : SignatureView.State.Wait);
        }
    }

    @Override
    protected void performAdditionalSetup(View view) {
        View signatureContainer = view.findViewById(R.id.signature_container);
        mSignatureView = (SignatureView) view.findViewById(R.id.signature_view);

        final DBPartner partner = DBPartner.currentPartner();
        final DBCompany company = DBCompany.currentCompany();
        boolean requireSignature = isSignatureVisible();
        boolean isGiftCard = isGiftCardPayment();
        boolean isRaincheck = isRaincheckPayment();
        boolean requireAuthCode = isAuthCodeRequired();
        // Automatic numbering needs all of the following: a current partner with golf features, a
        // refund, and the raincheck method. When it applies, the code field is disabled below.
        final boolean shouldGenerateNextRaincheckNumber = partner != null && partner.isGolfFeaturesEnabled && isRefund() && isRaincheck;
        boolean canCaptureSignature = DBCustomerDisplay.canCaptureSignature();

        // The on-device pad is shown only when the customer display cannot capture signatures.
        // Otherwise the SIGNATURE state is pushed to the display at the end of this method.
        signatureContainer.setVisibility(requireSignature && !canCaptureSignature ? View.VISIBLE : View.GONE);

        mSignatureView.setListener(this);

        // The hint follows a priority order: raincheck first, then auth code, then the gift card
        // prompt.
        mCodeEditText.setVisibility((isGiftCard || requireAuthCode) ? View.VISIBLE : View.GONE);
        mCodeEditText.setImeActionLabel(LocalizationManager.getString(R.string.close_keyboard), EditorInfo.IME_ACTION_DONE);
        mCodeEditText.setHint(isRaincheck ? R.string.rain_check_code_prompt : (requireAuthCode ? R.string.auth_code_enter : R.string.gift_card_code_prompt));
        mCodeEditText.setIconString((isRaincheck || requireAuthCode) ? "ic_confirmation_number" : "ic_card_giftcard");
        mCodeEditText.setShowClearIconWhenNotInFocus(true);
        mCodeEditText.setSingleLine();
        mCodeEditText.setEnabled(!shouldGenerateNextRaincheckNumber);
        // Clearing the field also clears the key-input handler's buffer, so buffered keys are not
        // added back after a clear.
        mCodeEditText.setListener(new ClearableEditText.Listener() {
            @Override
            public void didClearText() {
                KeyInputReadyFrameLayout keyInputHandler = getKeyInputHandler();
                if (keyInputHandler != null) {
                    keyInputHandler.clearBuffer();
                }
            }
        });
        // Done only hides the keyboard. An Enter key-up starts processPayment and returns false,
        // so that event is reported as not consumed; every other event returns true.
        mCodeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard();
                }

                boolean success = true;
                if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        processPayment();
                        success = false;
                    }
                }
                return success;
            }
        });

        if (shouldGenerateNextRaincheckNumber) {
            // The server is asked for the next number only when the company has a raincheck
            // starting number; otherwise a random number is filled in at once.
            if (company != null && company.raincheckStartingNumber != null) {
                mActionButton.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                mCodeEditText.setHint(R.string.rain_check_retrieving_next_number);

                // While the request runs, the action button is hidden and the progress bar and
                // retrieval hint are shown. The Runnable below restores them.
                GetNextRaincheckCertificateNumberTask task = new GetNextRaincheckCertificateNumberTask(new GetNextRaincheckCertificateNumberTask.GetNextRaincheckCertificateNumberCompletionListener() {
                    @Override
                    public void onGetNextRaincheckCertificateNumberCompleted(boolean success, String errorMessage, final String nextCertificateNumber) {
                        String finalCertificateNumber = nextCertificateNumber;
                        // A failed or empty result falls back to a random number, so the field
                        // never ends up blank.
                        if (!success || TextUtils.isEmpty(finalCertificateNumber)) {
                            ICAlertDialog.toastError("Enable to retrieve next certificate number. Random number was generated");
                            finalCertificateNumber = String.valueOf(SyncableEntity.getRandomNumber());
                        }

                        final String certificateNumber = finalCertificateNumber;
                        Activity activity = getActivity();
                        // If the fragment has lost its activity by the time the callback runs, the
                        // result is dropped and no views are touched.
                        if (activity == null) {
                            return;
                        }
                        // The view changes are posted to the UI thread because the callback's
                        // thread is not fixed here.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mActionButton.setVisibility(View.VISIBLE);
                                mProgressBar.setVisibility(View.GONE);
                                mCodeEditText.setText(certificateNumber);
                            }
                        });
                    }
                });

                task.execute();
            } else {
                mCodeEditText.setText(String.valueOf(SyncableEntity.getRandomNumber()));
            }
        }

        if (requireSignature && canCaptureSignature) {
            CustomerDisplayServer.getInstance().pushState(CustomerDisplayServer.State.SIGNATURE);
        }
    }

    @Override
    protected String getPaymentMethodTitle() {
        // For a raincheck refund the title uses gift_card_total; for a raincheck sale it uses
        // rain_check_total.
        if (isRaincheckPayment())
            return LocalizationManager.getString(isRefund() ? R.string.gift_card_total : R.string.rain_check_total);
        return super.getPaymentMethodTitle();
    }

    @Override
    protected String getActionButtonTitle() {
        if (isRefund() && isRaincheckPayment())
            return LocalizationManager.getString(R.string.rain_check_refund);
        return super.getActionButtonTitle();
    }

    private boolean isAuthCodeRequired() {
        // An auth code is never required for gift-card-based methods, so the code field serves one
        // purpose at a time.
        return getCustomPaymentMethod() != null && getCustomPaymentMethod().requireAuthCode && !isGiftCardPayment();
    }

    private boolean isSignatureVisible() {
        return getCustomPaymentMethod() != null && getCustomPaymentMethod().requireSignature;
    }

    private boolean isGiftCardPayment() {
        return getCustomPaymentMethod() != null && getCustomPaymentMethod().isGiftCardBased;
    }

    private boolean isRaincheckPayment() {
        DBCompany company = DBCompany.currentCompany();
        PaymentMethod paymentMethod = getPaymentMethod();

        // The method counts as a raincheck only if it is gift-card based and its custom id equals
        // the company's raincheck method id. For example, ids 7 and 7 give true. equals is used
        // because both ids are Integer objects.
        return isGiftCardPayment()
                && company != null
                && company.isRaincheckEnabled
                && paymentMethod != null
                && paymentMethod.getCustomId() != null
                && paymentMethod.getCustomId().equals(company.raincheckCustomPaymentMethodId);
    }

    @Override
    public boolean validate() {
        // Parent validation is consulted only when a code is needed; otherwise this part is true.
        // A required signature must also be non-empty: with no code needed and an empty required
        // signature, the result is true AND false, which is false.
        boolean result = !(isGiftCardPayment() || isAuthCodeRequired())
                || super.validate();

        if (isSignatureVisible()) {
            result &= !TextUtils.isEmpty(getSignature());
        }

        return result;
    }

    @Override
    protected void onCodeValueChanged(String code) {
        // Code input is ignored while input is not allowed. When an auth code is required, the
        // received code is also written into the field.
        if (!isInputAllowed())
            return;

        super.onCodeValueChanged(code);

        if (mCodeEditText != null && isAuthCodeRequired()) {
            mCodeEditText.setText(code);
        }
    }

    @Override
    public void processPayment() {
        hideKeyboard();

        // Non-gift-card methods skip the web call. They prepare a payment for the requested amount
        // and go straight to onPaymentPrepared.
        if (isGiftCardPayment()) {
            super.processPayment();
        } else {
            DBPayment payment = preparePayment(getRequestedPaymentAmount());
            onPaymentPrepared(payment);
        }
    }

    @Override
    protected void onPaymentPrepared(DBPayment payment) {
        // The signature is attached in every case, as whatever getSignature returns.
        payment.signature = getSignature();

        if (isAuthCodeRequired()) {
            // The auth code is stored three ways: as the authorization code, as a map, and as a
            // JSON string. A code of "AB12" is stored as {"code":"AB12"}.
            payment.authorizationTransactionCode = getPureCode();

            HashMap<String, Object> map = new HashMap<>();
            map.put("code", payment.authorizationTransactionCode);
            payment.setExternalTransactionDataMap(map);

            JSONObject jsonData = new JSONObject(map);
            payment.externalTransactionData = jsonData.toString();
        }

        super.onPaymentPrepared(payment);
    }

    @Override
    protected WebPaymentTask.WebPaymentType getGiftCardWebPaymentType() {
        return isGiftCardPayment() ? WebPaymentTask.WebPaymentType.GiftCard : super.getGiftCardWebPaymentType();
    }

    @Override
    protected int getWaitingMessage(WebPaymentTask.WebPaymentType paymentType) {
        return isRaincheckPayment() ? R.string.rain_check_processing : super.getWaitingMessage(paymentType);
    }

    @Override
    protected WebPaymentTask createWebPaymentTask(WebPaymentTask.WebPaymentType type, Map<String, Object> extraData) {
        // Only gift-card-based methods get a task. It carries the current user id, the custom
        // method id, the requested amount and the refund flag, and reports back to this fragment.
        // Every other method gets null.
        if (isGiftCardPayment()) {
            return new WebPaymentTask(type,
                    UserSession.getInstance().getCurrentUserId(),
                    getCustomPaymentMethod().id,
                    getRequestedPaymentAmount(),
                    isRefund(),
                    true,
                    extraData,
                    this);
        } else {
            return null;
        }
    }

    @Override
    protected String getPureCode() {
        // Strips formatting from the entered code through LocalizationManager.removeFormatting
        // before it is stored or sent.
        return LocalizationManager.removeFormatting(getCode());
    }

    @Override
    protected void onSignatureReceived(String signature) {
        super.onSignatureReceived(signature);
        // A received signature triggers the action button as if it had been tapped, so the payment
        // goes on without a second tap.
        onActionButtonClicked();
    }
}
