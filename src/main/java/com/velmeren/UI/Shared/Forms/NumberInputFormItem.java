/*
 * A form row that shows a numeric value as a whole number and, when tapped in an editable state,
 * opens a numpad dialog positioned beside that number. A tap fires start-editing and then builds
 * the dialog by reflection from getNumpadDialogClass. It registers this object as the listener on
 * both the dialog and its numpad fragment, so every numpad change is written straight into the
 * value. Enter dismisses and forgets the dialog, and either enter or cancel fires end-editing. The
 * fragment manager is held weakly, so a manager that has been collected acts like one that was
 * never set and the numpad does not open.
 */
package com.velmeren.UI.Shared.Forms;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Numpad.NumpadDialog;
import com.velmeren.UI.Shared.Components.Numpad.NumpadFragment;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;

public class NumberInputFormItem extends TitleValueFormItem<Number> implements NumpadFragment.EventListener, View.OnClickListener, NumpadDialog.EventListener {
    private TextView mValueTextView;
    private TextView mAccessoryView;

    private WeakReference<FragmentManager> mManagerWeakReference;
    private NumpadDialog mNumpadDialog;

    private boolean mNumpadShowPlusMinus;
    private int mNumpadFragmentLayoutId = 0;
    private NumpadFragment.Style mNumpadStyle = NumpadFragment.Style.QUANTITY;

    /**
     * Controls both whether showNumpad opens anything and whether the accessory view is shown.
     */
    private boolean mShouldShowNumpad = true;

    /**
     * Refreshes the value text and accessory state once the superclass constructor has finished.
     */
    public NumberInputFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        invalidateView();
    }

    public FragmentManager getFragmentManager() {
        return mManagerWeakReference == null ? null : mManagerWeakReference.get();
    }

    public void setFragmentManagerWeakReference(WeakReference<FragmentManager> managerWeakReference) {
        mManagerWeakReference = managerWeakReference;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.NumberInputFormItem, 0, 0);
        // Defaults to false when the attribute is absent.
        boolean showPlusMinusButton = typedArray.getBoolean(R.styleable.NumberInputFormItem_showPlusMinusButton, false);
        mValueTextView = (TextView) findViewById(R.id.valueTextView);
        mAccessoryView = (TextView) findViewById(R.id.accessoryView);
        // Only the value text reacts to taps; it is the anchor from which showNumpad measures its
        // rectangle.
        mValueTextView.setOnClickListener(this);
        setNumpadShowPlusMinus(showPlusMinusButton);
        // The item starts at zero, which invalidateView shows as "0".
        setValue(0);

        typedArray.recycle();
    }

    protected NumpadDialog getNumpadDialog()
    {
        return mNumpadDialog;
    }

    public int getNumpadFragmentLayoutId() { return mNumpadFragmentLayoutId;}

    public Class<? extends NumpadDialog> getNumpadDialogClass()
    {
        return NumpadDialog.class;
    }

    public void setNumpadFragmentLayoutId(int numpadFragmentLayoutId) {
        mNumpadFragmentLayoutId = numpadFragmentLayoutId;
    }

    @Override
    protected int getLayoutResourceId()
    {
        return R.layout.form_item_number_input;
    }

    public TextView getValueTextView() {
        return mValueTextView;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        setFragmentManagerWeakReference(new WeakReference<>(fragmentManager));
    }

    public void setNumpadShowPlusMinus(boolean showPlusMinus) {
        mNumpadShowPlusMinus = showPlusMinus;
    }

    public NumpadFragment.Style getNumpadStyle() {
        return mNumpadStyle;
    }

    public void setNumpadStyle(NumpadFragment.Style style) {
        mNumpadStyle = style;
    }

    public boolean shouldShowNumpad() {
        return mShouldShowNumpad;
    }

    public void setShouldShowNumpad(boolean mShouldShowNumpad) {
        this.mShouldShowNumpad = mShouldShowNumpad;
        invalidateView();
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        if (mValueTextView != null) {
            // Shows the value truncated to an int, so 2.7 is shown as "2" and -2.7 as "-2".
            mValueTextView.setText(String.valueOf(getValue().intValue()));
            mValueTextView.setEnabled(isInEditableState());
        }

        if (mAccessoryView != null) {
            // The accessory is shown only when the row is editable and the numpad is allowed.
            mAccessoryView.setVisibility(isInEditableState() && shouldShowNumpad() ? VISIBLE : GONE);
            mAccessoryView.setEnabled(isInEditableState());
        }
    }

    /**
     * Shows a NumpadDialog anchored to mValueTextView if a fragment manager has been set
     */
    public void showNumpad()
    {
        if (shouldShowNumpad() && isInEditableState() && getFragmentManager() != null) {
            int[] locations = new int[2];
            mValueTextView.getLocationOnScreen(locations);
            // Screen rectangle of the value text: at (100, 400) with width 80 and height 40 it
            // becomes Rect(100, 400, 180, 440).
            Rect viewRect = new Rect(locations[0], locations[1], locations[0] + mValueTextView.getWidth(), locations[1] + mValueTextView.getHeight());

            try {
                Class<? extends NumpadDialog> dialogClass = getNumpadDialogClass();
                // A layout id of 0 uses the no-argument constructor; any other id needs a
                // constructor that takes a single int.
                mNumpadDialog = getNumpadFragmentLayoutId() == 0 ?
                        dialogClass.newInstance() :
                        dialogClass.getConstructor(int.class).newInstance(getNumpadFragmentLayoutId());
            }
            catch (InstantiationException | IllegalAccessException | InvocationTargetException
                    | NoSuchMethodException e) {
                // On any reflection failure nothing is shown, and mNumpadDialog keeps whatever it
                // held before.
                return;
            }

            // Both listeners and the fragment settings are applied before showFromRect, so the
            // first value change already reaches this item.
            mNumpadDialog.setListener(this);
            mNumpadDialog.getNumpadFragment().setListener(this);
            mNumpadDialog.getNumpadFragment().setTitle(getTitle());
            mNumpadDialog.getNumpadFragment().setStyle(getNumpadStyle());
            mNumpadDialog.getNumpadFragment().setShowPlusMinusButton(mNumpadShowPlusMinus);
            mNumpadDialog.showFromRect(viewRect, getFragmentManager(), getContext());
        }
    }

    @Override
    public void onClick(View view) {
        if (isInEditableState()) {
            // Start-editing is sent even if showNumpad then opens nothing, for example when no
            // fragment manager is set.
            notifyListenerOfStartEditing();
            showNumpad();
        }
    }

    @Override
    public void onNumpadValueChanged(NumpadFragment numpadFragment, Number value) {
        // Each keypad change is stored at once, and cancel does not restore the earlier value.
        setValue(value);
    }

    @Override
    public void onNumpadDidPressEnter(NumpadFragment numpadFragment) {
        // Dismisses the dialog and clears the reference so the next tap builds a fresh dialog.
        if (mNumpadDialog != null) {
            mNumpadDialog.dismiss();
            mNumpadDialog = null;
        }

        notifyListenerOfEndEditing();
    }

    @Override
    public void onNumpadDismissed(NumpadDialog numpadDialog) {
    }

    @Override
    public void onNumpadCancelled(NumpadDialog numpadDialog) {
        notifyListenerOfEndEditing();
    }
}
