/*
 * Base for a form row that holds a typed value. The constructor runs the subclass's
 * instanceInitialize and then invalidateView. Every value write goes through the four-flag
 * setValue, which can skip equal values, redraw, and notify the single EventListener, in that
 * order. Validators run in insertion order against getValue. Editability combines a separate
 * editable flag with read-only, and setVisibility reports each call to the listener so a Form can
 * rebuild its lists.
 */
package com.velmeren.UI.Shared.Forms;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.velmeren.UI.Shared.Forms.Validation.Validator;

import java.util.ArrayList;
import java.util.List;

public abstract class FormItem<T> extends RelativeLayout {
    private final List<Validator> mValidators = new ArrayList<>();

    private boolean mInEditableState = true;
    private boolean mReadOnly;

    public interface EventListener {
        void onFormItemValueChanged(FormItem source, Object value);
        void onFormItemStartEditing(FormItem source);
        void onFormItemEndEditing(FormItem source);
        void onFormItemVisibilityChanged(FormItem source, boolean isVisible);
    }

    /**
     * No-op defaults for three callbacks, so subclasses need only implement
     * onFormItemValueChanged.
     */
    public static abstract class SimpleListener implements EventListener {
        @Override
        public void onFormItemStartEditing(FormItem source) {

        }

        @Override
        public void onFormItemEndEditing(FormItem source) {

        }

        @Override
        public void onFormItemVisibilityChanged(FormItem source, boolean isVisible) {

        }
    }

    private T mValue;
    private EventListener mListener;

    public FormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Both calls run before subclass field initializers, so subclass fields set in
        // instanceInitialize must not be initialized in their declarations.
        instanceInitialize(attrs);
        invalidateView();
    }

    protected abstract void instanceInitialize(AttributeSet attrs);

    protected abstract void invalidateView();
    public abstract void showFailedValidationState();
    protected void setFocus(Context context){

    }

    /**
     * Items with a title label override this; the rest have no title.
     */
    public String getTitle() {
        return null;
    }

    public T getValue() {
        return mValue;
    }

    public void setValue(T value) {
        setValue(value, true, true, true);
    }

    /**
     * An equality check treats the same reference or equals() as no change, including null to
     * null; the value is stored before the redraw and the event so listeners see the new state.
     */
    protected void setValue(T value, boolean checkForEquality, boolean invalidateView, boolean fireEvent) {
        if (checkForEquality) {
            if (mValue == value) {
                return;
            }
            if (mValue != null && mValue.equals(value)) {
                return;
            }
        }

        mValue = value;

        if (invalidateView) {
            invalidateView();
        }

        if (fireEvent) {
            notifyListenerOfValueChanged(value);
        }
    }

    /**
     * Always stores and redraws but never notifies, so a Form is not marked dirty by this write.
     */
    public void invalidateValue(T value) {
        setValue(value, false, true, false);
    }

    /**
     * Stores, redraws and notifies even when the value is unchanged.
     */
    public void invalidateValueAndNotify(T value) {
        setValue(value, false, true, true);
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    public List<Validator> getValidators() {
        return mValidators;
    }

    public void addValidator(Validator v) {
        mValidators.add(v);
    }

    public void removeValidator(Validator v) {
        mValidators.remove(v);
    }

    public void resetValidators() {
        mValidators.clear();
    }

    public boolean validateValue() {
        if (getValidators().isEmpty()) {
            return true;
        }

        // The first failing validator ends the check.
        for (Validator validator : mValidators) {
            if (!validator.validate(getValue())) {
                return false;
            }
        }

        return true;
    }

    public boolean isInEditableState() {
        return mInEditableState && !isReadOnly();
    }

    public void setReadOnly(boolean readOnly) {
        // The row is redrawn only when the flag actually changes.
        boolean changed = mReadOnly != readOnly;
        mReadOnly = readOnly;
        if (changed) {
            invalidateView();
        }
    }

    public Boolean isReadOnly() {
        return mReadOnly;
    }

    public void setInEditableState(boolean editable) {
        // The change test uses the combined state, e.g. on a read-only row, setting false stores
        // the flag but doesn't redraw, because isInEditableState was already false.
        boolean changed = isInEditableState() != editable;
        mInEditableState = editable;
        if (changed) {
            invalidateView();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);

        // Notifies on every call, even without a change; INVISIBLE is reported as not visible,
        // while isHidden counts only GONE.
        notifyListenerOfVisibilityChanged(visibility == VISIBLE);
    }

    public boolean isHidden() {
        return getVisibility() == GONE;
    }

    public void setVisible(boolean visible) {
        setHidden(!visible);
    }

    public void setHidden(boolean hidden) {
        setVisibility(hidden ? GONE : VISIBLE);
    }

    protected void notifyListenerOfValueChanged(T value) {
        if (mListener != null) {
            mListener.onFormItemValueChanged(this, value);
        }
    }

    protected void notifyListenerOfStartEditing() {
        if (mListener != null) {
            mListener.onFormItemStartEditing(this);
        }
    }

    protected void notifyListenerOfEndEditing() {
        if (mListener != null) {
            mListener.onFormItemEndEditing(this);
        }
    }

    protected void notifyListenerOfVisibilityChanged(boolean isVisible) {
        if (mListener != null) {
            mListener.onFormItemVisibilityChanged(this, isVisible);
        }
    }
}
