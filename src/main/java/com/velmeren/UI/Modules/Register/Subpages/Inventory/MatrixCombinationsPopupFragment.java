/*
 * Shows a popup that hosts a MatrixCombinationsFragment inside a NavigationFragment, with Cancel
 * and Done buttons in its navigation bar, for picking combinations of one product or service.
 * Callers set the product, employee, customer and listener before the view is created. On Done the
 * selected combinations are read from the hosted fragment and handed to the listener together with
 * the stored employee and customer, and then the popup closes. Cancel only closes it.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.List;

public class MatrixCombinationsPopupFragment extends PopupFragment {
    /**
     * Receives the chosen combinations plus the employee and customer that were set on the popup,
     * passed through unchanged.
     */
    public interface EventListener {
        void onMatrixCombinationsSelected(List<DBProductService.SearchItem> selectedCombinations, DBEmployee employee, DBCustomer customer);
    }

    /**
     * Created once with the popup, so the same instance is set up in onCreateView and later asked
     * for its selection when Done is pressed.
     */
    private final MatrixCombinationsFragment mMatrixCombinationsFragment = new MatrixCombinationsFragment();
    private DBCustomer mCustomer;
    private DBEmployee mEmployee;
    private DBProductService mProductService;
    private EventListener mListener;

    /**
     * Must be called before onCreateView, which reads the product's name for the title. A null
     * product at that point throws NullPointerException.
     */
    public void setProductService(DBProductService productService) {
        this.mProductService = productService;
    }

    public void setEmployee(DBEmployee employee) {
        this.mEmployee = employee;
    }

    public void setCustomer(DBCustomer customer) {
        this.mCustomer = customer;
    }

    @Override
    protected int getActiveFragmentUiVisibility() {
        return ICDevice.fullScreenUiFlags();
    }

    @Override
    protected int getCheckUiVisibilityFlag() {
        return ICDevice.fullScreenUiCheckFlags();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_selfcheckout_item_modifiers_popup, container, false);

        final NavigationFragment navigationFragment = new NavigationFragment();

        FontRobotoMediumGlyphButton navCancelBtn = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        navCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MatrixCombinationsPopupFragment.this.dismiss();
            }
        });

        FontRobotoMediumGlyphButton navDoneBtn = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        navDoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyButtonPressed();
            }
        });

        mMatrixCombinationsFragment.getNavigationItem().setTitle(mProductService.name);
        mMatrixCombinationsFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);

        mMatrixCombinationsFragment.getNavigationItem().setLeftButton(navCancelBtn);
        mMatrixCombinationsFragment.getNavigationItem().setRightButton(navDoneBtn);

        // Pushed without animation, so the combinations list is shown directly when the popup
        // opens.
        navigationFragment.pushFragmentAnimated(mMatrixCombinationsFragment, false);

        mMatrixCombinationsFragment.setProductService(mProductService);

        // The navigation fragment is placed into navigation_container of the inflated layout
        // through the child fragment manager, so its lifecycle is tied to this popup.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.navigation_container, navigationFragment)
                .commit();

        return rootView;
    }

    /**
     * Notifies the listener only when one is set and the hosted fragment returns a non-null list;
     * an empty list is still passed on. The popup is dismissed in every case, so Done with no
     * selection behaves like Cancel.
     */
    private void applyButtonPressed() {
        List<DBProductService.SearchItem> selectedProductServices = mMatrixCombinationsFragment.getSelectedCombinations();

        if (mListener != null && selectedProductServices != null) {
            mListener.onMatrixCombinationsSelected(selectedProductServices, mEmployee, mCustomer);
        }
        this.dismiss();
    }

    /**
     * Stores the listener that applyButtonPressed notifies. Without one, Done only closes the
     * popup.
     */
    public void setListener(EventListener listener) {
        try {
            mListener = listener;
        } catch (ClassCastException e) {
            throw new ClassCastException(listener.toString() + " must implement EventListener");
        }
    }

    /**
     * Height 0.8 and width 0.6 make this popup larger on both axes than the 0.6 by 0.5
     * multiple-matches popup.
     */
    @Override
    protected float getDisplayHeightPercent() {
        return 0.8f;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.6f;
    }
}
