/*
 * Shows the customer edit form inside a popup sized as a fraction of the display. show checks the
 * current employee's edit permission, then stores the customer and form type on a new dialog. When
 * the view is created, a child navigation fragment is placed into the popup's container, and the
 * form helper, built around that navigation fragment with this dialog as its done listener, opens
 * the form. The popup is dismissed when the form reports done or when it is cancelled.
 */
package com.velmeren.UI.Modules.Customers.Edit;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Customer.CustomerEditFormHelper;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class CustomerEditDialog extends PopupFragment implements CustomerEditFormHelper.EditCustomerDoneListener {
    private DBCustomer mCustomer;
    private Integer mModelFormType;
    private ICFragment.EventListener mEventListener;
    private NavigationFragment mNavigationFragment = new NavigationFragment();
    /**
     * Created together with the dialog so the helper and the child fragment it navigates in are
     * paired from the start. The helper reports completion back through onCustomerEditDone.
     */
    private CustomerEditFormHelper mEditFormHelper = new CustomerEditFormHelper(mNavigationFragment, this);

    public static void show(DBCustomer customer, FragmentManager fragmentManager) {
        // Delegates with a form type of 3.
        show(customer, fragmentManager, 3);
    }

    public static void show(@NonNull DBCustomer customer, FragmentManager fragmentManager, Integer modelFormType) {
        // Without the edit permission an error toast is shown and no dialog is created.
        if (!DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.EDIT_UPDATE_CUSTOMER)) {
            ICAlertDialog.toastError(R.string.check_access_edit_customer);
            return;
        }

        CustomerEditDialog dialog = new CustomerEditDialog();
        dialog.setCustomer(customer);
        dialog.setModelFormType(modelFormType);
        dialog.show(fragmentManager, CustomerEditDialog.class.getName());
    }

    /**
     * Only stored and returned here; nothing in this class calls the listener.
     */
    public ICFragment.EventListener getEventListener() {
        return mEventListener;
    }

    public void setEventListener(ICFragment.EventListener eventListener) {
        mEventListener = eventListener;
    }

    public void setCustomer(DBCustomer customer) {
        mCustomer = customer;
    }

    public void setModelFormType(Integer modelFormType) {
        mModelFormType = modelFormType;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.popup_container, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // A customer counts as new only when one is present and not yet saved, so a null customer
        // is passed to the form as not new.
        final boolean isNewCustomer = mCustomer != null && !mCustomer.isSaved();

        // The navigation fragment must be in place in R.id.container before the helper shows the
        // form inside it.
        getChildFragmentManager().beginTransaction().replace(R.id.container, mNavigationFragment).commit();

        mEditFormHelper.setModelFormType(mModelFormType);
        mEditFormHelper.setOnEditCanceledAction(new Runnable() {
            @Override
            public void run() {
                dismiss();
            }
        });
        mEditFormHelper.showEditFormForCustomer(view.getContext(), mCustomer, null, isNewCustomer);
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.9f;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.7f;
    }

    @Override
    public void onCustomerEditDone(DBCustomer customer) {
        dismiss();
    }
}
