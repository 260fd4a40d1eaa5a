/*
 * Shows a drop-down menu of actions for one employee: set or change the PIN code, view a shift
 * report, save a fingerprint or delete it. Actions that the company settings, the device or the
 * stored data don't support are hidden. Each click closes the popup and runs its action from the
 * callback of PincodeDialog.authorizeAsEmployee for that employee. Changes are written onto the
 * DBEmployee passed to the constructor, marked as updated and saved. Follow-up dialogs go through
 * the FragmentManager that was supplied.
 */
package com.velmeren.UI.Modules.TimeClock;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.ShiftReport.ShiftReportPopup;
import com.velmeren.UI.Modules.TimeClock.Fingerpint.EnrollFingerprintPopupFragment;
import com.velmeren.UI.Modules.TimeClock.Fingerpint.FingerprintManager;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class EmployeeMenuPopUpWindow extends PopupWindow implements View.OnClickListener {
    private FragmentManager mFragmentManager;
    private DBEmployee mEmployee;
    private Button mPinCodeButton;
    private Button mShiftReportButton;
    private Button mSaveFingerprintButton;
    private Button mDeleteFingerprintButton;

    public EmployeeMenuPopUpWindow(Context context, DBEmployee employee, FragmentManager fragmentManager) {
        mEmployee = employee;
        mFragmentManager = fragmentManager;

        instanceInitialize(context);
    }

    private void instanceInitialize(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View popupView = inflater.inflate(R.layout.popup_employee_menu, null, false);

        mPinCodeButton = (Button) popupView.findViewById(R.id.pin_code);
        mShiftReportButton = (Button) popupView.findViewById(R.id.shift_report);
        mSaveFingerprintButton = (Button) popupView.findViewById(R.id.save_fingerprint_button);
        mDeleteFingerprintButton = (Button) popupView.findViewById(R.id.delete_fingerprint_button);

        mPinCodeButton.setOnClickListener(this);
        mShiftReportButton.setOnClickListener(this);
        mSaveFingerprintButton.setOnClickListener(this);
        mDeleteFingerprintButton.setOnClickListener(this);

        DBCompany company = DBCompany.currentCompany();
        // When there is no current company, PIN codes count as disabled, so the button is hidden
        // rather than reading a null company.
        boolean pinCodeEnable = company != null && company.enablePinCode;
        if(!pinCodeEnable){
            mPinCodeButton.setVisibility(View.GONE);

        } else {
            // An empty or null pinCode means the employee has no PIN yet, so the title offers to
            // set one instead of changing it.
            int buttonTitleResId = TextUtils.isEmpty(mEmployee.pinCode) ? R.string.set_pincode : R.string.change_pincode;
            mPinCodeButton.setText(buttonTitleResId);
        }

        // The save button needs both a compatible reader and scanning enabled. The delete button
        // depends only on stored fingerprint data, so it can show even where saving is hidden.
        boolean isFingerprintManagerAvailable = FingerprintManager.isDeviceCompatibleWithReader() && FingerprintManager.isFingerprintScanEnabled();
        mSaveFingerprintButton.setVisibility(isFingerprintManagerAvailable ? View.VISIBLE : View.GONE);
        mDeleteFingerprintButton.setVisibility(mEmployee.fingerprintData != null ? View.VISIBLE : View.GONE);

        this.setContentView(popupView);
        // The inflated view has no parent, so it is measured with UNSPECIFIED to get its natural
        // size. That size is then fixed as the popup's width and height.
        popupView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        this.setWidth(popupView.getMeasuredWidth());
        this.setHeight(popupView.getMeasuredHeight());
        // Focusable and outside-touchable with a non-null background let an outside tap or the
        // back key dismiss the popup. On older Android releases, outside touches are ignored when
        // a PopupWindow has no background drawable.
        this.setFocusable(true);
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(new BitmapDrawable());
    }

    @Override
    public void onClick(View view) {
        // The popup is dismissed before any dialog appears, so it never stays open behind the
        // authorization prompt.
        dismiss();
        if (view == mPinCodeButton) {
            PincodeDialog.authorizeAsEmployee(mEmployee, R.string.authorize_to_change_pin, new Runnable() {
                @Override
                public void run() {
                    changePinCode();
                }
            });

        } else if (view == mShiftReportButton) {
            // The current user's permission is checked before any PIN prompt. A user without shift
            // report access gets an error and is never asked to authorize.
            if(!DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ACCESS_SHIFT_REPORT)){
                ICAlertDialog.error(R.string.user_has_no_permissions_to_view_shift_report);
                return;
            }
            PincodeDialog.authorizeAsEmployee(mEmployee, R.string.please_authorize_for_shift_report, new Runnable() {
                @Override
                public void run() {
                    showShiftReport(mEmployee);
                }
            });

        } else if (view == mSaveFingerprintButton) {
            PincodeDialog.authorizeAsEmployee(mEmployee, R.string.authorize_to_save_fingerprint, new Runnable() {
                @Override
                public void run() {
                    saveFingerprint(mEmployee);
                }
            });

        } else if (view == mDeleteFingerprintButton) {
            PincodeDialog.authorizeAsEmployee(mEmployee, R.string.authorize_to_delete_fingerprint, new Runnable() {
                @Override
                public void run() {
                    // Clears the stored fingerprint, marks the record as updated and saves only
                    // the employee row, not its relations.
                    mEmployee.setFingerprintData(null);
                    mEmployee.markAsUpdated();
                    mEmployee.saveWithoutRelations();
                }
            });
        }
    }

    private void showShiftReport(DBEmployee employee) {
        ShiftReportPopup.showPrintableReport(employee, mFragmentManager);
    }

    /**
     * The PIN change takes two steps: the first dialog takes the new code and a second dialog must
     * repeat it.
     */
    private void changePinCode() {
        final PincodeDialog pinCodeDialog = new PincodeDialog();
        pinCodeDialog.show(mFragmentManager, LocalizationManager.getString(R.string.enter_your_new_pincode), new PincodeDialog.PincodeDialogResponseCallback() {
            @Override
            public void onPincodeEntered(final String theNewPincode, DBEmployee employee) {
                // When the dialog reports a non-null employee for the entered code, the code is
                // refused with an error. The entry is cleared and the first dialog stays open.
                if(employee != null){
                    ICAlertDialog.error(R.string.you_cant_use_this_pincode);
                    pinCodeDialog.resetPincode();
                    return;
                }
                pinCodeDialog.dismiss();
                final PincodeDialog dialog = new PincodeDialog();
                dialog.show(mFragmentManager, LocalizationManager.getString(R.string.confirm_your_new_pincode), new PincodeDialog.PincodeDialogResponseCallback() {
                    @Override
                    public void onPincodeEntered(String pincode, DBEmployee employee) {
                        // Only a matching confirmation is stored, in the form returned by
                        // encryptPincode, and saved with relations. A mismatch clears the entry
                        // and keeps the confirmation dialog open for another try.
                        if (pincode.equals(theNewPincode)) {
                            mEmployee.pinCode = dialog.encryptPincode(pincode);
                            mEmployee.markAsUpdated();
                            mEmployee.saveWithRelations();

                            dialog.dismiss();
                        } else {
                            dialog.resetPincode();
                        }
                    }
                });
            }
        });
    }

    private void saveFingerprint(DBEmployee employee) {
        EnrollFingerprintPopupFragment.EventListener listener = new EnrollFingerprintPopupFragment.EventListener() {
            @Override
            public void onDismiss() {}

            @Override
            public void onSuccess(String fingerprintData) {
                mEmployee.setFingerprintData(fingerprintData);
                mEmployee.markAsUpdated();
                mEmployee.saveWithoutRelations();
            }
        };

        // Dismissing the enroll popup changes nothing. Only onSuccess stores the returned data on
        // mEmployee, marks it updated and saves it without relations.
        FingerprintManager.showEnrollPopup(mFragmentManager, employee, true, true, listener);
    }
}
