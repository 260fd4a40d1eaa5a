/*
 * Asks for whatever a walk-in check-in is still missing, either its services or its service
 * provider, before a follow-up action is allowed to run. The static show method decides whether a
 * dialog is needed at all; when nothing is missing it runs the success action at once. Otherwise
 * it builds the dialog and forwards each option through setters to an EditCheckInFragment, which
 * keeps them until its view is built. That fragment is hosted in a NavigationFragment with a
 * cancel button and a done button. Done validates the form, writes it back into the walk-in, runs
 * the success action and dismisses.
 */
package com.velmeren.UI.Modules.Register.Subpages.WalkIn;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.velmeren.DB.Models.DBWalkInCustomer;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class EditCheckInDialog extends PopupFragment {
    private EditCheckInFragment mEditCheckInFragment = new EditCheckInFragment();
    private NavigationFragment mNavigationFragment = new NavigationFragment();
    private Runnable mSuccessRunnable;

    /**
     * successRunnable must be non-null whenever nothing is missing, because it is then called
     * directly without a null check.
     */
    public static void show(
            FragmentManager fragmentManager,
            final DBWalkInCustomer walkInCustomer,
            boolean showProviders,
            boolean askPinOnProviderSelect,
            boolean isProviderMandatory,
            Runnable successRunnable) {
        // Services are asked for only when the walk-in has none yet.
        boolean showServices = walkInCustomer.getServices().isEmpty();
        // The showProviders argument is overridden whenever no provider is assigned: with
        // employeeId null and showProviders false, providers are still shown.
        showProviders = walkInCustomer.employeeId == null || showProviders;
        // With services present and a provider assigned and not requested, no dialog appears and
        // the action runs synchronously.
        if (!showServices && !showProviders) {
            successRunnable.run();
        } else {
            EditCheckInDialog checkInDialog = new EditCheckInDialog();
            checkInDialog.setWalkInCustomer(walkInCustomer);
            checkInDialog.setProviderMandatory(isProviderMandatory);
            checkInDialog.setSuccessRunnable(successRunnable);
            checkInDialog.setAskPinOnProviderSelect(askPinOnProviderSelect);
            checkInDialog.setServicesVisible(showServices);
            checkInDialog.setProvidersVisible(showProviders);
            checkInDialog.show(fragmentManager, EditCheckInDialog.class.getName());
        }
    }

    /**
     * These setters only hand values to the fragment, which reads them when its view is built, so
     * they must be called before the dialog is shown.
     */
    public void setWalkInCustomer(DBWalkInCustomer walkInCustomer) {
        mEditCheckInFragment.setWalkInCustomer(walkInCustomer);
    }

    public void setSuccessRunnable(Runnable successRunnable) {
        mSuccessRunnable = successRunnable;
    }

    public void setProvidersVisible(boolean isVisible) {
        mEditCheckInFragment.setProvidersVisible(isVisible);
    }

    public void setServicesVisible(boolean isVisible) {
        mEditCheckInFragment.setServicesVisible(isVisible);
    }


    /**
     * show never calls this, so the status field stays hidden by default in dialogs opened through
     * show.
     */
    public void setStatusVisible(boolean isVisible) {
        mEditCheckInFragment.setStatusVisible(isVisible);
    }

    public void setAskPinOnProviderSelect(boolean askPinOnProviderSelect) {
        mEditCheckInFragment.setAskPinOnProviderSelect(askPinOnProviderSelect);
    }

    public void setProviderMandatory(boolean isMandatory) {
        mEditCheckInFragment.setProviderMandatory(isMandatory);
    }

    @Override
    protected boolean setSpecificSize(Window window) {
        // Sizes the popup window to its content in both dimensions instead of a fixed share of the
        // screen.
        window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_check_in, container, false);

        // The check-in form is pushed without animation as the root of the navigation stack.
        mNavigationFragment.pushFragmentAnimated(mEditCheckInFragment, false);

        // Cancelling dismisses without writing the form into the model or running the success
        // action.
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mEditCheckInFragment.getNavigationItem().setLeftButton(cancelButton);

        FontRobotoMediumGlyphButton addOrEditButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        addOrEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When validation fails the dialog stays open and the fragment marks the offending
                // field.
                if (mEditCheckInFragment.validate()) {
                    // The model is updated before the success action runs, so the action sees the
                    // new provider, services and status.
                    mEditCheckInFragment.formToModel();
                    if (mSuccessRunnable != null) {
                        mSuccessRunnable.run();
                    }

                    // Dismissed only after the success action has returned.
                    dismiss();
                }
            }
        });

        mEditCheckInFragment.getNavigationItem().setRightButton(addOrEditButton);
        mEditCheckInFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);

        // The navigation stack goes into the container defined by popup_check_in.
        getChildFragmentManager().beginTransaction().replace(R.id.checkInFragmentContainer, mNavigationFragment).commit();

        return view;
    }
}
