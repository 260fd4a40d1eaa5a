/*
 * Shows a four-digit PIN pad whose digits arrive from on-screen buttons or from hardware keys
 * routed through KeyInputReadyFrameLayout, and reports the finished PIN with the matching
 * DBEmployee to the listener. Each digit is pushed onto mPinBuffer, and invalidateView redraws the
 * indicator buttons from the buffer's size. On the fourth digit key handling is switched off and
 * the listener is called 100 ms later. The caller then either moves on or calls resetPincode,
 * which shakes the indicator row, empties the buffer and turns key handling back on.
 */
package com.velmeren.UI.Shared.Components.PincodeAuth;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.KeyInputReadyFrameLayout;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Hosts the keypad and also receives key events from the container, which forwards them only while
 * its key handling is switched on.
 */
public class PincodeFragment extends ICFragment implements KeyInputReadyFrameLayout.KeyInputListener {
    private static final int MAX_DIGITS_IN_PIN = 4;

    public interface EventListener extends ICFragment.EventListener {
        void onPincodeEntered(PincodeFragment fragment, String pincode, DBEmployee employee);
    }

    /**
     * Digits entered so far, oldest at the bottom; its size (0 to MAX_DIGITS_IN_PIN) is how many
     * indicators are shown filled.
     */
    Stack<Character> mPinBuffer = new Stack<>();

    /**
     * The four indicator buttons in display order, so that index i shows whether digit i has been
     * entered.
     */
    List<Button> mIndicatorList = new ArrayList<>(MAX_DIGITS_IN_PIN);

    private KeyInputReadyFrameLayout mKeyInputReadyContainer;
    private TextView mTextViewTitle;
    private LinearLayout mIndicator;
    private Button mButtonIndicator1;
    private Button mButtonIndicator2;
    private Button mButtonIndicator3;
    private Button mButtonIndicator4;
    private Button mButton1;
    private Button mButton2;
    private Button mButton3;
    private Button mButton4;
    private Button mButton5;
    private Button mButton6;
    private Button mButton7;
    private Button mButton8;
    private Button mButton9;
    private Button mButton0;
    private Button mButtonDelete;

    /* Will appear at top of fragment. */
    private String mTitle;

    @Override
    public EventListener getListener() {
        // Assumes whoever registered the listener passed an EventListener; any other type throws
        // ClassCastException here.
        return (EventListener)super.getListener();
    }

    /**
     * Retrieves title that will appear at top
     * of fragment view.
     * @return title string
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * Sets title that will appear at top
     * of fragment view.
     * @param title String title
     */
    public void setTitle(String title) {
        mTitle = title;
        // Safe to call before the view exists, because invalidateView does nothing then and
        // onResume applies the title later.
        invalidateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pincode, container, false);
        mKeyInputReadyContainer = view.findViewById(R.id.codeEntryContainer);
        mTextViewTitle = view.findViewById(R.id.textViewTitle);
        mIndicator = view.findViewById(R.id.indicator);
        mButtonIndicator1 = view.findViewById(R.id.buttonIndicator1);
        mButtonIndicator2 = view.findViewById(R.id.buttonIndicator2);
        mButtonIndicator3 = view.findViewById(R.id.buttonIndicator3);
        mButtonIndicator4 = view.findViewById(R.id.buttonIndicator4);
        mButton1 = view.findViewById(R.id.button1);
        mButton2 = view.findViewById(R.id.button2);
        mButton3 = view.findViewById(R.id.button3);
        mButton4 = view.findViewById(R.id.button4);
        mButton5 = view.findViewById(R.id.button5);
        mButton6 = view.findViewById(R.id.button6);
        mButton7 = view.findViewById(R.id.button7);
        mButton8 = view.findViewById(R.id.button8);
        mButton9 = view.findViewById(R.id.button9);
        mButton0 = view.findViewById(R.id.button0);
        mButtonDelete = view.findViewById(R.id.buttonDelete);

        // Cleared first because onCreateView runs again when the view is recreated; without it the
        // list would grow to 8 entries and point at old views.
        mIndicatorList.clear();
        mIndicatorList.add(mButtonIndicator1);
        mIndicatorList.add(mButtonIndicator2);
        mIndicatorList.add(mButtonIndicator3);
        mIndicatorList.add(mButtonIndicator4);

        mButton1.setOnClickListener(mOnDigitButtonClickListener);
        mButton2.setOnClickListener(mOnDigitButtonClickListener);
        mButton3.setOnClickListener(mOnDigitButtonClickListener);
        mButton4.setOnClickListener(mOnDigitButtonClickListener);
        mButton5.setOnClickListener(mOnDigitButtonClickListener);
        mButton6.setOnClickListener(mOnDigitButtonClickListener);
        mButton7.setOnClickListener(mOnDigitButtonClickListener);
        mButton8.setOnClickListener(mOnDigitButtonClickListener);
        mButton9.setOnClickListener(mOnDigitButtonClickListener);
        mButton0.setOnClickListener(mOnDigitButtonClickListener);
        mButtonDelete.setOnClickListener(mOnDeleteButtonClickListener);

        mKeyInputReadyContainer.setKeyInputListener(this);
        // Key handling starts switched on; processEntry switches it off at four digits and
        // resetPincode switches it back on.
        mKeyInputReadyContainer.setHandleKeyEvents(true);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Redraws from mPinBuffer and mTitle, which outlive the view, so a recreated view shows
        // the digits already entered.
        invalidateView();
    }

    private View.OnClickListener mOnDigitButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Button button = (Button)v;
            // The digit comes from the first character of the button's label, so each digit
            // button's text must begin with its digit.
            processEntry(button.getText().charAt(0));
        }
    };

    private View.OnClickListener mOnDeleteButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Delete with an empty buffer does nothing but still redraws.
            if (mPinBuffer.size() > 0) {
                mPinBuffer.pop();
            }
            invalidateView();
        }
    };

    private void invalidateView() {
        // Returns while no view exists, since the view fields are only assigned in onCreateView.
        if (getView() == null)
            return;

        final int filledIndicatorCount = mPinBuffer.size();

        for (int i = 0; i < mIndicatorList.size(); i++) {
            Button button = mIndicatorList.get(i);
            // Example: with 2 digits entered, indicators 0 and 1 are selected and 2 and 3 are not.
            button.setSelected(i < filledIndicatorCount);
        }

        mTextViewTitle.setText(getTitle());
    }

    private void processEntry(char pin) {
        // Once four digits are held, further input is ignored until resetPincode replaces the
        // buffer.
        if (mPinBuffer.size() >= MAX_DIGITS_IN_PIN) { return; }

        mPinBuffer.push(pin);
        invalidateView();

        // If no listener is set, the buffer stays full and key handling stays on, but processEntry
        // ignores every new digit.
        if ((mPinBuffer.size() == MAX_DIGITS_IN_PIN) && getListener() != null) {
            final String pincodeEntered = getPincodeEntered();
            // The employee lookup runs now, on the calling thread, and its result is passed to the
            // listener as it is, even if no employee matched.
            final DBEmployee employee = DBEmployee.findEmployeeByPin(pincodeEntered);
            // Key events stop here so that hardware keys cannot change the PIN while the listener
            // decides what to do.
            mKeyInputReadyContainer.setHandleKeyEvents(false);
            // The 100 ms delay lets the fourth indicator draw as filled before the listener is
            // called.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    getListener().onPincodeEntered(PincodeFragment.this, pincodeEntered, employee);
                }
            }, 100);
        }
    }

    private String getPincodeEntered() {
        String result = "";
        // A Stack iterates from bottom to top, so pushes of 1, 2, 3, 4 give "1234" in entry order.
        for(Character digit : mPinBuffer) {
            result += digit.toString();
        }
        return result;
    }

    /**
     * Clearing waits for the shake to end, so the filled indicators stay visible while the row
     * shakes.
     */
    public void resetPincode() {
        Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake);

        shake.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                // A new Stack replaces the old one instead of clearing it, leaving the string
                // already passed to the listener unaffected.
                mPinBuffer = new Stack<>();
                mKeyInputReadyContainer.setHandleKeyEvents(true);
                invalidateView();
            }
        });

        mIndicator.startAnimation(shake);
    }

    @Override
    public boolean onKeyEvent(KeyEvent event, String pressedKeyChars) {
        // Delete goes through the delete button's click listener, so both input paths share one
        // removal routine.
        if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
            mButtonDelete.performClick();
        } else {
            String processed = KeyInputReadyFrameLayout.processKeyEvent(event, pressedKeyChars);
            processed = LocalizationManager.getNumericString(processed);

            // Only a result of exactly one character counts as a digit; empty or longer results
            // are dropped.
            if (processed.length() == 1) {
                processEntry(processed.charAt(0));
            }
        }

        // Returns true for every key, including keys that add nothing.
        return true;
    }

    @Override
    public void onKeyInputCompleted(String keys) {}
}
