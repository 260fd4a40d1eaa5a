/*
 * Opens the customer create or edit form, either by pushing a CustomerEditFragment onto the given
 * NavigationFragment or by showing CustomerEditDialog, and saves what the form returns.
 * createNewCustomer checks the add permission and picks between the inline form and the dialog.
 * showEditFormForCustomer checks the edit permission, refuses to stack a second form, and wires
 * cancel and done buttons. Done runs a chain: a lead-source permission gate for existing
 * customers, then validation, then a duplicate check for new customers, and finally saveCustomer,
 * which pops the form, persists, broadcasts and notifies the listener.
 */
package com.velmeren.UI.Modules.Register.Subpages.Customer;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBGroup;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Intents.IntentBuilder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Edit.CustomerDuplicateWarningDialog;
import com.velmeren.UI.Modules.Customers.Edit.CustomerEditDialog;
import com.velmeren.UI.Modules.Customers.Edit.CustomerEditFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class CustomerEditFormHelper {
    public interface EditCustomerDoneListener {
        void onCustomerEditDone(DBCustomer customer);
    }

    /**
     * Called from saveCustomer with the saved customer; when null, saving still happens but nobody
     * is notified.
     */
    private EditCustomerDoneListener mEditCustomerDoneListener;
    /**
     * Read when cancel is clicked, after the form is popped; it can only fire when navigation
     * buttons were built.
     */
    private Runnable mOnEditCanceledAction;
    /**
     * Null leaves the fragment's own form type untouched; the value 3 also swaps the title for the
     * sub-contacts title.
     */
    private Integer mModelFormType;
    /**
     * Read when a form is shown; false hides the navigation item and builds no cancel or done
     * buttons, so the done-save chain in this class is never reached from that form.
     */
    private boolean mShowNavigationButtons = true;

    private final NavigationFragment mNavigationFragment;

    public CustomerEditFormHelper(NavigationFragment navigationFragment){
        mNavigationFragment = navigationFragment;
    }

    public CustomerEditFormHelper(NavigationFragment navigationFragment, EditCustomerDoneListener listener){
        mNavigationFragment = navigationFragment;
        setEditCustomerDoneListener(listener);
    }

    public void setEditCustomerDoneListener(EditCustomerDoneListener listener){
        mEditCustomerDoneListener = listener;
    }

    public void setOnEditCanceledAction(Runnable action){
        mOnEditCanceledAction = action;
    }

    public void setModelFormType(Integer modelFormType) {
        mModelFormType = modelFormType;
    }

    public void setShowNavigationButtons(boolean showNavigationButtons) {
        mShowNavigationButtons = showNavigationButtons;
    }

    public void createNewCustomer(Context context) {
        createNewCustomer(context, null);
    }

    /**
     * A null or empty cellPhone leaves the new customer's phone as createNew produced it.
     */
    public void createNewCustomer(Context context, String cellPhone) {
        if (!DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ADD_CUSTOMER)) {
            ICAlertDialog.toastError(R.string.check_access_add_customer);
            return;
        }

        DBCustomer customer = DBCustomer.createNew();

        if (!TextUtils.isEmpty(cellPhone)) {
            customer.cellPhone = cellPhone;
        }

        int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        // The inline form is used when the navigation view is not yet created, on non-tablets, or
        // when the view spans at least half the screen; for example, a tablet with a 1920 px
        // screen and an 800 px view gives 800 < 960, so the dialog is used.
        boolean isRegisterShown = mNavigationFragment.getView() == null
                || !ICDevice.isTablet()
                || mNavigationFragment.getView().getWidth() >= screenWidth * 0.5;

        if (isRegisterShown) {
            showEditFormForCustomer(context, customer, null, true);
        } else {
            // The dialog path does not go through this helper's done chain, so
            // mEditCustomerDoneListener is not called from here.
            CustomerEditDialog.show(customer, mNavigationFragment.getFragmentManager(), 0);
        }
    }

    public void showEditFormForCustomer(Context context, DBCustomer customer,
                                        DBFormFieldSettings.CustomerFormField formFieldToFocus){
        // Treats the customer as new exactly when it has not been saved yet.
        showEditFormForCustomer(context, customer, formFieldToFocus, !customer.isSaved());
    }

    public void showEditFormForCustomer(Context context, DBCustomer customer,
                                        DBFormFieldSettings.CustomerFormField formFieldToFocus,
                                        boolean isNewCustomer){
        if(customer == null){
            ICAlertDialog.toastError("Customer is null");
            return;
        }

        // New customers skip the edit-permission check; createNewCustomer checks the add
        // permission before reaching here.
        if (!isNewCustomer && !DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.EDIT_UPDATE_CUSTOMER)) {
            ICAlertDialog.toastError(R.string.check_access_edit_customer);
            return;
        }

        // Only one edit form may be on top at a time; a second request shows an error instead.
        if(mNavigationFragment.getTopFragment() instanceof CustomerEditFragment){
            // Customer Edit form is already shown
            ICAlertDialog.toastError(R.string.customer_edit_in_progress);
            return;
        }

        final CustomerEditFragment customerEditFragment = new CustomerEditFragment();
        customerEditFragment.setFieldToFocus(formFieldToFocus);
        customerEditFragment.setCustomer(customer);

        if (mShowNavigationButtons) {
            final FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(context, null, R.attr.ic_theme_cancelbutton_style);
            final FontRobotoMediumGlyphButton doneButton = new FontRobotoMediumGlyphButton(context, null, R.attr.ic_theme_navigationdonebutton_style);

            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mNavigationFragment.popFragmentAnimated(false);
                    if(mOnEditCanceledAction != null){
                        mOnEditCanceledAction.run();
                    }
                }
            });

            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onCustomerEditDonePressed(customerEditFragment, isNewCustomer);
                }
            });

            String title = LocalizationManager.getString(isNewCustomer ? R.string.customer_new_customer : R.string.customer_edit_customer);

            // Form type 3 replaces the default new/edit title with the sub-contacts title.
            if (mModelFormType != null && 3 == mModelFormType) {
                title = DBFormFieldSettings.getSubContactsTitle(isNewCustomer);
            }

            customerEditFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
            customerEditFragment.getNavigationItem().setTitle(title);
            customerEditFragment.getNavigationItem().setLeftButton(cancelButton);
            customerEditFragment.getNavigationItem().setRightButton(doneButton);
        }

        // Applied even when no buttons were built, so a hidden navigation item carries no title or
        // buttons.
        customerEditFragment.getNavigationItem().setVisible(mShowNavigationButtons);

        if (mModelFormType != null) {
            customerEditFragment.setModelFormType(mModelFormType);
        }

        mNavigationFragment.pushFragmentAnimated(customerEditFragment, false);
    }

    /**
     * Order matters: the lead-source gate runs first, then validation, then the duplicate warning
     * for new customers, and only then the save.
     */
    private void onCustomerEditDonePressed(final CustomerEditFragment editFragment,
                                           final boolean isNewCustomer) {

        Runnable onValidateSuccess = new Runnable() {
            @Override
            public void run() {
                editFragment.validate(new Callback<Void>() {
                    @Override
                    public void onSuccess(Void data) {

                        // formToModel is only reached after validation succeeds, so the customer
                        // it returns has passed the form's checks.
                        final DBCustomer customer = editFragment.formToModel();

                        Runnable onSaveSuccess = new Runnable() {
                            @Override
                            public void run() {
                                saveCustomer(customer);
                            }
                        };

                        if (isNewCustomer) {
                            // The save is handed to the duplicate-warning dialog as its
                            // continuation instead of being run directly.
                            CustomerDuplicateWarningDialog.showIfHasDuplicate(customer, onSaveSuccess, mNavigationFragment.getChildFragmentManager());
                        } else {
                            onSaveSuccess.run();
                        }
                    }
                });
            }
        };

        // New customers have no stored lead source to compare against, so they go straight to
        // validation.
        if (isNewCustomer) {
            onValidateSuccess.run();
            return;
        }

        DBGroup existingLeadSource = editFragment.getCustomer().getLeadSource();
        DBGroup newLeadSource = editFragment.getSelectedLeadSource();

        // Compares lead sources by name; both null counts as unchanged, while exactly one null
        // counts as a change.
        boolean isUnchanged = (existingLeadSource == null && newLeadSource == null)
                || (existingLeadSource != null && newLeadSource != null && existingLeadSource.name.equals(newLeadSource.name));

        if (isUnchanged) {
            onValidateSuccess.run();
            return;
        }

        // A changed lead source needs the change permission or a pincode; validation and saving
        // continue only through onSuccess, so otherwise the form stays open and nothing is saved.
        PincodeDialog.runActionWithPermission(DBEmployee.getCurrentUser(), DBAccessPermissionRules.ALLOW_TO_CHANGE_LEAD_SOURCE,
                R.string.enter_managers_pincode_to_change_lead_source,
                R.string.user_has_no_permissions_to_change_lead_source,
                new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee employee) {
                onValidateSuccess.run();
            }
        }, editFragment.getFragmentManager());
    }

    private void saveCustomer(DBCustomer customer) {
        // The form is popped before persisting, so the listener below sees the navigation stack
        // without the edit form.
        mNavigationFragment.popFragmentAnimated(false);

        DBCompany currentCompany = DBCompany.currentCompany();
        boolean requireOtherContact = currentCompany != null && currentCompany.requireOtherContact;
        // Read before saveWithoutRelations so it reflects whether the customer existed before this
        // save.
        boolean isNewCustomer = !customer.isSaved();
        DBCustomer parentCustomer = customer.getParentCustomer();
        if (parentCustomer != null) {
            customer.setParentCustomer(parentCustomer);
        }
        customer.markAsUpdated();
        customer.saveWithoutRelations();
        // Tells other screens that customer data changed.
        IntentBuilder.dataDidChange(DBCustomer.class).broadcast();

        // When the company requires another contact, a newly created top-level customer
        // immediately gets a dialog for a new sub-customer linked to it.
        if (isNewCustomer && requireOtherContact && !customer.hasParent()) {
            DBCustomer subCustomer = DBCustomer.createNew();
            subCustomer.setParentCustomer(customer);
            CustomerEditDialog.show(subCustomer, mNavigationFragment.getFragmentManager());
        }

        if (null != mEditCustomerDoneListener) {
            mEditCustomerDoneListener.onCustomerEditDone(customer);
        }
    }
}
