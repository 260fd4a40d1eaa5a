/*
 * The restaurant self-ordering menu screen, built on BaseMenuFragment. It hosts a category list
 * and a product list as child fragments and acts as the listener for both. Picking a category
 * loads that category's items, a search term filters the item list, and picking an item is turned
 * into a product service and passed to the base class's onProductServiceSelected.
 * createProductDetailsFragment chooses the meal-aware details screen for meal items.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu.Restaurant;

import android.os.Bundle;
import android.view.View;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.R;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.MenuItemsFragment;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.TopLevelMenusFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseMenuFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseProductDetailsFragment;

public class RestaurantMenuFragment extends BaseMenuFragment
        implements TopLevelMenusFragment.EventListener, MenuItemsFragment.EventListener {

    /**
     * One category list and one item list are created per instance, so searches and menu
     * selections always go to the same item list that was placed on screen.
     */
    private SelfOrderingMenusFragment mMenusFragment = new SelfOrderingMenusFragment();
    private SelfOrderingMenuItemsFragment mItemsFragment = new SelfOrderingMenuItemsFragment();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The listeners are set before the transaction, so selections made in either list reach
        // onMenuSelected or onItemSelected.
        mMenusFragment.setListener(this);
        mItemsFragment.setListener(this);
        // Both containers are filled in one transaction that is added to the child back stack.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.categories_container, mMenusFragment)
                .replace(R.id.products_container, mItemsFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected BaseProductDetailsFragment createProductDetailsFragment(DBOrderItem item) {
        // Only an item marked isMeal gets the meal screen; a null item or a non-meal item gets the
        // plain modifiers screen.
        return (item != null && item.isMeal) ? new SelfOrderingMealProductModifiersFragment() : new SelfOrderingProductModifiersFragment();
    }

    @Override
    protected void onSearchChanged(String searchTerm) {
        mItemsFragment.setSearchQuery(searchTerm);
    }

    @Override
    public void onMenuSelected(DBMenu menu) {
        mItemsFragment.setMenu(menu);
    }

    @Override
    public void onItemSelected(DBMenuProduct.MenuProductItem productItem) {
        // The menu entry is converted to a product service first, because the base flow works on
        // product services.
        onProductServiceSelected(DBProductService.createFromMenuProductItem(productItem));
    }
}
