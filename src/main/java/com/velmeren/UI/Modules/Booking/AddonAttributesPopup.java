/*
 * Shows the add-on quantity and price form in a popup that covers 70% of the screen width and
 * height. The static show method stores the service, employee and listener on a new popup.
 * onCreateView then prepares the inner form fragment with them, wraps it in a navigation fragment
 * and places that in the popup container.
 */
package com.velmeren.UI.Modules.Booking;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class AddonAttributesPopup extends PopupFragment {

    /**
     * Created once per popup, so the save handler always reaches the same form fragment that was
     * prepared and pushed.
     */
    private final AddonAttributesFragment mAddonAttributesFragment = new AddonAttributesFragment();
    private final NavigationFragment mNavigationFragment = new NavigationFragment();

    private AddonAttributesFragment.AddonListener mAddonListener;
    private DBProductService mProductService;
    private DBEmployee mEmployee;

    @Override
    protected float getDisplayWidthPercent() {
        return 0.7F;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.7F;
    }

    public AddonAttributesFragment.AddonListener getAddonListener() {
        return mAddonListener;
    }

    public void setAddonListener(AddonAttributesFragment.AddonListener mAddonListener) {
        this.mAddonListener = mAddonListener;
    }

    public DBProductService getProductService() {
        return mProductService;
    }

    public void setProductService(DBProductService productService) {
        this.mProductService = productService;
    }

    public DBEmployee getEmployee() {
        return mEmployee;
    }

    public void setEmployee(DBEmployee mEmployee) {
        this.mEmployee = mEmployee;
    }

    public static void show(FragmentManager fragmentManager,
                            DBProductService service,
                            DBEmployee employee,
                            AddonAttributesFragment.AddonListener listener) {

        AddonAttributesPopup popup = new AddonAttributesPopup();

        popup.setProductService(service);
        popup.setEmployee(employee);
        popup.setAddonListener(listener);

        // The class name serves as the fragment tag.
        popup.show(fragmentManager, AddonAttributesPopup.class.getName());
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_container, container, false);

        // Saving reports the form values to the listener before the popup is dismissed.
        View.OnClickListener nextClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAddonAttributesFragment.onAddonEditionDone();
                dismiss();
            }
        };

        View.OnClickListener closeClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };

        // No picker item is passed, so the resulting ItemSelectionInfo carries a null one.
        AddonAttributesFragment.prepare( mAddonAttributesFragment,
                getActivity(),
                getProductService(),
                getEmployee(),
                getAddonListener(),
                null,
                nextClickListener,
                closeClickListener);

        // The form becomes the navigation root without animation, so it shows as the first screen
        // with no transition.
        mNavigationFragment.pushFragmentAnimated(mAddonAttributesFragment,false);

        // Replacing rather than adding leaves a single navigation fragment in the container each
        // time the view is created.
        getChildFragmentManager().beginTransaction().replace(R.id.container, mNavigationFragment).commit();

        return view;
    }
}
