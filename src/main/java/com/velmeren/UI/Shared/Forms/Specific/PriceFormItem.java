/*
 * Price input limited to -999999 to 999999 that can require a pincode permission check before its
 * numpad opens. It can be linked to a quantity row with a fixed subtotal. While linked, each new
 * price recomputes the quantity as subtotal divided by price. invalidateSettings switches
 * permission checks back on and removes the link.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Forms.FinancialFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NumberValidator;
import com.velmeren.isskit.Helpers.Callback;

import java.lang.ref.WeakReference;

public class PriceFormItem extends FinancialFormItem {
    /**
     * Permission value passed to PincodeDialog.runActionWithPermission when the numpad is opened
     * with checks on.
     */
    private int mPermissionForChangeValue = 3;
    private boolean mShouldValidateAccessPermissions = true;
    private Double mPredefinedSubtotal = 0.0d;
    /**
     * Held weakly, so this row does not keep the quantity row alive.
     */
    private WeakReference<QuantityFormItem> mQuantityFormItemReference = null;

    public PriceFormItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean shouldValidateAccessPermissions() {
        return mShouldValidateAccessPermissions;
    }

    public void setShouldValidateAccessPermissions(boolean shouldValidateAccessPermissions) {
        mShouldValidateAccessPermissions = shouldValidateAccessPermissions;
    }

    public void setQuantityFormItem(WeakReference<QuantityFormItem> formItem, Double predefineSubTotal) {
        mQuantityFormItemReference = formItem;
        mPredefinedSubtotal = predefineSubTotal;
    }

    @Override
    public void setValue(Number value) {
        // The quantity is recalculated only when both a link and a subtotal are set.
        if (mQuantityFormItemReference != null && mPredefinedSubtotal != null) {
            // A null or zero price shows failed validation and is not stored, which also avoids
            // dividing by zero.
            if (value == null || value.doubleValue() == 0) {
                this.showFailedValidationState();
                return;
            }

            // Example: subtotal 30.0 and price 4 give 7.5, rounded by roundDecimalQuantity; the
            // quantity row is updated and notified before the price itself is stored.
            Double qtyValue = Money.roundDecimalQuantity(mPredefinedSubtotal / value.doubleValue());
            mQuantityFormItemReference.get().invalidateValueAndNotify(qtyValue);
        }

        super.setValue(value);
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);
        addValidator(new NumberValidator(-999999.0, 999999.0));
    }

    /**
     * The subtotal becomes null, so setValue skips the quantity update until setQuantityFormItem
     * is called again.
     */
    public void invalidateSettings() {
        mShouldValidateAccessPermissions = true;
        mQuantityFormItemReference = null;
        mPredefinedSubtotal = null;
    }

    @Override
    public void onClick(View v) {
        // The permission check applies only when the numpad would open; otherwise the tap is
        // handled normally.
        if (!shouldShowNumpad()) {
            super.onClick(v);
            return;
        }

        if (!shouldValidateAccessPermissions()) {
            super.onClick(v);
            return;
        }

        FragmentManager fragmentManager = getFragmentManager();
        // With no fragment manager the tap does nothing, since the pincode dialog cannot be shown.
        if (fragmentManager != null) {
            PincodeDialog.runActionWithPermission(
                DBEmployee.getCurrentUser(),
                mPermissionForChangeValue,
                R.string.enter_managers_pincode_to_change_price,
                R.string.user_has_no_permissions_for_price_change,
                new Callback<DBEmployee>() {
                    @Override
                    public void onSuccess(DBEmployee result) {
                        // PriceFormItem.super reaches FinancialFormItem's onClick from inside the
                        // callback, so the numpad opens only after permission is granted.
                        PriceFormItem.super.onClick(getValueTextView());
                    }
                },
                fragmentManager);
        }
    }

    @Override protected void invalidateView() {
        super.invalidateView();
        // Any failed-validation state, such as the one setValue shows for a zero price, is cleared
        // on the next redraw.
        this.resetValidationState();
    }
}
