/*
 * Shows the walk-in customer form, reached as a page in a navigation stack. The page embeds a
 * CustomerEditFragment as a child fragment and sets up its visible and required fields. On submit
 * the page validates the form and builds a customer from it. It then saves, pops itself and
 * reports the customer through the optional callback. A caller may ask for auto-submit: the form
 * stays hidden and is saved at once if it is valid, and it is shown only when the user has to fix
 * something.
 */
package com.velmeren.UI.Modules.Walkin.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBWalkIn;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.Edit.CustomerDuplicateWarningDialog;
import com.velmeren.UI.Modules.Customers.Edit.CustomerEditFragment;
import com.velmeren.UI.Modules.Walkin.WalkInBasePageFragment;
import com.velmeren.UI.Shared.Controls.CircleGlyphButton;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class WalkInCustomerEditPage extends WalkInBasePageFragment {

    /**
     * Passed to ICAppearanceManager when building the visibility flags, so it must be set before
     * the view is created.
     */
    private String mFlagForHiddenCustomField;
    private CircleGlyphButton mBackButton;
    private CircleGlyphButton mSubmitButton;
    private CustomerEditFragment mCustomerEditFragment;
    private DBCustomer mCustomer;
    private Callback mCallback;
    private ViewGroup mRootViewGroup;

    public void setFlagForHiddenCustomField(String flag) {
        mFlagForHiddenCustomField = flag;
    }

    public String getFlagForHiddenCustomField() {
        return mFlagForHiddenCustomField;
    }

    public Callback getCallback() {
        return this.mCallback;
    }

    public void setCallback(Callback callback) {
        this.mCallback = callback;
    }

    /**
     * Must be set before the view is created, because createView hands this customer to the
     * embedded form; saveCustomer later replaces it with the saved model.
     */
    public void setCustomer(DBCustomer customer) {
        this.mCustomer = customer;
    }

    public DBCustomer getCustomer() {
        return this.mCustomer;
    }

    /**
     * True only for a customer that has no database id and no parent customer; false when no
     * customer is set.
     */
    public boolean isNewCustomerForm() {
        return this.mCustomer != null
                && this.mCustomer.getId() == null
                && this.mCustomer.getParentCustomer() == null;
    }

    /**
     * When true, onViewCreated validates the hidden form and presses submit without user input.
     */
    private boolean submitIfCustomerValid;

    public boolean isSubmitIfCustomerValid() {
        return submitIfCustomerValid;
    }

    public void setSubmitIfCustomerValid(boolean submitIfCustomerValid) {
        this.submitIfCustomerValid = submitIfCustomerValid;
    }


    private View.OnClickListener mBackButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (getListener() != null) {
                getListener().onCancelButtonPressed(WalkInCustomerEditPage.this);
            }
        }
    };

    private View.OnClickListener mSubmitButtonOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Validation runs first; on failure the handler returns and nothing is saved, leaving
            // the errors to be shown by the form.
            hideKeyboard();
            if (!mCustomerEditFragment.validateItemValues()) {
                return;
            }

            // The final copy of the model is captured by the runnable, so the dialog can save the
            // exact values that were validated.
            final DBCustomer customer = mCustomerEditFragment.formToModel();
            Runnable saveCustomerAction = new Runnable() {
                @Override
                public void run() {
                    saveCustomer(customer);
                }
            };

            // A stored customer with no fullName goes through CustomerDuplicateWarningDialog,
            // which receives the save action; any other customer is saved at once.
            if (getCustomer().fullName == null) {
                CustomerDuplicateWarningDialog.showIfHasDuplicate(customer, saveCustomerAction, getChildFragmentManager());
            } else {
                saveCustomer(customer);
            }
        }
    };

    private void saveCustomer(DBCustomer customer) {
        // The saved model replaces the stored customer, so getCustomer returns what was written.
        setCustomer(customer);
        customer.markAsUpdated();
        customer.saveWithoutRelations();

        NavigationFragment navigationFragment = this.getNavigationFragment();
        if (navigationFragment != null) {
            // Pops without animation before the callback runs, so the callback sees this page
            // already removed from the stack.
            navigationFragment.popFragmentAnimated(false);
        }

        Callback callback = getCallback();
        if (callback != null) {
            callback.onSuccess(customer);
        }
    }

    @Override
    protected View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_walk_in_customer_edit_page, container, false);
        mBackButton = (CircleGlyphButton) view.findViewById(R.id.backButton);
        mSubmitButton = (CircleGlyphButton) view.findViewById(R.id.submitButton);
        mRootViewGroup = (ViewGroup) view.findViewById(R.id.walk_in_edit_customer_root);

        DBWalkIn walkIn = getWalkIn();
        if (walkIn != null) {
            int accentColor = walkIn.getSafeButtonColor();
            mBackButton.setColor(accentColor);
            mSubmitButton.setColor(accentColor);
        }

        mBackButton.setOnClickListener(mBackButtonOnClickListener);
        mSubmitButton.setOnClickListener(mSubmitButtonOnClickListener);

        // A new form fragment is made on each view creation; its field flags must be set before
        // the replace transaction attaches it.
        this.mCustomerEditFragment = new CustomerEditFragment();
        this.mCustomerEditFragment.setCustomer(this.getCustomer());
        this.setupCustomerFormFields();
        this.getChildFragmentManager().beginTransaction()
                .replace(R.id.formContainer, this.mCustomerEditFragment)
                .commit();

        // The content starts hidden; onViewCreated decides whether to show it.
        mRootViewGroup.setVisibility(View.INVISIBLE);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (submitIfCustomerValid) {
            // Posted so that it runs after the child transaction has attached the form. If
            // validation fails, the form is shown for correction. performClick then validates
            // again and saves only a valid customer, so a valid record is saved without the form
            // ever appearing.
            view.post(new Runnable() {
                @Override
                public void run() {
                    if (!mCustomerEditFragment.validateItemValues()) {
                        mRootViewGroup.setVisibility(View.VISIBLE);
                    }

                    mSubmitButton.performClick();
                }
            });
        } else {
            mRootViewGroup.setVisibility(View.VISIBLE);
        }
    }


    private void setupCustomerFormFields() {
        DBWalkIn walkIn = getWalkIn();
        if (walkIn != null) {
            // Lets the walk-in prepare its custom form field before the flags below are read.
            walkIn.setupCustomFormField();
        }
        // The visibility flags use the hidden-field flag; the required flags pass an empty string.
        // Both use the same form type value 4 that is also set on the form.
        mCustomerEditFragment.setVisibilityFieldFlags(ICAppearanceManager.getFormFieldsWalkIn(4, getFlagForHiddenCustomField(), "visibility_fields"));
        mCustomerEditFragment.setRequiredFieldFlags(ICAppearanceManager.getFormFieldsWalkIn(4, "", "required_fields"));
        mCustomerEditFragment.setShowCustomFields(false);
        mCustomerEditFragment.setModelFormType(4);
    }
}
