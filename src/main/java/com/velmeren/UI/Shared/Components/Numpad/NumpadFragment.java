package com.velmeren.UI.Shared.Components.Numpad;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.Locale;

public class NumpadFragment extends ICFragment {
    public static final int DEFAULT_MIN_VALUE = -100000;
    public static final int DEFAULT_MAX_VALUE = 100000;

    protected static final int DEFAULT_WIDTH = 414;
    protected static final int DEFAULT_HEIGHT = 503;

    /**
     * Available button codes
     */
    public enum ButtonCode {
        ZERO(0),
        ONE(1),
        TWO(2),
        THREE(3),
        FOUR(4),
        FIVE(5),
        SIX(6),
        SEVEN(7),
        EIGHT(8),
        NINE(9),
        DOUBLE_ZERO(10),
        PLUS_MINUS(11),
        ENTER(12),
        CLEAR(13),
        BACKSPACE(14);

        private int mNumVal = 0;

        /**
         * Create an instance of this enum
         * @param val value to set
         */
        ButtonCode(int val) {
            mNumVal = val;
        }

        /**
         * Will return all numbers 0-9 with special logic for double-zero
         * @return string value
         */
        public String toString() {
            if (this == DOUBLE_ZERO) {
                return "00";
            } else {
                return String.valueOf(mNumVal);
            }
        }

        /**
         * Checks if is numeric button
         * @return is a numeric button (0-9)
         */
        public boolean isDigitCode() {
            // Relies on enum values being ordered: codes below PLUS_MINUS (11) are digits, so
            // DOUBLE_ZERO (10) also counts as a digit.
            return mNumVal < PLUS_MINUS.mNumVal;
        }
    }

    /**
     * Numpad style
     */
    public enum Style {
        PHONE_NUMBER,
        QUANTITY,
        MONEY,
        DECIMAL,
        WEIGHT,
        MEASUREMENT,
        CARD_NUMBER;
    }

    private TextView mTitleTextView;
    private TextView mValueTextView;
    private Button mPlusMinusButton;
    private Button mEraseButton;
    private Button mEnterButton;
    private Button mBackspaceButton;
    private Button mButton0;
    private Button mButton1;
    private Button mButton2;
    private Button mButton3;
    private Button mButton4;
    private Button mButton5;
    private Button mButton6;
    private Button mButton7;
    private Button mButton8;
    private Button mButton9;
    private Button mButton00;

    /**
     * Attempt to create a new instance of this fragment with provided layout
     * @param numpadLayoutResId for numpad layout
     */
    public NumpadFragment(int numpadLayoutResId) {
        super();
        mLayoutResId = numpadLayoutResId;
    }

    /**
     * Attempt to create a new instance of this fragment with default layout
     */
    public NumpadFragment() {
        this(R.layout.fragment_numpad);
    }

    private int mLayoutResId;
    private String mTitle;
    private String mButtonCodesBuffer = "";
    /**
     * Value and buffer are kept in step: the buffer holds the value scaled by
     * 10^mFractionalPartLength as a digit string.
     */
    private Number mValue = 0;
    private int mFractionalPartLength = 2;
    private Style mStyle = Style.MONEY;
    private boolean mShowEnterButton = true;
    private String mEnterButtonTitle;
    private boolean mShouldClearOnInput = false;
    private boolean mIsEnabled = true;
    /**
     * -1 means no length limit on the digit buffer.
     */
    private int mValueMaxLength = -1;
    private int mPlusMinusButtonVisibility = View.VISIBLE;
    private boolean mIsRefund = false;

    public interface EventListener extends ICFragment.EventListener {
        void onNumpadValueChanged(NumpadFragment controller, Number newValue);
        void onNumpadDidPressEnter(NumpadFragment controller);
    }

    public interface KeyEventListener extends ICFragment.EventListener {
        void onNumpadDidPressKey(NumpadFragment controller, ButtonCode keyCode);
    }

    /**
     * Numpad's event listener
     * @return EventListener instance
     */
    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }

    /**
     * Enter button
     * @return button instance
     */
    public Button getEnterButton() {
        return mEnterButton;
    }

    /**
     * Current typed string value
     * @return string of digits
     */
    public String getValueStringBuffer() {
        return this.mButtonCodesBuffer;
    }

    /**
     * Sets the current string value
     * @param stringBuffer with the input so far
     */
    public void setValueStringBuffer(String stringBuffer) {
        this.mButtonCodesBuffer = stringBuffer;
    }

    /**
     * Current numeric value
     * @return Number instance
     */
    public Number getValue() {
        return mValue;
    }

    /**
     * Sets the current value
     * @param value to set
     */
    public void setValue(Number value) {
        mValue = value;
        // The buffer is rebuilt from the new value, so setting a value discards any digits typed
        // so far, except in CARD_NUMBER style.
        invalidateView();
        updateBufferFromValue();

        if (getListener() != null) {
            getListener().onNumpadValueChanged(this, value);
        }
    }

    /**
     * Set to refund value
     * @param b true when refund value is expected
     */
    public void setIsRefund(Boolean b) {
        mIsRefund = b;
    }

    /**
     * Sets numpad title
     * @param title to set
     */
    public void setTitle(String title) {
        mTitle = title;
        invalidateView();
    }

    /**
     * Length of numpad's fractional part
     * @param length to set
     */
    public void setFractionalPartLength(int length) {
        mFractionalPartLength = length;
        updateBufferFromValue();
    }

    /**
     * Numpad style to render
     * @param style to set
     */
    public void setStyle(Style style) {
        mStyle = style;
        // Weight precision comes from the scale formatter; if it has none, the previous fractional
        // length is kept.
        if (mStyle == Style.WEIGHT) {
            Integer weightPrecision = Settings.getScaleDecimalFormatter().getPrecision();
            if (weightPrecision != null) {
                setFractionalPartLength(weightPrecision);
            }
        } else {
            // MEASUREMENT uses 4 decimals, QUANTITY and PHONE_NUMBER whole numbers, every other
            // style 2.
            setFractionalPartLength(
                mStyle == Style.MEASUREMENT ? 4 :
                (mStyle == Style.QUANTITY || mStyle == Style.PHONE_NUMBER) ? 0 :
                2
            );
        }
        invalidateView();
    }

    /**
     * Should show ENTER button
     * @param show visibility
     */
    public void setShowEnterButton(boolean show) {
        mShowEnterButton = show;
        invalidateView();
    }

    /**
     * Should show plus-minus button
     * @param show visibility
     */
    public void setShowPlusMinusButton(boolean show) {
        setPlusMinusButtonVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Sets visibilityStatus for plus-minus button
     * @param status View.GONE | View.INVISIBLE | View.VISIBLE
     */
    public void setPlusMinusButtonVisibility(int status) {
        mPlusMinusButtonVisibility = status;
    }

    /**
     * Custom title for enter button
     * @param title to set
     */
    public void setEnterButtonTitle(String title) {
        mEnterButtonTitle = title;
        invalidateView();
    }

    /**
     * Will reset input on first press
     * @param shouldClear should reset input on first digit press
     */
    public void setShouldClearOnInput(boolean shouldClear) {
        mShouldClearOnInput = shouldClear;
    }

    /**
     * Whether numpad is enabled
     * @param enabled to set
     */
    public void setEnabled(boolean enabled){
        mIsEnabled=enabled;
        invalidateView();
    }

    /**
     * Set value max length, the same as length of Numpad's value
     */
    public void setValueMaxLength(int mValueMaxLength) {
        this.mValueMaxLength = mValueMaxLength;
    }

    /**
     * Create UI elements
     * @param inflater of layout
     * @param container to render in
     * @param bundle with instance state, ignored
     * @return rendered container
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(mLayoutResId, container, false);

        mValueTextView = view.findViewById(R.id.value_text_view);
        mTitleTextView = (TextView) view.findViewById(R.id.title_text_view);

        mPlusMinusButton = view.findViewById(R.id.plusMinusButton);
        mEnterButton = view.findViewById(R.id.enterButton);
        mEraseButton = view.findViewById(R.id.eraseButton);
        mBackspaceButton = view.findViewById(R.id.backspaceButton);
        mButton9 = view.findViewById(R.id.button9);
        mButton8 = view.findViewById(R.id.button8);
        mButton7 = view.findViewById(R.id.button7);
        mButton6 = view.findViewById(R.id.button6);
        mButton5 = view.findViewById(R.id.button5);
        mButton4 = view.findViewById(R.id.button4);
        mButton3 = view.findViewById(R.id.button3);
        mButton2 = view.findViewById(R.id.button2);
        mButton1 = view.findViewById(R.id.button1);
        mButton0 = view.findViewById(R.id.button0);
        mButton00 = view.findViewById(R.id.button00);

        mButton9.setTag(ButtonCode.NINE);
        mButton8.setTag(ButtonCode.EIGHT);
        mButton7.setTag(ButtonCode.SEVEN);
        mButton6.setTag(ButtonCode.SIX);
        mButton5.setTag(ButtonCode.FIVE);
        mButton4.setTag(ButtonCode.FOUR);
        mButton3.setTag(ButtonCode.THREE);
        mButton2.setTag(ButtonCode.TWO);
        mButton1.setTag(ButtonCode.ONE);
        mButton0.setTag(ButtonCode.ZERO);

        mButton9.setOnClickListener(onClickListener);
        mButton8.setOnClickListener(onClickListener);
        mButton7.setOnClickListener(onClickListener);
        mButton6.setOnClickListener(onClickListener);
        mButton5.setOnClickListener(onClickListener);
        mButton4.setOnClickListener(onClickListener);
        mButton3.setOnClickListener(onClickListener);
        mButton2.setOnClickListener(onClickListener);
        mButton1.setOnClickListener(onClickListener);
        mButton0.setOnClickListener(onClickListener);

        setupButton(mBackspaceButton, ButtonCode.BACKSPACE, onClickListener);
        setupButton(mButton00, ButtonCode.DOUBLE_ZERO, onClickListener);
        setupButton(mPlusMinusButton, ButtonCode.PLUS_MINUS, onClickListener);
        setupButton(mEnterButton, ButtonCode.ENTER, onClickListener);
        setupButton(mEraseButton, ButtonCode.CLEAR, onClickListener);

        invalidateEnterButton();

        return view;
    }

    public void setupEnterButtonTitle(){
        if (mEnterButton != null && !TextUtils.isEmpty(mEnterButtonTitle)) {
            mEnterButton.setText(mEnterButtonTitle);
        }
    }

    /**
     * Assigns tag and click listener to a button object
     * @param button to configure
     * @param tag to set
     * @param onClickListener to set
     */
    private void setupButton(Button button, Object tag, OnClickListener onClickListener) {
        if (button == null) {
            return;
        }
        button.setTag(tag);
        button.setOnClickListener(onClickListener);
    }

    /**
     * Fragment's view has been created
     * @param view created
     * @param savedInstanceState discarded
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    /**
     * Redraw numpad view
     */
    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        invalidateValueText();
        invalidateEnterButton();

        if(mTitleTextView != null) {
            mTitleTextView.setText(mTitle);
        }

        if (mPlusMinusButton != null) {
            mPlusMinusButton.setVisibility(mPlusMinusButtonVisibility);
        }

        enableView(mIsEnabled);
    }

    /**
     * Enables or disables every key of the numpad, so a disabled numpad also looks disabled.
     */
    public void enableView(boolean enabled) {
        Button[] buttons = {mPlusMinusButton, mEraseButton, mEnterButton, mBackspaceButton, mButton0,
                mButton1, mButton2, mButton3, mButton4, mButton5, mButton6, mButton7, mButton8, mButton9,
                mButton00};
        for (Button button : buttons) {
            if (button != null) {
                button.setEnabled(enabled);
            }
        }
    }

    /**
     * Updates value text view
     */
    private void invalidateValueText() {
        if (mValueTextView == null) {
            return;
        }

        // Default text is the truncated integer, used by QUANTITY and PHONE_NUMBER.
        String valueText = String.valueOf(getValue().longValue());
        if (mStyle == Style.MONEY) {
            double decimalConstant = 1;
            if (mIsRefund) {
                // In refund mode the stored value stays positive and only the displayed amount is
                // negated.
                decimalConstant = -1;
            }

            valueText = Money.formatCurrency(getValue().doubleValue() * decimalConstant);
        } else if (mStyle == Style.DECIMAL) {
            valueText = String.format("%s", Money.roundToCents(getValue().doubleValue()));
        } else if (mStyle == Style.WEIGHT) {
            valueText = Settings.getScaleDecimalFormatter().format(getValue().doubleValue());
        } else if (mStyle == Style.MEASUREMENT) {
            valueText = String.format("%s", Money.roundDecimalQuantity(getValue().doubleValue()));
        } else if (mStyle == Style.CARD_NUMBER) {
            // Card numbers show the raw digit buffer so leading zeros and long digit runs are not
            // lost to numeric conversion.
            valueText = getValueStringBuffer();
        }
        mValueTextView.setText(valueText);
    }


    /**
     * Update text of the ENTER button, change visibility as configured
     */
    public void invalidateEnterButton() {
        if (mEnterButton == null) {
            return;
        }

        if (!TextUtils.isEmpty(mEnterButtonTitle)) {
            mEnterButton.setText(mEnterButtonTitle);
        }

        mEnterButton.setVisibility(mShowEnterButton ? View.VISIBLE : View.GONE);
    }

    /**
     * Process a digit button press
     * @param key typed
     */
    private void processDigit(ButtonCode key) {
        mButtonCodesBuffer += key.toString();
        updateValueFromBuffer();
    }

    /**
     * Sets value from digit buffer
     */
    private void updateValueFromBuffer() {
        setValue(getNumberValueFromBuffer(mButtonCodesBuffer));
    }

    /**
     * Convert string to a number
     * @param value in string
     * @return number instance
     */
    private Number getNumberValueFromBuffer(String value) {
        // An empty buffer or a lone minus sign is read as zero.
        String finalValue = (TextUtils.isEmpty(value) || value.equals("-")) ? "0" : value;

        // Digits are read as an integer scaled down by the fractional length, e.g. buffer "1234"
        // with length 2 parses "1234E-2" = 12.34.
        return Double.parseDouble(finalValue + "E-" + mFractionalPartLength);
    }

    /**
     * Updates digit buffer from value
     */
    private void updateBufferFromValue() {
        if (mStyle == Style.CARD_NUMBER) {
            return;
        }

        // The reverse of the parse: 12.34 with length 2 becomes 1234.0, formatted as "1234" with
        // no decimals. US locale keeps the digits ASCII so the buffer can be parsed back.
        Double value = mValue.doubleValue() * Math.pow(10.0, mFractionalPartLength);
        mButtonCodesBuffer = String.format(Locale.US, "%.0f", value);
    }

    /**
     * Process specific button commands
     * @param key type typed
     */
    private void processCommand(ButtonCode key) {
        if (key == ButtonCode.BACKSPACE &&
                mButtonCodesBuffer.length() > 0) {
            mButtonCodesBuffer = mButtonCodesBuffer.substring(0, mButtonCodesBuffer.length()-1);
        }

        if (key == ButtonCode.CLEAR) {
            clearValue();
        }

        if (key == ButtonCode.PLUS_MINUS) {
            // Toggling the sign goes through setValue, which rewrites the buffer with a leading
            // minus; converting through float can lose precision on large values.
            setValue(getValue().floatValue() * -1);
        }

        if  (key == ButtonCode.ENTER) {
            notifyEnterPressed();
        }

        // Every command, including ENTER and a rejected digit, re-derives the value from the
        // buffer and so notifies listeners of a value change.
        updateValueFromBuffer();
    }

    private void clearValue() {
        mButtonCodesBuffer = "";
        setValue(0.0f);
    }

    /**
     * Click event listener
     */
    OnClickListener onClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!mIsEnabled)
                return;
            // The first press after a preset value, other than ENTER, wipes it before the key is
            // handled, so typing replaces rather than appends and ENTER submits the preset.
            if (mShouldClearOnInput && v.getTag() != ButtonCode.ENTER){
                clearValue();
                setShouldClearOnInput(false);
            }

            ButtonCode key = (ButtonCode)v.getTag();

            boolean maxValueOverflow = false;
            boolean minValueOverflow = false;
            boolean maxLengthOverflow = false;
            // The length check runs before the key is added, so a buffer already at the limit
            // blocks further digits.
            if (mValueMaxLength != -1 && mButtonCodesBuffer.length() >= mValueMaxLength) {
                maxLengthOverflow = true;
            }
            if (mStyle == Style.MONEY || mStyle == Style.QUANTITY) {
                // The limits are checked on the value the key would produce, e.g. buffer "9999999"
                // plus "9" with 2 decimals gives 999999.99, above 100000, so the digit is ignored.
                float valueAfterButtonPressed = getNumberValueFromBuffer(mButtonCodesBuffer + key.toString()).floatValue();
                maxValueOverflow = valueAfterButtonPressed > DEFAULT_MAX_VALUE;
                minValueOverflow = valueAfterButtonPressed < DEFAULT_MIN_VALUE;
            }

            // pass to listeners
            notifyKeyPressed(key);

            // A digit that would break a limit falls through to processCommand, which changes
            // nothing but re-notifies the current value.
            if (key.isDigitCode() && !maxLengthOverflow && !maxValueOverflow && !minValueOverflow) {
                processDigit(key);
            } else {
                processCommand(key);
            }
        }
    };

    /**
     * Emit ENTER button press event to listener
     */
    private void notifyEnterPressed() {
        if (getListener() != null) {
            getListener().onNumpadDidPressEnter(this);
        }
    }

    /**
     * Emit key press event to listener
     * @param key typed
     */
    private void notifyKeyPressed (ButtonCode key) {
        if (getListener() instanceof KeyEventListener) {
            ((KeyEventListener)this.getListener()).onNumpadDidPressKey(this, key);
        }
    }
}
