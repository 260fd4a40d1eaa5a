/*
 * Shows the retail self-ordering menu as two child lists, categories beside products, and routes
 * their events back into the base menu. A category pick narrows the product list by id, search
 * text goes only to the product list, and a product tap is handed to the base menu's selection
 * handling. Product details always open in the attributes fragment, whatever the order item.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu.Retail;

import android.os.Bundle;
import android.view.View;

import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Categories.InventoryCategoriesFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Items.InventoryItemsFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseMenuFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseProductDetailsFragment;

public class RetailMenuFragment extends BaseMenuFragment
    implements InventoryCategoriesFragment.EventListener, InventoryItemsFragment.EventListener {

    /**
     * Both children are created with this fragment, but they receive this fragment as their
     * listener only in onViewCreated.
     */
    private SelfOrderingCategoriesFragment mCategoriesFragment = new SelfOrderingCategoriesFragment();
    private SelfOrderingInventoryItemsFragment mItemsFragment = new SelfOrderingInventoryItemsFragment();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mCategoriesFragment.setListener(this);
        mItemsFragment.setListener(this);

        // Records the transaction on the child back stack, so popping it reverses the placement of
        // both lists.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.categories_container, mCategoriesFragment)
                .replace(R.id.products_container, mItemsFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected BaseProductDetailsFragment createProductDetailsFragment(DBOrderItem orderItem) {
        return new SelfOrderingProductAttributesFragment();
    }

    @Override
    protected void onSearchChanged(String newSearch) {
        mItemsFragment.setSearchQuery(newSearch);
    }

    @Override
    public void onCategorySelected(DBCategory selectedCategory) {
        // A null category passes a null id instead of dereferencing it.
        mItemsFragment.setCategoryId((selectedCategory == null) ? null : selectedCategory.id);
    }

    @Override
    public void onProductServiceSelected(InventoryItemsFragment fragment, DBProductService productService, boolean doubleTap) {
        // The source fragment and the double-tap flag are dropped; every tap is treated the same
        // way.
        onProductServiceSelected(productService);
    }
}
