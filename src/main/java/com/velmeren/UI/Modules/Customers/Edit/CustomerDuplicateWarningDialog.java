/*
 * Warns before saving a customer whose cell phone, phone or email already belongs to another
 * top-level customer. The flow starts in showIfHasDuplicate: child customers are saved at once,
 * then the local database is searched, then an exact remote search is run. Either search can open
 * the dialog. The save runnable is passed along each path and runs exactly once when no duplicate
 * is found, when the remote search fails, or when the user confirms the warning. The dialog
 * receives its duplicate field, the matching existing customer and the save runnable through
 * setters before show is called, and onCreateDialog reads them.
 */
package com.velmeren.UI.Modules.Customers.Edit;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CustomerSearchExactTask;
import com.velmeren.Syncronization.Specific.CustomerSearchSyncManager;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.ICDialogFragment;

import java.util.List;
import java.util.Objects;

public class CustomerDuplicateWarningDialog extends ICDialogFragment {
    public enum DuplicateField {
        CellPhone("cell phone"),
        Phone("phone"),
        Email("email");

        /**
         * Lower-case label for the field that is inserted into the warning text, e.g. "cell phone"
         * for CellPhone.
         */
        private String nameValue;

        DuplicateField(String value) {
            nameValue = value;
        }

        public String getNameValue() {
            return nameValue;
        }

        /**
         * Fields are tried in the fixed order cell phone, phone, email, and the first field with a
         * match wins. Empty fields are skipped. Null is returned when every field is empty or none
         * matches.
         */
        @Nullable
        public static Pair<DuplicateField, DBCustomer> searchCustomerDuplicate(@NonNull DBCustomer target) {
            // Each field check below starts from a fresh query with the base conditions and chains
            // its own "and" onto it.
            if (!TextUtils.isEmpty(target.cellPhone)) {
                // Each lookup carries only the base conditions and its own field condition.
                DBCustomer duplicate = baseQuery(target)
                        .and("cellPhone = ?", target.cellPhone)
                        .executeSingle();

                if (duplicate != null) {
                    return new Pair<>(CellPhone, duplicate);
                }
            }

            if (!TextUtils.isEmpty(target.phone)) {
                DBCustomer duplicate = baseQuery(target)
                        .and("phone = ?", target.phone)
                        .executeSingle();

                if (duplicate != null) {
                    return new Pair<>(Phone, duplicate);
                }
            }

            if (!TextUtils.isEmpty(target.email)) {
                DBCustomer duplicate = baseQuery(target)
                        .and("email = ?", target.email)
                        .executeSingle();

                if (duplicate != null) {
                    return new Pair<>(Email, duplicate);
                }
            }

            return null;
        }

        /**
         * Limits candidates to customers that are not deleted and are not the target itself
         * (matched by mobileId). They must also be top-level, meaning both parentCustomerId and
         * parentCustomerMobileId are null.
         */
        private static From baseQuery(@NonNull DBCustomer target) {
            return new Select().from(DBCustomer.class)
                    .where("isDeleted = 0")
                    .and(String.format("%s != ?", "mobileId"), target.mobileId)
                    .and("IFNULL(parentCustomerId, parentCustomerMobileId) IS NULL");
        }
    }

    private Runnable mSaveRunnable;
    private DuplicateField mDuplicateField;
    private DBCustomer mCustomer;

    /**
     * Opens the warning for an already found duplicate. The customer passed here is the existing
     * match, not the one being saved.
     */
    public static void show(@NonNull DuplicateField duplicateField, @NonNull DBCustomer customer, @NonNull Runnable onSaveRunnable, FragmentManager fragmentManager) {
        // With no field nothing is shown, and the save runnable is not run either.
        if (duplicateField == null) {
            return;
        }

        CustomerDuplicateWarningDialog dialog = new CustomerDuplicateWarningDialog();
        dialog.setCustomer(customer);
        dialog.setSaveRunnable(onSaveRunnable);
        dialog.setDuplicateField(duplicateField);

        dialog.show(fragmentManager, CustomerDuplicateWarningDialog.class.getName());
    }

    public static void showIfHasDuplicate(@NonNull DBCustomer targetCustomer, @NonNull Runnable onSaveRunnable, FragmentManager fragmentManager) {
        // don't show dialog for child customers
        if (targetCustomer.hasParent()) {
            onSaveRunnable.run();
            return;
        }

        // The local database is checked first, and a local hit opens the warning without any
        // network call.
        Pair<DuplicateField, DBCustomer> duplicateEntry = DuplicateField.searchCustomerDuplicate(targetCustomer);
        if (duplicateEntry != null) {
            CustomerDuplicateWarningDialog.show(duplicateEntry.first, duplicateEntry.second, onSaveRunnable, fragmentManager);
            return;
        }

        // The loading indicator covers only the remote search, and each callback dismisses it
        // before deciding whether to save or warn.
        final ProgressDialog progressDialog = ICProgressDialog.loading();
        CustomerSearchSyncManager.performExactCustomerSearch(
                CustomerSearchExactTask.prepareParams(null, targetCustomer.cellPhone, targetCustomer.phone, targetCustomer.email),
                new Callback<List<DBCustomer>>() {
                    @Override
                    public void onSuccess(List<DBCustomer> result) {
                        progressDialog.dismiss();

                        DuplicateField duplicateField = null;
                        DBCustomer duplicateCustomer = null;

                        if (result != null) {
                            for (DBCustomer customer : result) {
                                // The remote results can include the customer being saved, so it
                                // is skipped by mobileId.
                                if (customer.mobileId.equals(targetCustomer.mobileId)) {
                                    continue;
                                }

                                // For each result the same priority as the local search applies:
                                // cell phone, then phone, then email. The loop stops at the first
                                // result that matches on any field.
                                if (Objects.equals(customer.cellPhone, targetCustomer.cellPhone)) {
                                    duplicateField = DuplicateField.CellPhone;
                                    duplicateCustomer = customer;
                                    break;
                                } else if (Objects.equals(customer.phone, targetCustomer.phone)) {
                                    duplicateField = DuplicateField.Phone;
                                    duplicateCustomer = customer;
                                    break;
                                } else if (Objects.equals(customer.email, targetCustomer.email)) {
                                    duplicateField = DuplicateField.Email;
                                    duplicateCustomer = customer;
                                    break;
                                }
                            }
                        }

                        // Either the warning takes over responsibility for the save, or the save
                        // runs directly because no result matched.
                        if (duplicateCustomer != null) {
                            CustomerDuplicateWarningDialog.show(duplicateField, duplicateCustomer, onSaveRunnable, fragmentManager);
                        } else {
                            onSaveRunnable.run();
                        }
                    }

                    @Override
                    public void onError(Exception error) {
                        progressDialog.dismiss();

                        // continue saving customer on error
                        onSaveRunnable.run();
                    }
                }
        );
    }

    public void setSaveRunnable(@NonNull Runnable mSaveRunnable) {
        this.mSaveRunnable = mSaveRunnable;
    }

    public void setDuplicateField(@NonNull DuplicateField mDuplicateField) {
        this.mDuplicateField = mDuplicateField;
    }

    public void setCustomer(@NonNull DBCustomer mCustomer) {
        this.mCustomer = mCustomer;
    }

    /**
     * Builds the title from the duplicate field's label and a description of the existing
     * customer. The buttons either save anyway or cancel.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The contact shown is the first non-empty value of the formatted cell phone, the
        // formatted phone, and the raw email. For example, with an empty cell phone and a
        // formatted phone P, the text becomes fullName + ", " + P. With no contact at all, only
        // fullName remains.
        String phoneNumber = LocalizationManager.formatPhoneNumber(mCustomer.cellPhone);
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = LocalizationManager.formatPhoneNumber(mCustomer.phone);
        }
        if (TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = mCustomer.email;
        }
        if (!TextUtils.isEmpty(phoneNumber)) {
            phoneNumber = ", " + phoneNumber;
        }
        String title = LocalizationManager.getString(
                R.string.customer_duplicate_warning,
                mDuplicateField.getNameValue(),
                mCustomer.fullName + phoneNumber
        );

        // Dismisses the dialog first, then runs the save that was held back while the warning was
        // open.
        DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if (mSaveRunnable != null) {
                    mSaveRunnable.run();
                }
            }
        };
        // Cancel only dismisses, so the save runnable never runs and the customer is not saved.
        DialogInterface.OnClickListener cancelClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        };

        return ICAlertDialog.confirm(
                LocaleHelper.WARNING,
                title,
                null,
                R.string.create_customer_anyway,
                R.string.app_general_cancel,
                null,
                okClickListener,
                cancelClickListener);
    }
}
