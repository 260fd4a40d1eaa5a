/*
 * Checks a gift card's balance either on the payment terminal or through a web request, chosen by
 * whether the current company's gift card provider is terminal-based. processPayment picks the
 * path; each path sets State.Wait, then on success stores the balance and sets State.Result, or
 * calls reportError. invalidateView redraws the progress bar, button text, balance labels and
 * input mode from the state. requestToCancelPayment stops a running web task and, in terminal
 * mode, detaches from and cancels the terminal operation; resetToInitialState uses it before
 * returning to State.Default.
 */
package com.velmeren.UI.Modules.Register.Subpages.GiftCard;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.GiftCardOperationTask;
import com.velmeren.UI.Modules.Register.Payments.BaseProcessingPaymentFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftCardBalanceFragment extends BaseProcessingPaymentFragment {
    /**
     * Non-null only while a web request runs; its own callbacks and requestToCancelPayment clear
     * it.
     */
    private GiftCardOperationTask mGiftCardTask;
    private KeyInputReadyFrameLayout mCodeEntryContainer;
    /**
     * Balance in currency units; the terminal's value is converted from cents before it is stored
     * here.
     */
    protected double mGiftCardRemainingAmount;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gift_card_balance;
    }

    @Override
    protected String getIconForCodeField() {
        return "ic_card_giftcard";
    }

    @Override
    protected int getHintForCodeField() {
        return isTerminalBased() ? R.string.gift_card_terminal_prompt : R.string.gift_card_code_prompt;
    }

    @Override
    protected void updateControlsVisibility() {
        // NOOP
    }

    @Override
    public void processPayment() {
        // The code is read in both modes but only the web path sends it.
        String code = getPureCode();

        if (isTerminalBased()) {
            processViaTerminal();
        } else {
            Map<String, Object> params = new HashMap<>();
            params.put(GiftCardOperationTask.PARAM_CODE, code);
            processViaWeb(params);
        }
    }

    @Override
    public boolean validate() {
        // In terminal mode the card is read by the terminal, so no typed code is needed; the web
        // path needs a non-empty code.
        return isTerminalBased() || !TextUtils.isEmpty(getPureCode());
    }

    public double getGiftCardRemainingAmount() {
        return mGiftCardRemainingAmount;
    }

    public void setGiftCardRemainingAmount(double amount) {
        mGiftCardRemainingAmount = amount;
    }

    @Override
    public KeyInputReadyFrameLayout getKeyInputHandler() {
        // No key input handler in terminal mode; in web mode the code entry container handles key
        // input.
        return isTerminalBased() ? null : mCodeEntryContainer;
    }

    @Override
    protected void performAdditionalSetup(View view) {
        setState(State.Default);
    }

    @Override
    protected void invalidateView() {
        // Views may not be bound yet when the state changes; this check stops a redraw before
        // onCreateView.
        if (mCodeEditText == null) {
            return;
        }

        boolean isWaiting = (getState() == State.Wait);
        boolean isResult = (getState() == State.Result);

        mProgressBar.setVisibility(isWaiting ? View.VISIBLE : View.GONE);

        mActionButton.setText(LocalizationManager.getString(isWaiting ? R.string.processing_ellipsis : R.string.gift_card_check_balance));
        // INVISIBLE rather than GONE keeps the space for the balance, so the layout does not shift
        // when a result arrives.
        mAvailableBalanceTitle.setVisibility(isResult ? View.VISIBLE : View.INVISIBLE);
        mAvailableBalanceValue.setVisibility(isResult ? View.VISIBLE : View.INVISIBLE);
        double balance = getGiftCardRemainingAmount();

        mAvailableBalanceValue.setText(Money.formatCurrency(balance));

        mActionButton.setEnabled(!isWaiting);
        mNumpadContainer.setEnabled(!isWaiting);
        // While waiting, the numpad is disabled and dimmed to 40 percent opacity.
        mNumpadContainer.setAlpha(isWaiting ? 0.4f : 1.0f);
        if(mNumpadFragment != null) {
            mNumpadFragment.setEnabled(!isWaiting);
        }

        // TYPE_NULL stops the soft keyboard in terminal mode; web mode accepts digits only.
        mCodeEditText.setInputType(isTerminalBased() ? InputType.TYPE_NULL : InputType.TYPE_CLASS_NUMBER);
        // The hint is cleared once a result is shown.
        mCodeEditText.setHint(isResult ? R.string.empty : getHintForCodeField());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = super.onCreateView(inflater, container, savedInstanceState);
        if(view != null) {
            mCodeEntryContainer = (KeyInputReadyFrameLayout)view.findViewById(R.id.codeEntryContainer);
        }
        return view;
    }

    protected void resetToInitialState() {

        // When the view is missing or hidden, nothing is reset and a running request is not
        // cancelled.
        if (getView() == null || !isVisible()) {
            return;
        }

        mCodeEditText.setText("");
        mGiftCardRemainingAmount = 0;
        // Cancelling clears the terminal listener, so a late terminal reply cannot overwrite the
        // reset state.
        requestToCancelPayment();

        KeyInputReadyFrameLayout keyInputReadyFrameLayout = getKeyInputHandler();
        if(keyInputReadyFrameLayout != null) {
            keyInputReadyFrameLayout.clearBuffer();
            keyInputReadyFrameLayout.requestFocus();
        }

        if(mNumpadFragment != null) {
            mNumpadFragment.setValueStringBuffer("");
        }
        setLastError(null);
        setState(State.Default);
    }

    private boolean isTerminalBased() {
        DBCompany company = DBCompany.currentCompany();
        // Without a current company the web path is used.
        return company != null && company.getGiftCardProvider().isTerminalBased();
    }

    @Override
    public void requestToCancelPayment() {
        if(mGiftCardTask != null) {
            mGiftCardTask.stop();
            mGiftCardTask = null;
        }

        PaymentDevice paymentDevice = DeviceManager.getDefaultPaymentDevice();
        if (paymentDevice != null && isTerminalBased()) {
            paymentDevice.setOperationListener(null);
            paymentDevice.cancelTransaction();
        }
    }

    @Override
    protected void onTipsReceived(double tipAmount) {
        // Any tip amount is replaced by 0, as a balance check takes no tip.
        super.onTipsReceived(0);
    }

    private void processViaTerminal() {
        PaymentDevice paymentDevice = DeviceManager.getDefaultPaymentDevice();
        if (paymentDevice == null) {
            reportError(R.string.no_default_payment_device);
            return;
        }
        paymentDevice.setOperationListener(new PaymentDevice.PinPadOperationListener() {
            @Override
            public void onPinPadOperationCompleted(boolean success, String errorDescription, Object responseData) {
                if(!success) {
                    // The terminal may fail without a description, so a localized fallback message
                    // is used.
                    if (errorDescription == null) errorDescription = LocalizationManager.getString(R.string.failed_to_process_giftcard);
                    reportError(errorDescription);
                    return;
                }

                try {
                    // A missing response is turned into an exception so the catch below reports it
                    // like a parse error.
                    if (responseData == null) throw new Exception(LocalizationManager.getString(R.string.no_response_from_terminal));

                    String responseStr = responseData.toString();

                    JSONObject response = new JSONObject(responseStr);
                    // Terminal reports the balance in cents
                    double balance = response.optDouble("RemainingBalance") / 100;

                    setGiftCardRemainingAmount(balance);
                    setState(State.Result);
                } catch(Exception e) {
                    reportError(e.getMessage());
                }
            }
        });

        // The listener is attached before Wait is set and the operation starts, so a fast reply is
        // not missed.
        setState(State.Wait);

        paymentDevice.performOperation(PaymentDeviceController.DeviceOperation.GIFT_CARD_BALANCE, null);
    }

    private void processViaWeb(final Map<String, Object> params) {
        DBCompany company = DBCompany.currentCompany();
        // Without a current company no request is made and the state stays as it was.
        if(company == null) return;

        // The SVS provider also needs a PIN, asked for in a masked text prompt and nested under
        // PARAM_PARAMS in the same params map.
        if(company.getGiftCardProvider() == DBCompany.GiftCardProvider.SVS) {
            ICAlertDialog.prompt(R.string.enter_pincode_for_gc_balance, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, new ICAlertDialog.PromptValueEnteredListener() {
                @Override
                public void onPromptValueEntered(String value, int dialogId) {
                    // A null value sends no request and leaves the state unchanged.
                    if(value != null) {
                        Map<String, Object> innerParams = new HashMap<>();
                        innerParams.put(GiftCardOperationTask.PARAM_PIN_CODE, value);

                        params.put(GiftCardOperationTask.PARAM_PARAMS, innerParams);

                        startBalanceRequestViaWeb(params);
                    }
                }
            });
        } else {
            startBalanceRequestViaWeb(params);
        }
    }

    private void startBalanceRequestViaWeb(final Map<String, Object> params) {
        setState(State.Wait);

        // Both callbacks clear mGiftCardTask, so a finished task is not stopped later by
        // requestToCancelPayment.
        mGiftCardTask = new GiftCardOperationTask(params) {
            @Override
            protected void onReceivedValidJson(JSONObject responseObject) {
                onSuccessfulBalanceCheck(responseObject);
                mGiftCardTask = null;
            }

            @Override
            protected void onError(Exception error) {
                reportError(error.getMessage());
                mGiftCardTask = null;
            }
        };
        mGiftCardTask.execute();
    }

    private void onSuccessfulBalanceCheck(JSONObject result) {
        try {
            // A missing or non-object data field throws JSONException, which is caught and
            // reported.
            JSONObject data = result.getJSONObject("data");
            // A missing amount gives NaN rather than an exception, so it still reaches
            // State.Result.
            double balance = data.optDouble("amount");

            SimpleDateFormat iso8601Format = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ss", Locale.US);

            iso8601Format.setLenient(false);
            setGiftCardRemainingAmount(balance);
            setState(State.Result);
        } catch (JSONException e) {
            reportError(e.getMessage());
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        View view = getView();
        if (view != null) {
            // The background is taken from the current theme on every start, so a theme change
            // since the last start is applied.
            view.setBackgroundColor(ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_background_color));
        }
    }

    public void activated() {
        if(isTerminalBased()) {
            // Terminal mode needs no typed code, so the check is started as if the action button
            // had been pressed.
            onActionButtonClicked();
        }
    }
}
