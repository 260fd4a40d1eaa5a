/*
 * Collects a phone number or rewards number on the customer display through an on-screen numpad.
 * The numpad is the only source of input: each change reformats the edit text, and Enter validates
 * the number and passes it to the listener. Settings made before the view exists (logo, lock,
 * close button) are stored in fields and applied in onViewCreated. The message and hint setters
 * only work once the view exists, and invalidate sets those two from the loyalty program state.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.UI.Shared.Forms.Validation.PhoneNumberValidator;
import com.velmeren.UI.Shared.Forms.Validation.StringLengthValidator;
import com.velmeren.UI.Shared.Forms.Validation.Validator;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class DisplayPhoneNumberInputFragment extends ICFragment implements NumpadFragment.EventListener, NumpadFragment.KeyEventListener, ClearableEditText.Listener {
    public interface EventListener extends ICFragment.EventListener {
        void onPhoneEntered(String phone);
        void onPhoneEntering();
        void onClosePhoneNumberInput();
    }

    /**
     * A number longer than MIN_PHONE_NUMBER_LENGTH digits is shown as a card or rewards number
     * instead of a phone number.
     */
    public static final int MIN_PHONE_NUMBER_LENGTH = 10;
    public static final int MAX_PHONE_NUMBER_LENGTH = 16;

    /**
     * One numpad instance lives as long as the fragment and is placed again into the child
     * container each time the view is created.
     */
    private final NumpadFragment mPhoneNumpadFragment = new NumpadFragment(R.layout.fragment_customer_display_phone_numpad);
    private final Validator<String> mPhoneValidator = new PhoneNumberValidator(true);
    private final Validator<String> mLengthValidator = new StringLengthValidator(true, MIN_PHONE_NUMBER_LENGTH, MAX_PHONE_NUMBER_LENGTH);

    private boolean mLocked;
    private boolean mShowCloseButton;
    private int mLogoRes;
    private ImageView mLogoImageView;
    private TextView mEnterPhoneTextView;
    private ClearableEditText mPhoneNumberEditText;
    private View mCloseButton;

    public void setLogoRes(int logoRes) {
        mLogoRes = logoRes;
        if (mLogoImageView != null) {
            mLogoImageView.setImageResource(mLogoRes);
        }
    }

    /**
     * Unlike the logo, this value is not stored, so a call made before the view exists is lost;
     * invalidate sets the message again anyway.
     */
    public void setEnterPhoneMessageRes(int messageRes) {
        if (mEnterPhoneTextView != null) {
            mEnterPhoneTextView.setText(messageRes);
        }
    }

    public void setEnterPhoneHintRes(int hintRes) {
        if (mPhoneNumberEditText != null) {
            mPhoneNumberEditText.setHint(hintRes);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_phone_input, container, false);
        mLogoImageView = view.findViewById(R.id.logo_image_view);
        mEnterPhoneTextView = view.findViewById(R.id.enter_phone_message_text_view);
        mPhoneNumberEditText = view.findViewById(R.id.phone_input_edit_text);
        mCloseButton = view.findViewById(R.id.close_button);

        mPhoneNumberEditText.setShowClearIconWhenNotInFocus(true);
        mPhoneNumberEditText.setListener(this);

        mPhoneNumpadFragment.setListener(this);
        mPhoneNumpadFragment.setStyle(NumpadFragment.Style.PHONE_NUMBER);
        // Replacing the container's content rather than adding to it keeps a single numpad in
        // place when the view is recreated.
        getChildFragmentManager().beginTransaction().replace(R.id.phone_numpad_container, mPhoneNumpadFragment).commit();

        mCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onClosePhoneNumberInput();
                }
            }
        });

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Applies the values stored before the view existed, then lets invalidate choose the
        // message, the hint and the numpad length limit.
        setLogoRes(mLogoRes);
        setLocked(mLocked);
        mCloseButton.setVisibility(mShowCloseButton ? View.VISIBLE : View.INVISIBLE);
        invalidate();
    }

    // ClearableEditText.Listener

    @Override
    public void didClearText() {
        // Clearing the text resets the numpad to zero, so the next digit starts a new number
        // instead of extending the old one.
        mPhoneNumpadFragment.setValue(0);
    }

    public void clear() {
        if (getView() == null) {
            return;
        }

        mPhoneNumberEditText.getText().clear();
        mPhoneNumpadFragment.setValue(0.0f);
    }

    /**
     * With a loyalty program, up to 16 digits are allowed and the rewards prompt is shown. Without
     * one, input is capped at 10 digits, which is both the phone minimum and maximum.
     */
    public void invalidate() {
        boolean hasLoyaltyProgram = DBLoyaltyProgram.currentProgram() != null;

        int hintRes = hasLoyaltyProgram ? R.string.enter_rewards_number : R.string.enter_phone_number;
        int maxLength = hasLoyaltyProgram ? MAX_PHONE_NUMBER_LENGTH : MIN_PHONE_NUMBER_LENGTH;
        int messageRes = hasLoyaltyProgram ? R.string.customer_display_enter_phone : R.string.enter_phone_number;

        setEnterPhoneMessageRes(messageRes);
        setEnterPhoneHintRes(hintRes);
        mPhoneNumpadFragment.setValueMaxLength(maxLength);
    }

    /**
     * The lock is stored first so that onViewCreated can apply it later. Locking disables the
     * numpad and detaches the edit text listener, so the clear icon no longer resets the numpad.
     */
    public void setLocked(boolean locked) {
        mLocked = locked;
        if (getView() == null) { return; }

        mPhoneNumpadFragment.setEnabled(!locked);
        mPhoneNumberEditText.setListener(locked ? null : this);
    }

    // NumpadFragment.EventListener implementation

    @Override
    public void onNumpadValueChanged(NumpadFragment numpadFragment, Number value) {
        // The numpad's value is numeric, so zero is its empty state and is shown as an empty
        // field. Leading zeros cannot be kept.
        String numberString = String.valueOf(value.longValue());
        if (numberString.equals("0")) {
            numberString = "";
        }

        // For example, 12 digits are formatted as a card number with the card icon, while 10
        // digits are formatted as a phone number with the phone icon.
        if (numberString.length() > MIN_PHONE_NUMBER_LENGTH) {
            mPhoneNumberEditText.setText(LocalizationManager.formatCardNumber(numberString));
            mPhoneNumberEditText.setIconString("ic_credit_card");
        } else {
            mPhoneNumberEditText.setText(LocalizationManager.formatPhoneNumber(numberString));
            mPhoneNumberEditText.setIconString("ic_phone_android");
        }
    }

    @Override
    public void onNumpadDidPressKey(NumpadFragment numpadFragment, NumpadFragment.ButtonCode buttonCode) {
        if (getListener() != null) {
            getListener().onPhoneEntering();
        }
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment numpadFragment) {
        if (getListener() == null) {
            return;
        }

        // The number is read before clear() resets the numpad, so the value passed on is the one
        // that was entered.
        String phone = String.valueOf(numpadFragment.getValue().longValue());

        Integer error = null;

        // The check depends on whether the loyalty program is the one called Synergy in the code,
        // not on whether any loyalty program exists. Synergy numbers only need a length between 10
        // and 16 digits; other numbers must pass the phone format validator.
        boolean isSynergy = DBLoyaltyProgram.isSynergy();

        if (isSynergy && !mLengthValidator.validate(phone)) {
            error = R.string.rewards_account_format_incorrect;
        } else if (!isSynergy && !mPhoneValidator.validate(phone)) {
            error = R.string.phone_format_incorrect;
        }

        if (error != null) {
            String errorMessage = LocalizationManager.getString(error);
            ICAlertDialog.toastError(errorMessage);
            // On error the field shakes and the input is kept, so the customer can correct it.
            mPhoneNumberEditText.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));

            return;
        }

        // Input is cleared only after it passes validation, and only then is the listener given
        // the number.
        clear();

        getListener().onPhoneEntered(phone);
    }

    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }

    /**
     * The value is stored so that onViewCreated can apply it if the view does not exist yet. A
     * hidden button stays INVISIBLE, so it still takes up its space in the layout.
     */
    public void setShowCloseButton(boolean showCloseButton) {
        mShowCloseButton = showCloseButton;
        if (mCloseButton != null) {
            mCloseButton.setVisibility(mShowCloseButton ? View.VISIBLE : View.INVISIBLE);
        }
    }
}
