/*
 * A vertical LinearLayout that walks its view tree and collects every FormItem into an all-items
 * list and a visible-items list. It makes itself each item's listener and pushes its read-only
 * state onto items and loose Buttons. Value changes mark the form dirty and, together with
 * start-of-editing events, are forwarded to the form's own EventListener. Visibility changes
 * rebuild both lists. validateItemValues checks each visible item and focuses the first one that
 * fails.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class Form extends LinearLayout implements FormItem.EventListener {
    /**
     * Both lists are cleared and refilled in view-tree order by invalidateItems; callers get the
     * live lists.
     */
    private final List<FormItem> mItems = new ArrayList<>();
    private final List<FormItem> mVisibleItems = new ArrayList<>();

    /**
     * Null means the form leaves each item's own read-only state alone; true or false is imposed
     * on every collected item and Button.
     */
    private Boolean mReadOnly;
    private String mReadOnlyMessage;
    private boolean mShowDividers = true;

    public interface EventListener {
        void onFormItemStartEditing(FormItem source);
        void onFormItemValueChanged(FormItem source, Object value);
    }

    private EventListener mListener;

    private boolean mDirty;
    private TextView mReadOnlyMessageTextView;

    public Form(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Setting null stops imposing the state, but items already changed keep it, because
     * invalidateItems passes on only non-null values.
     */
    public void setReadOnly(Boolean isReadOnly) {
        boolean changed = mReadOnly != isReadOnly;
        mReadOnly = isReadOnly;
        if (changed) {
            invalidateItems();
            invalidateMessage();
        }
    }

    public boolean isShowDividers() {
        return mShowDividers;
    }

    /**
     * Dividers come from the theme's listDivider and are drawn between children and after the last
     * one; preview mode gets no drawable.
     */
    public void setShowDividers(boolean showDividers) {
        mShowDividers = showDividers;
        if(mShowDividers){
            Drawable divider = null;
            if(!isInEditMode()) {
                divider = ICAppearanceManager.drawableFromCurrentTheme(android.R.attr.listDivider);
            }
            setDividerDrawable(divider);
            // This call goes to LinearLayout's int overload, not back into this method.
            setShowDividers(SHOW_DIVIDER_MIDDLE | SHOW_DIVIDER_END);
        } else{
            setDividerDrawable(null);
            setShowDividers(SHOW_DIVIDER_NONE);
        }
    }

    public Boolean isReadOnly() {
        return mReadOnly;
    }

    public void setReadOnlyMessage(String message) {
        boolean changed = !Objects.equals(message, mReadOnlyMessage);
        mReadOnlyMessage = message;
        if (changed) {
            invalidateMessage();
        }
    }

    public void setReadOnlyMessage(int messageId) {
        setReadOnlyMessage(LocalizationManager.getString(messageId));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setShowDividers(mShowDividers);
        setOrientation(VERTICAL);
        invalidateItems();
    }

    public List<FormItem> getItems() {
        return mItems;
    }

    public List<FormItem> getVisibleItems() {
        return mVisibleItems;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    public boolean isDirty() {
        return mDirty;
    }

    public void setDirty(boolean dirty) {
        mDirty = dirty;
    }

    /**
     * Only the first visible item is asked; FormItem.setFocus does nothing unless a subclass
     * overrides it.
     */
    public void setFocus(Context context) {
        if (getVisibleItems().isEmpty()) {
            return;
        }

        getVisibleItems().get(0).setFocus(context);
    }

    public void invalidateItems() {
        mItems.clear();
        getVisibleItems().clear();
        invalidateItems(this);
    }

    private void invalidateMessage() {
        // The message shows when one is set and read-only is true or unset. The view is inflated
        // once at index 0 and removed otherwise.
        if (mReadOnlyMessage != null && mReadOnly != Boolean.FALSE) {
            if (mReadOnlyMessageTextView == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                mReadOnlyMessageTextView = (TextView) inflater.inflate(R.layout.view_form_read_only_message, this, false);
                addView(mReadOnlyMessageTextView, 0);
            }
            mReadOnlyMessageTextView.setText(mReadOnlyMessage);
        } else if (mReadOnlyMessageTextView != null) {
            removeView(mReadOnlyMessageTextView);
            mReadOnlyMessageTextView = null;
        }
    }

    /**
     * Groups that are not VISIBLE are skipped whole, so their items land in neither list. Returns
     * the last visible text input found in the subtree.
     */
    private TextInputFormItem invalidateItems(ViewGroup parent) {
        if (parent.getVisibility() != View.VISIBLE) {
            return null;
        }

        TextInputFormItem lastInputItem = null;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // FormItem is checked before ViewGroup because a FormItem is itself a ViewGroup; its
            // children are never searched.
            if (child instanceof FormItem) {
                FormItem formItem = (FormItem)child;
                formItem.setListener(this);
                if (this.isReadOnly() != null) {
                    formItem.setReadOnly(this.isReadOnly());
                }
                mItems.add(formItem);

                // Only GONE items count as hidden; INVISIBLE items stay in the visible list.
                boolean isVisible = !formItem.isHidden();
                if (isVisible) {
                    getVisibleItems().add(formItem);
                }
                if (!(child instanceof TextInputFormItem)) {
                    continue;
                }
                TextInputFormItem inputFormItem = (TextInputFormItem)child;

                if (!isVisible) {
                    continue;
                }

                // Each visible text input gets a Done keyboard action labelled with the
                // close-keyboard text.
                inputFormItem.getEditText().setImeActionLabel(
                        LocalizationManager.getString(R.string.close_keyboard),
                        EditorInfo.IME_ACTION_DONE);
                inputFormItem.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);

                lastInputItem = inputFormItem;
            } else if (child instanceof ViewGroup) {
                TextInputFormItem inputFormItem = invalidateItems((ViewGroup)child);
                if (inputFormItem != null) {
                    lastInputItem = inputFormItem;
                }
            } else if (child instanceof Button) {
                if (this.isReadOnly() != null) {
                    child.setEnabled(!this.isReadOnly());
                }
            }
        }

        return lastInputItem;
    }

    public boolean validateItemValues() {
        return validateItemValues(true);
    }

    /**
     * Every visible item is checked without stopping early, so each failing one shows its failed
     * state, e.g. with B and C failing both are marked, B takes focus and the result is false.
     * With focusInvalidField false nothing changes on screen.
     */
    public boolean validateItemValues(boolean focusInvalidField) {
        boolean isValid = true;
        FormItem firstInvalidItem = null;
        for (FormItem formItem : getVisibleItems()) {
            if (focusInvalidField) {
                formItem.clearFocus();
            }
            if (!formItem.validateValue()) {
                if (focusInvalidField) {
                    formItem.showFailedValidationState();
                }

                isValid = false;
                if (firstInvalidItem == null) {
                    firstInvalidItem = formItem;
                }
            }
        }

        if (firstInvalidItem != null && focusInvalidField) {
            // Its own parent records the item, which scrolls it into view; a text input also takes
            // the focus.
            firstInvalidItem.getParent().requestChildFocus(firstInvalidItem, firstInvalidItem);
            firstInvalidItem.setFocus(getContext());
        }

        return isValid;
    }

    @Override
    public void onFormItemValueChanged(FormItem source, Object value) {
        // Only setDirty(false) clears this flag.
        setDirty(true);
        if (mListener != null) {
            mListener.onFormItemValueChanged(source, value);
        }
    }

    @Override
    public void onFormItemStartEditing(FormItem source) {
        if (mListener != null) {
            mListener.onFormItemStartEditing(source);
        }
    }

    @Override
    public void onFormItemEndEditing(FormItem source) {

    }

    @Override
    public void onFormItemVisibilityChanged(FormItem source, boolean isVisible) {
        invalidateItems();
    }
}
