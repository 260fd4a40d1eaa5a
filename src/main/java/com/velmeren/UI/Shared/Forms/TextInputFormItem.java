/*
 * Binds a String value to an EditText. Text is written into the value only on commit: focus loss,
 * the Done action or endEditing. Until then the value keeps its last committed text, while every
 * edit refreshes the length hint and reaches the text listener. invalidateView pushes the value
 * back into the field and enables the field only when the item is editable. Focus gain and loss
 * signal start and end of editing to the form, and the field's input type, hint and character
 * filters come from layout attributes or from code.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.velmeren.R;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Form item with a titled text field. The typed text becomes the value when editing ends (focus
 * loss, the Done key or endEditing); the text listener hears every keystroke.
 */
public class TextInputFormItem extends TitleValueFormItem<String> implements TextWatcher,
        View.OnFocusChangeListener, TextView.OnEditorActionListener {
    /**
     * Namespace used to read the standard android: attributes given to this item in a layout.
     */
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    public interface OnTextChangedListener {
        void onTextChanged(String newValue);
    }

    private EditText mEditText;
    private TextView mLengthHintTextView;
    private boolean mEnableLengthHint;
    private OnTextChangedListener mOnTextChangedListener;

    public TextInputFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_text_input;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mEditText = (EditText) findViewById(R.id.edit_text);
        mLengthHintTextView = (TextView) findViewById(R.id.accessory_text_view);

        // The layout that places this item may set the field's input type and hint.
        if (attrs != null) {
            // TYPE_NULL is the default when the attribute is absent, and in that case the field
            // keeps its own input type.
            int inputType = attrs.getAttributeIntValue(ANDROID_NAMESPACE, "inputType", EditorInfo.TYPE_NULL);
            if (inputType != EditorInfo.TYPE_NULL) {
                mEditText.setInputType(inputType);
            }
            int hintId = attrs.getAttributeResourceValue(ANDROID_NAMESPACE, "hint", 0);
            // A hint given as a string resource is resolved; otherwise the literal text is used,
            // and a missing hint leaves the field's own hint.
            String hint = hintId != 0 ? getContext().getString(hintId) : attrs.getAttributeValue(ANDROID_NAMESPACE, "hint");
            if (hint != null) {
                mEditText.setHint(hint);
            }
        }

        mEditText.addTextChangedListener(this);
        mEditText.setOnFocusChangeListener(this);
        mEditText.setOnEditorActionListener(this);
    }

    public EditText getEditText() {
        return mEditText;
    }

    /**
     * Calling this after instanceInitialize replaces any inputType read from the layout
     * attributes.
     */
    public void setInputType(int inputType) {
        mEditText.setInputType(inputType);
    }

    public void setHint(String hint) {
        mEditText.setHint(hint);
    }

    public void setOnTextChangedListener(OnTextChangedListener listener) {
        mOnTextChangedListener = listener;
    }

    /**
     * Shows the number of typed characters beside the field.
     */
    public void setEnableLengthHint(boolean enableLengthHint) {
        mEnableLengthHint = enableLengthHint;
        invalidateLengthHint();
    }

    /**
     * Drops every typed or pasted character that the pattern, the inside of a regex character
     * class such as "A-Za-z0-9 ", does not allow.
     */
    public void setValueFilterPattern(String allowedCharsPattern) {
        // Example: the pattern "0-9" becomes "[^0-9]". Pasting "12a3" leaves "123", while typing
        // "7" returns null, so the input stands as typed.
        final Pattern disallowed = Pattern.compile("[^" + allowedCharsPattern + "]");
        InputFilter filter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String input = source.subSequence(start, end).toString();
                String allowed = disallowed.matcher(input).replaceAll("");
                // null keeps the input as typed.
                return allowed.equals(input) ? null : allowed;
            }
        };

        // The new filter is added after the field's existing filters, such as a length limit,
        // which stay in force; each call adds one more filter.
        InputFilter[] filters = Arrays.copyOf(mEditText.getFilters(), mEditText.getFilters().length + 1);
        filters[filters.length - 1] = filter;
        mEditText.setFilters(filters);
    }

    public void focusAndShowKeyboard() {
        mEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * Takes the typed text as the value and leaves the field.
     */
    public void endEditing() {
        // Committing before clearFocus sets the value even if the field had no focus. When it did
        // have focus, the focus loss commits the same text again and signals end of editing.
        commitText();
        mEditText.clearFocus();
    }

    @Override
    protected void setFocus(Context context) {
        // The form's focus request for this item focuses the field and asks for the soft keyboard.
        focusAndShowKeyboard();
    }

    private void commitText() {
        if (mEditText == null) {
            return;
        }

        String text = mEditText.getText().toString();
        // An untouched empty field keeps its null value, so focus changes alone do not mark the
        // form dirty.
        if (getValue() == null && text.isEmpty()) {
            return;
        }
        // Example: a null value with an empty field changes nothing, but a value of "abc" with a
        // cleared field becomes the empty string.
        setValue(text);
    }

    private void invalidateLengthHint() {
        if (mLengthHintTextView == null || mEditText == null) {
            return;
        }

        mLengthHintTextView.setVisibility(mEnableLengthHint ? VISIBLE : GONE);
        // Counts the characters now in the field, not the committed value.
        mLengthHintTextView.setText(String.valueOf(mEditText.length()));
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        if (mEditText == null) {
            return;
        }

        String value = getValue() == null ? "" : getValue();
        // setText runs only when the texts differ, because it moves the cursor and fires
        // afterTextChanged, which calls the text listener again.
        if (!TextUtils.equals(mEditText.getText(), value)) {
            mEditText.setText(value);
        }
        mEditText.setEnabled(isInEditableState());
        invalidateLengthHint();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs for every edit, including setText from invalidateView; the value itself waits for a
        // commit.
        invalidateLengthHint();
        if (mOnTextChangedListener != null) {
            mOnTextChangedListener.onTextChanged(s.toString());
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            notifyListenerOfStartEditing();
        } else {
            // The commit comes first, so listeners told of end of editing already see the new
            // value.
            commitText();
            notifyListenerOfEndEditing();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Other actions, such as Next, commit through the focus loss they cause.
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            commitText();
        }
        // false lets the default Done handling close the keyboard.
        return false;
    }
}
