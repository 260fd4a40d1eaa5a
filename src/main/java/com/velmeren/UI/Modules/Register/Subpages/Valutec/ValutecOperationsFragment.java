/*
 * Form screen for running a gift card operation, balance transfer or void, through
 * ValutecOperationTask, which answers in JSON. The chosen operation decides which fields are
 * shown. Only shown fields go into the request, so hiding a field also drops its parameter. A
 * State value drives whether the form is enabled, whether the button or the progress bar shows,
 * and the colour of the result text. Both setState and onResume redraw through invalidateView.
 * When the response arrives, its authorization code, balance and error message are written to the
 * result text.
 */
package com.velmeren.UI.Modules.Register.Subpages.Valutec;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.ValutecOperationTask;
import com.velmeren.UI.Shared.Forms.FinancialFormItem;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.isskit.Helpers.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ValutecOperationsFragment extends FormFragment {
    /**
     * DEFAULT and SUCCESS render the same way: form enabled, button shown, green result text.
     */
    enum State {DEFAULT, WAIT, ERROR, SUCCESS}

    private ValutecOperationTask.ValutecOperation mCurrentOperation;

    private State mState = State.DEFAULT;
    public State getState() {
        return mState;
    }

    public void setState(State state) {
        // Setting the current state again returns without a redraw.
        if(mState == state) return;
        mState = state;

        invalidateView();
    }

    private TextInputFormItem mCardNumberItem;

    private TextInputFormItem mDestinationCardNumberItem;

    private FinancialFormItem mAmountItem;

    private OptionFormItem mOperationItem;

    private TextInputFormItem mAuthCodeItem;

    private Button mPerformOperationButton;

    private ProgressBar mProgressBar;

    private TextView mResultTextView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_valutec_functions, container, false);
        mOperationItem = (OptionFormItem) view.findViewById(R.id.operationItem);
        mCardNumberItem = (TextInputFormItem) view.findViewById(R.id.cardNumberItem);
        mDestinationCardNumberItem = (TextInputFormItem) view.findViewById(R.id.destinationCardNumberItem);
        mAuthCodeItem = (TextInputFormItem) view.findViewById(R.id.transactionCodeItem);
        mAmountItem = (FinancialFormItem) view.findViewById(R.id.transactionAmountItem);
        mPerformOperationButton = (Button) view.findViewById(R.id.performOperationButton);

        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mResultTextView = (TextView) view.findViewById(R.id.resultEditText);

        // This lets a long result text scroll inside its view.
        mResultTextView.setMovementMethod(new ScrollingMovementMethod());

        mAmountItem.setFragmentManager(getFragmentManager());

        // Only these two operations can be picked. resetToInitialState selects BalanceTransfer as
        // the default.
        List<ValutecOperationTask.ValutecOperation> operations = new ArrayList<>();
        operations.add(ValutecOperationTask.ValutecOperation.BalanceTransfer);
        operations.add(ValutecOperationTask.ValutecOperation.Void);

        mOperationItem.setOptionsModels(operations);

        // This needs the fields looked up above. Its redraw does nothing yet because getView() is
        // still null during onCreateView; onResume draws the form later.
        resetToInitialState();

        mPerformOperationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPerformOperation();
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // This redraw is the first one that takes effect after the view is built.
        invalidateView();
    }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object value) {
        // Picking another operation updates mCurrentOperation and redraws, which changes the
        // fields shown.
        if(formItem == mOperationItem) {
            mCurrentOperation = (ValutecOperationTask.ValutecOperation) mOperationItem.getValue();
            invalidateView();
        }

        if(formItem == mCardNumberItem) {
            String cardNumber = (String) value;
            // The typed card number is cleaned with DBGiftCard.cleanCode and written back into the
            // field.
            cardNumber = DBGiftCard.cleanCode(cardNumber);
            mCardNumberItem.setValue(cardNumber);
        }
    }

    /**
     * This leaves mState unchanged, so the result text colour still follows the last outcome.
     */
    public void resetToInitialState() {
        mCurrentOperation = ValutecOperationTask.ValutecOperation.BalanceTransfer;

        mCardNumberItem.setValue(null);
        mDestinationCardNumberItem.setValue(null);
        mOperationItem.setValue(mCurrentOperation);
        mResultTextView.setText("");
        invalidateView();
    }

    private void invalidateView() {
        // Without a view or a chosen operation, nothing is redrawn.
        if(getView() == null || mCurrentOperation == null) {
            return;
        }

        boolean isActivation = mCurrentOperation == ValutecOperationTask.ValutecOperation.Activation;
        boolean isBalanceTransfer = mCurrentOperation == ValutecOperationTask.ValutecOperation.BalanceTransfer;
        boolean isAddValue = mCurrentOperation == ValutecOperationTask.ValutecOperation.AddValue;
        boolean isVoid = mCurrentOperation == ValutecOperationTask.ValutecOperation.Void;

        // The card number field is always shown. Example: Void shows the card number and auth
        // code, while BalanceTransfer shows the card number, destination card and amount.
        boolean shouldShowAmountField = isActivation || isAddValue || isBalanceTransfer;

        mAmountItem.setHidden(!shouldShowAmountField);
        mDestinationCardNumberItem.setHidden(!isBalanceTransfer);
        mAuthCodeItem.setHidden(!isVoid);

        boolean shouldShowProgressBar = getState() == State.WAIT;
        boolean shouldShowError = getState() == State.ERROR;

        // While waiting, the form is disabled and the button is swapped for the progress bar, so
        // the operation cannot be submitted again until a result arrives.
        getForm().setEnabled(!shouldShowProgressBar);
        mPerformOperationButton.setVisibility(shouldShowProgressBar ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(shouldShowProgressBar ? View.VISIBLE : View.GONE);

        int errorColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_warning_color);
        // The ERROR state uses the theme's warning colour; every other state uses green.
        mResultTextView.setTextColor(shouldShowError ? errorColor : Color.GREEN);
    }

    void onPerformOperation() {
        getForm().clearFocus();
        hideKeyboard();

        // The old result is cleared on every press, even when no operation is chosen and the
        // method returns next.
        mResultTextView.setText("");

        if(mCurrentOperation == null) {
            return;
        }

        // WAIT is set before the request is built, so the form locks straight away.
        setState(State.WAIT);

        Map<String, Object> parameters = new HashMap<>();

        parameters.put("Operation", mCurrentOperation.getId());

        // Each field is sent only if it is shown. Example: BalanceTransfer sends Operation,
        // CardNumber, NewCardNumber and Amount, while Void sends Operation, CardNumber and
        // AuthCode.
        if(!mCardNumberItem.isHidden())
            parameters.put("CardNumber", mCardNumberItem.getValue());

        if(!mDestinationCardNumberItem.isHidden())
            parameters.put("NewCardNumber", mDestinationCardNumberItem.getValue());

        if(!mAmountItem.isHidden())
            parameters.put("Amount", mAmountItem.getValue());

        if(!mAuthCodeItem.isHidden())
            parameters.put("AuthCode", mAuthCodeItem.getValue());

        new ValutecOperationTask(parameters){
            private JSONObject mResponse;

            @Override
            protected boolean isReceivedResponseValid(JSONObject response){
                // The response is shown to the user whether or not the base class then accepts it
                // as valid.
                mResponse = response;

                try {
                    // The response is logged with an indent of 4; if pretty-printing fails, the
                    // stack trace is printed and the steps below still run.
                    LogManager.log("ValutecOperationTask response: %s", response.toString(4));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                StringBuilder stringBuilder = new StringBuilder();
                String result;
                try {
                    // If the response has no data object, this throws and the exception message
                    // becomes the result text. Otherwise each present, non-empty field adds its
                    // own line.
                    JSONObject data = response.getJSONObject("data");

                    String message;
                    if(data.has("authorizationCode")){
                        message = data.getString("authorizationCode");
                        if(!TextUtils.isEmpty(message)){
                            stringBuilder.append(String.format("Authorization Code: %s\n", message));
                        }
                    }

                    if(data.has("balance")){
                        message = data.getString("balance");
                        if(!TextUtils.isEmpty(message)){
                            stringBuilder.append(String.format("Balance: %s\n", message));
                        }
                    }

                    if(data.has("errorMsg")){
                        message = data.getString("errorMsg");
                        if(!TextUtils.isEmpty(message)){
                            stringBuilder.append(String.format("Error: %s\n", message));
                        }
                    }
                    result = stringBuilder.toString();
                }
                catch(Exception exception){
                    result = exception.getMessage();
                }

                mResultTextView.setText(result);

                return super.isReceivedResponseValid(mResponse);
            }

            @Override
            protected void onReceivedValidJson(JSONObject json) {
                super.onReceivedValidJson(json);

                // SUCCESS is set after the base class has handled the valid JSON.
                setState(State.SUCCESS);
            }

            @Override
            protected void onError(Exception ex) {
                // Only the state changes here, so any text already written from the response
                // stays, now in the warning colour.
                setState(State.ERROR);
            }
        }.execute();
    }
}
