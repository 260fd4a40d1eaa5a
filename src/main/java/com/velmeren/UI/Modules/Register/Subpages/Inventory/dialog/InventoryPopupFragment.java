/*
 * Shows a popup that lets the user pick a product for an order. Restaurant businesses get a menu
 * list in the container view and all other businesses get an inventory list. show() stores the
 * order and listener on the new popup before showing it, so both are in place when onCreateView
 * hands the order to the inventory list. Picks made in either child list are passed on through the
 * popup's EventListener. The search view is shown and focused only in the restaurant case.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory.dialog;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.InventoryFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.MenuFragment;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Components.ScannerSearchView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class InventoryPopupFragment extends PopupFragment {
    /**
     * Both child lists are built with the popup, but onCreateView attaches only one of them,
     * chosen by the current business type.
     */
    private final InventoryFragment mInventoryFragment = new InventoryFragment();
    private final MenuFragment mMenuFragment = new MenuFragment();

    private DBOrder mOrder;
    private ScannerSearchView mSearchView;
    private EventListener mEventListener;

    /**
     * The order and listener are set before show() so they are present when the view is built; the
     * fragment tag is the class's simple name.
     */
    public static InventoryPopupFragment show(FragmentManager fragmentManager, DBOrder order, EventListener eventListener) {
        InventoryPopupFragment popupFragment = new InventoryPopupFragment();
        popupFragment.setOrder(order);
        popupFragment.setEventListener(eventListener);
        popupFragment.show(fragmentManager, popupFragment.getClass().getSimpleName());
        return popupFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_inventory_popup, container, false);

        mSearchView = (ScannerSearchView) rootView.findViewById(R.id.search_view);
        Button closeButton = (Button) rootView.findViewById(R.id.close_button);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The order is read here, so setOrder must happen before the view is created for the
        // inventory list to see it.
        mInventoryFragment.setOrder(getOrder());
        mInventoryFragment.setListener(getInventoryListener());
        mMenuFragment.setEventListener(getMenuListener());

        // This is the same business-type test as invalidateSearchView, so the search view appears
        // exactly when the menu list is hosted.
        ICFragment innerFragment = DBCompany.getCurrentBusinessType().isRestaurant() ?
                mMenuFragment :
                mInventoryFragment;
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container, innerFragment)
                .commit();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs after onCreateView has assigned mSearchView, which invalidateSearchView
        // dereferences.
        invalidateSearchView();
    }

    public void setOrder(DBOrder order) {
        mOrder = order;
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    private void invalidateSearchView() {
        boolean isRestaurant = DBCompany.getCurrentBusinessType().isRestaurant();
        mSearchView.setVisibility(isRestaurant ? View.VISIBLE : View.GONE);

        if (isRestaurant) {
            mSearchView.focusOnSearch();
        }
    }

    public EventListener getEventListener() {
        return mEventListener;
    }

    private InventoryFragment.EventListener getInventoryListener() {
        return new InventoryFragment.EventListener() {
            @Override
            public void onProductServiceSelected(DBProductService item, boolean withWeight) {
                // The weight flag is passed through unchanged to the popup's listener.
                getEventListener().onProductServiceSelected(item, withWeight);
            }

            // Badge counts and sub-page close events from the inventory list are ignored here; the
            // popup closes through its close button instead.
            @Override
            public void onBadgeCountChanged(RegisterSubPageFragment fragment, int itemCount) {

            }

            @Override
            public void onSubPageClosed(RegisterSubPageFragment fragment) {

            }
        };
    }

    private MenuFragment.EventListener getMenuListener() {
        return new MenuFragment.EventListener() {
            @Override
            public void onProductSelected(DBProductService item) {
                // The menu list carries no weight information, so menu picks always reach the
                // listener with the flag set to false.
                getEventListener().onProductServiceSelected(item, false);
            }
        };
    }

    public interface EventListener extends ICFragment.EventListener {
        void onProductServiceSelected(DBProductService item, boolean weightOrTime);
    }
}
