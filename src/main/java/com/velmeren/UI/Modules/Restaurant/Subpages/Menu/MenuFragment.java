/*
 * Shows a menu browser split into a list of top-level menus and a pane of their items, and reports
 * a tapped item as a product. This fragment listens to both children. Choosing a menu loads it
 * into the items pane while in Menu mode, and choosing an item converts it to a DBProductService
 * and passes it to the event listener. The inflated view and the child fragments are kept and
 * reused when the view is requested again.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.R;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.MenuItemsFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.TopLevelMenusFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class MenuFragment extends ICFragment implements TopLevelMenusFragment.EventListener, MenuItemsFragment.EventListener {

    public interface EventListener extends ICFragment.EventListener {
        void onProductSelected(DBProductService product);
    }

    private TopLevelMenusFragment mTopLevelMenuFragment = new TopLevelMenusFragment();
    private MenuItemsFragment mMenuInventoryFragment = new MenuItemsFragment();
    private MenuFragment.EventListener mEventListener;

    /**
     * In Search mode, menu selections do not reach the items pane.
     */
    private Mode mMode = Mode.Menu;

    private View view;

    private enum Mode {
        Menu,
        Search
    }

    public Mode getMode() {
        return mMode;
    }

    public void setMode(Mode mMode) {
        this.mMode = mMode;
    }

    public void resetSelection() {
        mTopLevelMenuFragment.resetSelection();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the cached view so the child fragments are not added a second time.
        if (view != null) {
            return view;
        }
        view = inflater.inflate(R.layout.fragment_menu, container, false);

        NavigationFragment menuNavigation = new NavigationFragment();
        menuNavigation.pushFragmentAnimated(mTopLevelMenuFragment, false);
        // Hides the top-level list's navigation bar without animation, so only the list itself
        // appears in the menu pane.
        menuNavigation.setNavigationBarHiddenAnimated(true, false);

        mTopLevelMenuFragment.setListener(this);
        mMenuInventoryFragment.setListener(this);

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.menu_container, menuNavigation)
                .replace(R.id.inventory_container, mMenuInventoryFragment)
                .commit();

        return view;
    }

    @Override
    public void onItemSelected(DBMenuProduct.MenuProductItem selectedItem) {
        // Converts before the listener check, so an item tapped with no listener set is converted
        // and then dropped.
        DBProductService product = DBProductService.createFromMenuProductItem(selectedItem);
        if (mEventListener != null) {
            mEventListener.onProductSelected(product);
        }
    }

    @Override
    public void onMenuSelected(DBMenu menu) {
        if (getMode() == Mode.Menu) {
            mMenuInventoryFragment.setMenu(menu);
        }
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }
}
