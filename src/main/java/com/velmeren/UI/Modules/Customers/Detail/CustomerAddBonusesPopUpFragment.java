/*
 * Shows the bonus amount form as the first screen of a navigation stack inside a popup, with
 * cancel and done buttons in its bar. The amount reaches the outer listener by two routes: the
 * done button reads the form's amount directly, and the numpad's enter key arrives through
 * onAmountSelected, which this popup passes on unchanged. Neither route dismisses the popup. Every
 * dismissal, by the cancel button or otherwise, ends in onDismiss and reports
 * onAmountSelectionCanceled, even after an amount was selected.
 */
package com.velmeren.UI.Modules.Customers.Detail;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class CustomerAddBonusesPopUpFragment extends PopupFragment implements CustomerAddBonusesFragment.EventListener {
    private NavigationFragment mNavigationFragment;
    private CustomerAddBonusesFragment mCustomerAddBonusesFragment;
    private EventListener mListener;

    /**
     * Both child fragments are created once per popup instance, so each view creation pushes the
     * same form instance.
     */
    public CustomerAddBonusesPopUpFragment() {
        mNavigationFragment = new NavigationFragment();
        mCustomerAddBonusesFragment = new CustomerAddBonusesFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_customer_add_bonuses, container, false);

        // This button only dismisses the popup; the cancellation itself is reported from
        // onDismiss.
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        FontRobotoMediumGlyphButton doneBtn = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        doneBtn.setText(R.string.app_general_done);
        doneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // getAmount returns zero if the form's view was never created.
                if (getListener() != null) {
                    getListener().onAmountSelected(mCustomerAddBonusesFragment.getAmount());
                }
            }
        });

        // Registering this popup as the form's listener routes numpad enter presses to
        // onAmountSelected below.
        mCustomerAddBonusesFragment.setListener(this);

        mCustomerAddBonusesFragment.getNavigationItem().setTitle(R.string.enter_amount_to_add);
        mCustomerAddBonusesFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mCustomerAddBonusesFragment.getNavigationItem().setLeftButton(cancelButton);
        mCustomerAddBonusesFragment.getNavigationItem().setRightButton(doneBtn);

        // The form is pushed without animation before the navigation fragment is attached, so it
        // is the screen shown first.
        mNavigationFragment.pushFragmentAnimated(mCustomerAddBonusesFragment, false);

        getChildFragmentManager().beginTransaction().replace(R.id.navigation_container, mNavigationFragment).commit();

        return view;
    }

    @Override
    public void onAmountSelected(Double amount) {
        if (getListener() != null) {
            getListener().onAmountSelected(amount);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base popup finishes its own dismissal handling before the listener is told of the
        // cancellation.
        super.onDismiss(dialog);

        if (getListener() != null) {
            getListener().onAmountSelectionCanceled();
        }
    }

    public EventListener getListener() {
        return mListener;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    /**
     * onAmountSelected can fire several times while the popup is shown, once per done or enter
     * press.
     */
    public interface EventListener {
        void onAmountSelected(Double amount);

        void onAmountSelectionCanceled();
    }
}
