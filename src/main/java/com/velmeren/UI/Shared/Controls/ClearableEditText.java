/*
 * A text field that shows a clear icon in its right compound-drawable slot while it is enabled,
 * holds text, and is either focused or set to show the icon regardless of focus. It registers
 * itself as its own touch, focus and text listener. The overridden setters store outside
 * listeners, which run after its own handling instead of replacing it. Releasing a tap over the
 * icon clears the text, takes focus and calls Listener.didClearText. An optional clearIcon
 * attribute names a Material icon for the left slot.
 */
package com.velmeren.UI.Shared.Controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

import com.velmeren.R;
import com.joanzapata.iconify.IconDrawable;
import com.joanzapata.iconify.fonts.FontAwesomeIcons;
import com.joanzapata.iconify.fonts.MaterialIcons;

public class ClearableEditText extends AppCompatEditText implements View.OnTouchListener,
        View.OnFocusChangeListener, TextWatcher {

    public static final int ICON_SIZE = 24;
    public static final int CLEAR_ICON_SIZE = 20;

    public interface Listener {
        void didClearText();
    }

    int margin;
    private Drawable mClearIconDrawable;
    private Listener listener;
    /**
     * Snapshot taken in init of the drawables set from XML; setIconString reuses its top, right
     * and bottom entries.
     */
    private Drawable[] compoundDrawables;
    private View.OnFocusChangeListener mOnFocusListener;
    private OnTouchListener mOnTouchListener;
    private boolean mShowClearIconWhenNotInFocus = false;
    /**
     * The wanted state of the clear icon; updateClearIconVisibilityIfNeeded compares the right
     * slot against it.
     */
    private boolean mClearIconVisible;

    public ClearableEditText(Context context) {
        super(context);
        init(null);
    }

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public ClearableEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs);
    }

    public Drawable getClearIconDrawable() {
        return mClearIconDrawable;
    }

    public void setClearIconDrawable(Drawable clearIconDrawable) {
        // Only stores the drawable; it is displayed the next time the icon changes from hidden to
        // shown.
        mClearIconDrawable = clearIconDrawable;
    }

    public void setShowClearIconWhenNotInFocus(boolean showClearIconWhenNotInFocus) {
        mShowClearIconWhenNotInFocus = showClearIconWhenNotInFocus;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void setOnTouchListener(OnTouchListener l) {
        mOnTouchListener = l;
    }

    @Override
    public void setOnFocusChangeListener(OnFocusChangeListener onFocusChangeListener) {
        this.mOnFocusListener = onFocusChangeListener;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        final Drawable x = getCompoundDrawables()[2];
        if (x != null) {
            int clearDrawableWidth = getClearIconDrawable() != null ? getClearIconDrawable().getIntrinsicWidth() : 0;

            // The hit zone is a strip as wide as the icon, just inside the right padding: with
            // width 300, padding 10 and icon width 40, any x above 250 counts. Every event in the
            // zone is consumed and never reaches the outside listener. The text is cleared only on
            // ACTION_UP.
            final boolean isClearButtonTapped = event.getX() > (getWidth() - getPaddingRight() - clearDrawableWidth);
            if (isClearButtonTapped) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    setText("");

                    if (!isFocused()) {
                        requestFocus();
                    }

                    if (listener != null) {
                        listener.didClearText();
                    }
                }
                return true;
            }
        }

        // Touches outside the zone, or while the icon is hidden, go to the outside listener;
        // without one, returning false lets normal editing proceed.
        if (mOnTouchListener != null) {
            return mOnTouchListener.onTouch(v, event);
        } else {
            return false;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        setClearIconVisible(isEnabled() && (hasFocus || mShowClearIconWhenNotInFocus) && !TextUtils.isEmpty(getText()));

        if (mOnFocusListener != null) {
            mOnFocusListener.onFocusChange(v, hasFocus);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // When neither condition holds, the icon state is left as it is until the next focus
        // change recomputes it.
        if (isEnabled() && (isFocused() || mShowClearIconWhenNotInFocus)) {
            setClearIconVisible(!TextUtils.isEmpty(getText()));
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    private void init(AttributeSet attrs) {
        final float scale = getResources().getDisplayMetrics().density;
        // At density 2.0 this gives 40 px, which is the square size of the clear icon and the
        // height of the left icon.
        margin = (int) (CLEAR_ICON_SIZE * scale);

        compoundDrawables = getCompoundDrawables();
        // A right drawable given in XML becomes the clear icon; otherwise a Font Awesome
        // times-circle in the text color is created.
        setClearIconDrawable(compoundDrawables[2]);

        // In the layout editor preview no default icon is built and no listeners are attached.
        if (!this.isInEditMode()) { //For UI Designer
            if (getClearIconDrawable() == null) {
                setClearIconDrawable(new IconDrawable(getContext(), FontAwesomeIcons.fa_times_circle)
                        .color(getCurrentTextColor()).sizeDp(CLEAR_ICON_SIZE));
            }
            if(getClearIconDrawable() != null) {
                // Bounds are required because setCompoundDrawables, unlike its WithIntrinsicBounds
                // variant, draws each drawable at its own bounds.
                getClearIconDrawable().setBounds(0,0, margin, margin);
            }
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ClearableEditText, 0, 0);
            String iconString = a.getString(R.styleable.ClearableEditText_clearIcon);
            a.recycle();

            // Runs even when the attribute is null, so the right slot is brought in line with the
            // initially hidden clear icon.
            setIconString(iconString);

            super.setOnTouchListener(this);
            super.setOnFocusChangeListener(this);
            this.addTextChangedListener(this);
        }
    }

    public void setIconString(String iconString) {
        if (iconString != null) {
            // Names such as ic_x are mapped to md_x to match the MaterialIcons enum; a name with
            // no matching constant makes valueOf throw IllegalArgumentException.
            MaterialIcons icon = MaterialIcons.valueOf(iconString.replace("ic_", "md_"));

            Drawable iconDrawable = new IconDrawable(getContext(), icon).color(getCurrentTextColor()).sizeDp(ICON_SIZE);
            // Twice as wide as tall, for example 80 x 40 px at density 2.0.
            iconDrawable.setBounds(0, 0, margin * 2, margin);
            setCompoundDrawables(iconDrawable, compoundDrawables[1], compoundDrawables[2], compoundDrawables[3]);
        }

        updateClearIconVisibilityIfNeeded();
    }

    /**
     * Sets the visibility of the clear text button.
     */
    protected void setClearIconVisible(boolean visible) {
        // Returns early when the state is unchanged, which skips resetting the compound drawables.
        if (mClearIconVisible == visible) return;

        mClearIconVisible = visible;
        updateClearIconVisibilityIfNeeded();
    }

    private void updateClearIconVisibilityIfNeeded() {
        // Compares against what is actually shown rather than the previous flag, so a right
        // drawable restored from XML is removed while the icon should be hidden.
        boolean wasVisible = getCompoundDrawables()[2] != null;
        if (mClearIconVisible != wasVisible) {
            Drawable x = mClearIconVisible ? getClearIconDrawable() : null;
            setCompoundDrawables(getCompoundDrawables()[0],
                    getCompoundDrawables()[1],
                    x,
                    getCompoundDrawables()[3]);
        }
    }
}
