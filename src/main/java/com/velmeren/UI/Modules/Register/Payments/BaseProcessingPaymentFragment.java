/*
 * A base payment page that takes a card or code number from an on-screen numpad or from key
 * events, formats it as a card number and hands it to subclass hooks to validate and process.
 * onCreateView binds views that the layout may or may not contain, so every later use checks for
 * null. onViewCreated then turns on key handling and shows the numpad. Numpad and key input both
 * go through onCodeValueChanged, which formats the text and resets the state to Default. The
 * current State decides whether input and the action button work, and the action button, or the
 * Enter key, runs validate and then processPayment.
 */
package com.velmeren.UI.Modules.Register.Payments;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.DB.Models.DBGiftCard;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.Arrays;

public abstract class BaseProcessingPaymentFragment extends PaymentMethodPageFragment
        implements NumpadFragment.EventListener {
    /**
     * Read only by getLayoutId inside onCreateView, so setLayoutResId has an effect only when
     * called before the view is created.
     */
    private int mLayoutResId = R.layout.fragment_base_ui_payment;

    protected ViewGroup mForm;
    protected ProgressBar mProgressBar;
    protected FrameLayout mNumpadContainer;
    protected NumpadFragment mNumpadFragment;
    protected Button mActionButton;
    protected Button mCancelButton;
    protected ClearableEditText mCodeEditText;
    protected TextView mAvailableBalanceTitle;
    protected TextView mAvailableBalanceValue;
    protected TextView mErrorTextView;

    /**
     * Starts at Default, so input is allowed until a subclass moves to Wait, Complete or Tips.
     */
    protected BaseProcessingPaymentFragment.State mState = BaseProcessingPaymentFragment.State.Default;
    private String mLastError;
    /**
     * Once this is false, showNumpad returns without attaching a pad.
     */
    private boolean mIsNumpadVisible = true;

    public BaseProcessingPaymentFragment() {
        super();
        setNavigationBarVisible(false);
    }

    /**
     * Pushes one allowed flag to the key handler, the numpad container and the action button. Only
     * Wait, Complete and Tips turn it off. invalidateView runs last, so subclasses redraw against
     * the new state.
     */
    protected void setState(BaseProcessingPaymentFragment.State stateValue) {
        mState = stateValue;

        boolean inputAllowed = isInputAllowed();
        KeyInputReadyFrameLayout keyInputHandler = getKeyInputHandler();
        if (keyInputHandler != null) {
            keyInputHandler.setHandleKeyEvents(inputAllowed);
        }
        if (mNumpadContainer != null) {
            mNumpadContainer.setEnabled(inputAllowed);
        }
        if (mActionButton != null) {
            mActionButton.setEnabled(inputAllowed);
        }

        invalidateView();
    }

    protected BaseProcessingPaymentFragment.State getState() {
        return mState;
    }

    protected String getLastError() {
        return mLastError;
    }

    protected void setLastError(String value) {
        mLastError = value;
    }

    protected int getLayoutId() {
        return mLayoutResId;
    }

    public void setLayoutResId(int layoutId) {
        mLayoutResId = layoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Any id below that is missing from the chosen layout leaves its field null.
        View view = inflater.inflate(getLayoutId(), container, false);

        mForm = (ViewGroup) view.findViewById(R.id.form);
        mNumpadContainer = (FrameLayout) view.findViewById(R.id.numpadContainer);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        mActionButton = (Button) view.findViewById(R.id.actionButton);
        mCodeEditText = (ClearableEditText) view.findViewById(R.id.codeEditText);
        mPaymentTitleTextView = (TextView) view.findViewById(R.id.paymentTitle);
        mPaymentTotalTextView = (TextView) view.findViewById(R.id.paymentTotal);

        mAvailableBalanceTitle = (TextView) view.findViewById(R.id.availableBalanceTitle);
        mAvailableBalanceValue = (TextView) view.findViewById(R.id.availableBalanceValue);
        mErrorTextView = (TextView) view.findViewById(R.id.errorTextView);

        // The hint and icon come from overridable getters, so subclasses only override those
        // getters.
        if (mCodeEditText != null) {
            mCodeEditText.setHint(getHintForCodeField());
            mCodeEditText.setIconString(getIconForCodeField());
        }

        if (mActionButton != null) {
            mActionButton.setText(getActionButtonTitle());
            mActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onActionButtonClicked();
                }
            });
        }

        // Only registers a pre-draw listener, because the container has no size yet; the resize
        // happens on a later layout pass.
        calculateSizeForNumpad(view);

        // Runs after the base views are bound and before updateControlsVisibility. A subclass can
        // assign mCancelButton here, since onCreateView never binds it.
        performAdditionalSetup(view);

        updateTitle();
        updateControlsVisibility();

        return view;
    }

    protected void performAdditionalSetup(View view) {
        // Subclasses can use it to perform additional setup in the onCreateView method
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Enabled here no matter what the state is; later setState calls narrow it.
        KeyInputReadyFrameLayout keyInputHandler = getKeyInputHandler();
        if (keyInputHandler != null) {
            keyInputHandler.setHandleKeyEvents(true);
            keyInputHandler.setKeyInputListener(this);
        }

        // showNumpad also empties the code field, so the field and the new pad both start blank.
        showNumpad();
        invalidateView();
    }

    protected int getHintForCodeField() {
        return R.string.empty;
    }

    protected String getIconForCodeField() {
        return "ic_credit_card";
    }

    protected String getActionButtonTitle() {
        return LocalizationManager.getString(isRefund() ?
                R.string.app_general_refund :
                R.string.app_general_add_payment);
    }

    protected void updateControlsVisibility() {
        if (mCancelButton != null) {
            mCancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    requestToCancelPayment();
                }
            });
        }
    }

    protected void invalidateView() {
        // Subclasses can use it to update their views
    }

    /**
     * Caps the numpad container's height at its width, so the pad is at most square. For example,
     * a 400×600 container becomes 400×400, while a 400×300 one stays 300 high.
     */
    private void calculateSizeForNumpad(View view) {
        if (mNumpadContainer == null
                || mForm == null
                || view == null) {
            return;
        }

        view.getViewTreeObserver()
                .addOnPreDrawListener(
                        new ViewTreeObserver.OnPreDrawListener() {
                            @Override
                            public boolean onPreDraw() {
                                ViewGroup.LayoutParams lp = mNumpadContainer.getLayoutParams();

                                int containerWidth = mNumpadContainer.getWidth();
                                int containerHeight = mNumpadContainer.getHeight();
                                // A zero height means layout hasn't measured the container yet.
                                // Returning true lets the frame draw, and the listener tries again
                                // on the next pass.
                                if (containerHeight <= 0) {
                                    return true;
                                }
                                // Multiplying by 1.0 leaves the value equal to the width.
                                int squareHeight = new Double(containerWidth * 1.0).intValue();
                                int currentHeight = (containerHeight > squareHeight) ?
                                        squareHeight : containerHeight;

                                lp.width = containerWidth;
                                lp.height = currentHeight;

                                mNumpadContainer.setLayoutParams(lp);
                                // The listener is removed only after a real height exists, so the
                                // resize keeps being applied until the layout settles.
                                if (mNumpadContainer.getHeight() > 0) {
                                    ViewTreeObserver obs = view.getViewTreeObserver();
                                    obs.removeOnPreDrawListener(this);
                                }

                                // Returning false cancels this frame so it is redrawn with the new
                                // layout params.
                                return false;
                            }
                        });
    }

    /**
     * Hiding the field and setting TYPE_NULL also stops showNumpad, since isInputSupported reads
     * the input type back.
     */
    protected void setInputSupported(boolean isSupported) {
        if (mCodeEditText == null) {
            return;
        }
        mCodeEditText.setVisibility(isSupported ? View.VISIBLE : View.GONE);
        mCodeEditText.setInputType(isSupported ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_NULL);
    }

    private boolean isInputSupported() {
        return mCodeEditText != null && mCodeEditText.getInputType() != InputType.TYPE_NULL;
    }
    protected boolean isInputAllowed() {
        BaseProcessingPaymentFragment.State currentState = getState();
        // Error, ReadyToPay and Result still allow input, so the user can correct the code after a
        // failure.
        return !Arrays.asList(
                State.Wait,
                State.Complete,
                State.Tips).contains(currentState);
    }

    /**
     * Passing true only records the flag; the pad appears at the next showNumpad call.
     */
    protected void setNumpadVisible(boolean isVisible) {
        mIsNumpadVisible = isVisible;

        if (mNumpadFragment != null && !mIsNumpadVisible) {
            getChildFragmentManager()
                    .beginTransaction()
                    .remove(mNumpadFragment)
                    .commit();
            mNumpadFragment = null;
        }
    }

    protected void showNumpad() {
        if (mNumpadContainer == null || !mIsNumpadVisible || !isInputSupported()) {
            return;
        }

        Editable codeText = mCodeEditText.getText();
        if (codeText != null) {
            codeText.clear();
        }

        // A fresh fragment is made on each call, and replace drops whatever the container held
        // before.
        mNumpadFragment = new NumpadFragment(R.layout.fragment_numpad_code_entry);
        mNumpadFragment.setShowEnterButton(false);
        mNumpadFragment.setShowPlusMinusButton(false);
        mNumpadFragment.setStyle(NumpadFragment.Style.CARD_NUMBER);
        // The pad accepts at most 20 characters.
        mNumpadFragment.setValueMaxLength(20);
        // Value changes come back through onNumpadValueChanged.
        mNumpadFragment.setListener(BaseProcessingPaymentFragment.this);

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.numpadContainer, mNumpadFragment)
                .commit();
    }

    protected void onActionButtonClicked() {
        // While in Wait, Complete or Tips, a second press does nothing, so a payment in progress
        // isn't started again.
        if (!isInputAllowed()) {
            return;
        }

        hideKeyboard();

        if (mCodeEditText != null) {
            mCodeEditText.clearFocus();
        }

        // The red text set on failure stays until onCodeValueChanged restores the theme color.
        if (!validate()) {
            showFailedValidationState();
            return;
        }

        processPayment();
    }

    protected void processPayment() {
        // The specific implementation can be added via subclasses
    }

    /**
     * The default accepts everything, so without an override every click reaches processPayment.
     */
    public boolean validate() {
        return true;
    }

    protected void showFailedValidationState() {
        if (mCodeEditText == null) {
            return;
        }
        mCodeEditText.startAnimation(
                AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
        mCodeEditText.setTextColor(Color.RED);
    }

    protected void onPaymentPrepared(DBPayment payment) {
        // Complete is set before the listener is told, so input is already disabled when the
        // finished payment is handled.
        setState(BaseProcessingPaymentFragment.State.Complete);
        notifyListenerOfFinishedPayment(payment);
    }

    protected String getCode() {
        // Returns an empty string rather than null when there is no field or text. getPureCode
        // builds on this and also strips formatting.
        if (mCodeEditText == null || mCodeEditText.getText() == null) {
            return "";
        }
        return mCodeEditText.getText().toString().trim();
    }

    protected String getPureCode() {
        return LocalizationManager.removeFormatting(getCode());
    }

    /**
     * Ignored while input is blocked, so key or numpad events during Wait, Complete or Tips do not
     * change the field.
     */
    protected void onCodeValueChanged(String value) {
        if (!isInputAllowed()) {
            return;
        }

        if (mCodeEditText == null) {
            return;
        }

        // Values with pattern markers are cleaned with DBGiftCard.cleanCode, and cleanValue is
        // that same string, so they are always formatted. Other values keep their raw text unless
        // extracting digits left the length unchanged.
        if (value != null) {
            boolean isEMVCodeValue = DBGiftCard.containsPatternMarkers(value);
            String cleanValue = null;
            if (isEMVCodeValue) {
                value = DBGiftCard.cleanCode(value);
                cleanValue = value;
            } else {
                cleanValue = LocalizationManager.getNumericString(value);
            }
            if (value.length() == cleanValue.length()) {
                value = LocalizationManager.formatCardNumber(cleanValue);
            }
        }

        // Undoes the red color from showFailedValidationState.
        mCodeEditText.setTextColor(getResources().getColor(R.color.ic_theme_primary_color));
        mCodeEditText.setText(value);
        // Keeps the caret at the end after the whole text is replaced.
        mCodeEditText.setSelection(mCodeEditText.getText().length());
        mCodeEditText.clearFocus();

        // Any edit moves Error, ReadyToPay or Result back to Default and re-enables input.
        setState(BaseProcessingPaymentFragment.State.Default);
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment fragment, Number newValue) {
        // Events from a pad that has already been removed or replaced are ignored.
        if (mNumpadFragment != null && mNumpadFragment == fragment) {
            String value = LocalizationManager.getNumericString(fragment.getValueStringBuffer());
            onCodeValueChanged(value);
            // Syncs the key handler's buffer so later key presses continue from the numpad's
            // value.
            resetKeyInputHandlerBuffer(value);
        }
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment fragment) {
        dismissNumberPad();
    }

    private void dismissNumberPad() {
        // A second call finds mNumpadFragment null and returns, so the removal is never committed
        // twice.
        if (mNumpadFragment == null || getChildFragmentManager() == null) {
            return;
        }

        getChildFragmentManager()
                .beginTransaction()
                .remove(mNumpadFragment)
                .commit();
        mNumpadFragment = null;
    }

    private void resetKeyInputHandlerBuffer(String value) {
        KeyInputReadyFrameLayout keyInputHandler = getKeyInputHandler();
        if (keyInputHandler != null) {
            keyInputHandler.setBuffer(value);
        }
    }

    @Override
    protected void onKeyEventReceived(KeyEvent event, String incomingBuffer) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.onBackPressed();
            }

        } else if (event.getKeyCode() != KeyEvent.KEYCODE_ENTER) {
            String buffer = KeyInputReadyFrameLayout.processKeyEvent(event, incomingBuffer);
            // If processKeyEvent yields null, the incoming buffer is used unchanged.
            onCodeValueChanged(buffer != null ? buffer : incomingBuffer);

        } else {
            if (mActionButton != null) {
                // performClick goes through onActionButtonClicked, so Enter gets the same state
                // and validation checks as a tap.
                mActionButton.performClick();
            }
        }
    }

    protected void reportError(int errorMessageId) {
        reportError(LocalizationManager.getString(errorMessageId));
    }

    /**
     * The error is stored before the state changes, so invalidateView can read it through
     * getLastError. Error still allows input, so the user can retry.
     */
    protected void reportError(String errorMessage) {
        setLastError(errorMessage);
        setState(State.Error);
        ICAlertDialog.error(errorMessage);
    }

    @Override
    protected void onTipsReceived(double tipAmount) {
        super.onTipsReceived(tipAmount);

        // The title is refreshed after the base class has handled the tip amount.
        updateTitle();
    }

    /**
     * In this class only Wait, Complete and Tips change behavior, by blocking input; the other
     * values matter only to subclasses and invalidateView.
     */
    public enum State {
        Default,
        Tips,
        Wait,
        ReadyToPay,
        Error,
        Result,
        Complete,
    }
}
