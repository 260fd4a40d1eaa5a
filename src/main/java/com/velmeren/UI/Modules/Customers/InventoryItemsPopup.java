/*
 * Shows a popup that lets the user pick one of the services a given employee offers, or a plain
 * product when the switch allows it. The static show method sets the employee, the services-only
 * flag and the listener before display, because onCreateView reads them. onCreateView builds the
 * navigation bar with a close button, the employee's name and a products switch. It also installs
 * SQL filter clauses that limit items and categories to that employee's enabled services. Turning
 * the switch on swaps in a product filter and reloads both lists. A selection is wrapped and
 * passed to the listener, and then the popup closes.
 */
package com.velmeren.UI.Modules.Customers;

import android.app.FragmentManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.velmeren.DB.ItemSelectionInfo;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Categories.InventoryCategoriesFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.InventoryFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Items.InventoryItemsFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class InventoryItemsPopup extends PopupFragment implements InventoryFragment.EventListener {
    /**
     * Created in the constructor, so the fragment and its sub-fragments exist before onCreateView
     * configures them.
     */
    private final InventoryFragment mInventoryFragment;
    private final NavigationFragment mNavigationFragment;
    private DBEmployee mEmployee;
    /**
     * When true, the products switch is hidden, so only the employee's services can be picked.
     */
    private boolean mOnlyServices;
    private EventListener mEventListener;

    public InventoryItemsPopup() {
        mInventoryFragment = new InventoryFragment();
        mNavigationFragment = new NavigationFragment();
    }

    public void setOnlyServices(boolean mOnlyServices) {
        this.mOnlyServices = mOnlyServices;
    }

    public void setEventListener(EventListener mEventListener) {
        this.mEventListener = mEventListener;
    }

    public DBEmployee getEmployee() {
        return mEmployee;
    }

    public void setEmployee(DBEmployee employee) {
        mEmployee = employee;
    }

    /**
     * The employee must be set before the popup's view is created, because onCreateView reads
     * mEmployee for the title and both filters.
     */
    public static void show(
            FragmentManager fragmentManager,
            DBEmployee employee,
            boolean onlyServices,
            EventListener eventListener) {
        InventoryItemsPopup popup = new InventoryItemsPopup();
        popup.setEmployee(employee);
        popup.setOnlyServices(onlyServices);
        popup.setEventListener(eventListener);
        popup.show(fragmentManager, InventoryItemsPopup.class.getName());
    }

    @Override
    protected float getDisplayHeightPercent() {
        // The popup takes 0.7 of the display height and, below, 0.7 of the width.
        return 0.7f;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.7f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.popup_container, container, false);

        final InventoryItemsFragment itemsFragment = mInventoryFragment.getItemsFragment();
        final InventoryCategoriesFragment categoriesFragment = mInventoryFragment.getCategoriesFragment();

        Switch showProductsSwitch = new Switch(getActivity(), null);
        showProductsSwitch.setText(R.string.show_products);
        MaterialGlyphButton closeButton = new MaterialGlyphButton(getActivity(), null,
                R.attr.ic_theme_closebutton_style);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mInventoryFragment.getNavigationItem().setLeftButton(closeButton);
        mInventoryFragment.getNavigationItem().setRightButton(showProductsSwitch);
        mInventoryFragment.getNavigationItem().setTitle(mEmployee.getFullName());
        mInventoryFragment.setListener(this);

        // Limits items to services with a DBEmployeeService row for this employee that is neither
        // deleted nor disabled; the employee id is written in through %s.
        final String finalFilter = String.format("id in (select productId from DBEmployeeService where employeeId = %s and isDeleted = 0 and isEnabled = 1) and isService = 1", mEmployee.id);
        // Keeps a category if it directly holds such a service or is the parent of one that does.
        // The same subquery appears twice, so the id is passed once for each %s.
        final String finalCategoryFilter = String.format("id IN (SELECT DISTINCT categoryId FROM DBProductService ps JOIN DBEmployeeService es ON ps.id = es.productId WHERE ps.isDeleted = 0 AND ps.isService = 1 AND es.employeeId = %s AND es.isDeleted = 0 AND es.isEnabled = 1) OR parentCategoryId IN (SELECT DISTINCT categoryId FROM DBProductService ps JOIN DBEmployeeService es ON ps.id = es.productId WHERE ps.isDeleted = 0 AND ps.isService = 1 AND es.employeeId = %s AND es.isDeleted = 0 AND es.isEnabled = 1)", mEmployee.id, mEmployee.id);
        mInventoryFragment.setAdditionalSearchFilter(finalFilter);
        // The same clause is used for search and for browsing, so both show the same set of items.
        mInventoryFragment.setAdditionalDisplayFilter(finalFilter);
        categoriesFragment.setAdditionalDisplayFilter(finalCategoryFilter);

        showProductsSwitch.setVisibility(mOnlyServices ? View.GONE : View.VISIBLE);
        showProductsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // When checked, items become plain products: not matrix, service, gift card or
                // kit, and with a null rmptProductTypeId. The category filter is then passed as
                // null. When unchecked, the employee's service filters return.
                String productFilter = isChecked ? "isMatrix = 0 and isService = 0 and isGiftCard = 0 and isKit = 0 and rmptProductTypeId is null" : finalFilter;
                String productCategoryFilter = isChecked ? null : finalCategoryFilter;
                mInventoryFragment.setAdditionalDisplayFilter(productFilter);
                mInventoryFragment.setAdditionalSearchFilter(productFilter);
                // Each list is reloaded after its new filter is set; reloading first would show
                // results under the old filter.
                itemsFragment.reloadData();
                categoriesFragment.setAdditionalDisplayFilter(productCategoryFilter);
                categoriesFragment.reloadData();
            }
        });

        // Pushed without animation as the root of the stack; the navigation fragment then fills
        // R.id.container of the popup layout.
        mNavigationFragment.pushFragmentAnimated(mInventoryFragment, false);
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container, mNavigationFragment).commit();

        return view;
    }

    @Override
    public void onProductServiceSelected(DBProductService productService, boolean isFromSearch) {
        // The chosen product or service is wrapped in an ItemSelectionInfo. It is passed to the
        // listener together with the search flag, and then the popup closes.
        ItemSelectionInfo itemSelectionInfo = new ItemSelectionInfo();
        itemSelectionInfo.setProductService(productService);
        mEventListener.onServiceSelected(itemSelectionInfo, isFromSearch);
        dismiss();
    }

    @Override
    public void onBadgeCountChanged(RegisterSubPageFragment registerSubPageFragment, int badgeCount) {

    }

    @Override
    public void onSubPageClosed(RegisterSubPageFragment registerSubPageFragment) {

    }

    /**
     * Receives the item picked in the popup; isFromSearch is passed through unchanged from
     * InventoryFragment.
     */
    public interface EventListener {
        void onServiceSelected(ItemSelectionInfo itemSelectionInfo, boolean isFromSearch);
    }
}
