/*
 * Fixed-size popup that hosts a SimpleDiscountFragment inside a navigation stack with Cancel and
 * Apply buttons. The static show helper sets the discounts, the listener and the dismiss listener
 * before showing, so the inner fragment stores the discounts until its view exists. Apply reports
 * the changed flag and then the discount list to the listener, clears the dismiss listener, and
 * dismisses; Cancel only dismisses, leaving the dismiss listener set.
 */
package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.List;

public class SimpleDiscountPopupFragment extends PopupFragment {

    /**
     * Created with the popup, so setDiscounts can forward the list before any view exists.
     */
    private SimpleDiscountFragment mSimpleDiscountFragment = new SimpleDiscountFragment();
    private NavigationFragment mNavigationFragment = new NavigationFragment();
    private DiscountPopupFragment.EventListener mListener;

    /**
     * Calls the setters before show, so all values are in place when onCreateView runs; the class
     * name serves as the fragment tag.
     */
    public static void show(FragmentManager fragmentManager, List<DBDiscount> discounts,
                            DiscountPopupFragment.EventListener listener, DialogInterface.OnDismissListener dismissListener) {
        SimpleDiscountPopupFragment popup = new SimpleDiscountPopupFragment();
        popup.setDiscounts(discounts);
        popup.setListener(listener);
        popup.setDismissListener(dismissListener);
        popup.show(fragmentManager, SimpleDiscountPopupFragment.class.getName());
    }

    public void setListener(DiscountPopupFragment.EventListener listener) {
        mListener = listener;
    }

    @Override
    protected boolean setSpecificSize(Window window) {
        DisplayMetrics metrics = getActivity().getResources().getDisplayMetrics();
        // Converts 415 by 560 dp to pixels, e.g. at density 2.0 the window is 830 by 1120 px.
        int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 415, metrics);
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 560, metrics);
        window.setLayout(width, height);

        // Reports that this popup set its own window size.
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base popup inflates the root view, which must provide the R.id.container used below.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null,
                R.attr.ic_theme_cancelbutton_style);
        FontRobotoMediumGlyphButton doneButton = new FontRobotoMediumGlyphButton(getActivity(), null,
                R.attr.ic_theme_navigationdonebutton_style);

        doneButton.setText(R.string.app_general_apply);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The listener first receives the changed flag and then the list; the second
                    // argument of onDiscountsSelected is always null here.
                    mListener.onDiscountsChanged(mSimpleDiscountFragment.isDiscountsChanged());
                    mListener.onDiscountsSelected(mSimpleDiscountFragment.getDiscounts(), null);
                }

                // Cleared before dismissing, so the dismiss listener passed to show is dropped on
                // Apply and kept only for Cancel and other dismissals.
                setDismissListener(null);
                dismiss();
            }
        });

        mSimpleDiscountFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mSimpleDiscountFragment.getNavigationItem().setTitle(R.string.manual_discount);
        mSimpleDiscountFragment.getNavigationItem().setLeftButton(cancelButton);
        mSimpleDiscountFragment.getNavigationItem().setRightButton(doneButton);

        // Pushed without animation, so the discount screen is the root page as soon as the popup
        // opens.
        mNavigationFragment.pushFragmentAnimated(mSimpleDiscountFragment, false);

        getChildFragmentManager().beginTransaction().replace(R.id.container, mNavigationFragment).commit();

        return rootView;
    }

    public void setDiscounts(List<DBDiscount> discounts) {
        // Forwards the list and resets the fragment's changed flag.
        mSimpleDiscountFragment.setDiscounts(discounts);
    }
}
