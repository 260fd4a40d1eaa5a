/*
 * Shows a row for picking an add-on item, with its name and price, and lets the user choose one
 * from an inventory list. A tap pushes that list onto the navigation host, filtered to the
 * employee's enabled services and the category, if set. A switch in the list's bar toggles to
 * plain products. The chosen item comes back through onProductServiceSelected, which clears the
 * cached price so that invalidateView derives it again. A long press hands the current item to the
 * details listener, and the delete button hands this row to the delete callback.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Items.InventoryItemsFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class AddOnPickerItem extends ServicePickerItem implements View.OnLongClickListener {

    /**
     * Receives the current item together with the row that was long-pressed.
     */
    public interface ShowDetailsForItemListener {
        void showDetailsForItem(DBProductService productService, AddOnPickerItem view);
    }

    private AddOnPickerItem.ShowDetailsForItemListener mShowDetailsForItemListener;

    public ShowDetailsForItemListener getShowDetailsForItemListener() {
        return mShowDetailsForItemListener;
    }

    public void setShowDetailsForItemListener(ShowDetailsForItemListener showDetailsForItemListener) {
        mShowDetailsForItemListener = showDetailsForItemListener;
    }

    /**
     * Called with this row when the layout's delete button is clicked; while it is null, clicks do
     * nothing.
     */
    private Callback<AddOnPickerItem> onDeleteCallback;
    public Callback<AddOnPickerItem> getOnDeleteCallback() { return onDeleteCallback; }
    public void setOnDeleteCallback(Callback<AddOnPickerItem> callback) { onDeleteCallback = callback; }

    public AddOnPickerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Boxed so that null means the price has not been derived yet. invalidateView fills it and
     * onProductServiceSelected clears it, while setAddonPrice fixes a price that is shown instead
     * of a derived one.
     */
    private Double mAddonPrice;

    public double getAddonPrice() {
        return mAddonPrice;
    }

    public void setAddonPrice(double value) {
        mAddonPrice = value;
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        setLongClickable(true);
        setOnLongClickListener(this);

        // The lookup gives null for a layout without this button, and then no delete handling is
        // wired.
        Button deleteButton = (Button)findViewById(R.id.deleteButton);
        if (deleteButton != null) {
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Callback<AddOnPickerItem> onDeleteCallback = getOnDeleteCallback();
                    if (onDeleteCallback != null) {
                        onDeleteCallback.onSuccess(AddOnPickerItem.this);
                    }
                }
            });
        }
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        if (mValueTextView != null) {
            String strValue;
            DBProductService productService = getValue();
            if (productService != null) {
                // A cached or set price wins. Otherwise the item's price is used, replaced by the
                // employee's own price when the item is a service the employee has an entry for.
                // For example, an item price of 20 with an employee price of 25 shows 25 and
                // caches it.
                Double addonPrice = mAddonPrice;
                if (addonPrice == null) {
                    addonPrice = productService.price;
                    if (productService.isService) {
                        DBEmployeeService employeeService = DBEmployeeService.findBy(productService, mEmployee);
                        if (employeeService != null) {
                            addonPrice = employeeService.getPrice();
                        }
                    }
                    mAddonPrice = addonPrice;
                }
                // Renders as the name followed by the formatted price in parentheses.
                strValue = String.format("%s (%s)", productService.name, Money.formatCurrency(addonPrice.doubleValue()));
            } else {
                // Without a value the row shows the localized select prompt instead.
                strValue = LocalizationManager.getString(R.string.option_select);
            }
            mValueTextView.setText(strValue);
        }
    }

    @Override
    public void onClick(View v) {
        // A tap anywhere on the row opens the list.
        showServiceList();
    }

    @Override
    public boolean onLongClick(View v) {
        DBProductService productService = getValue();
        // Returning false when there is no host or value leaves the long press unconsumed.
        if (mNavigationFragment != null && productService != null) {
            mShowDetailsForItemListener.showDetailsForItem(productService, this);
            return true;
        }
        return false;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_addon_picker;
    }

    @Override
    protected void showServiceList() {
        // Nothing opens without a host or an employee, because the list's title and filter both
        // need the employee.
        if (mNavigationFragment == null || mEmployee == null) {
            return;
        }
        final Context context = mNavigationFragment.getActivity();
        // The switch starts unchecked, so the list opens on services.
        final Switch modeSwitch = new Switch(context, null);
        modeSwitch.setText(R.string.show_products);

        MaterialGlyphButton backButton = new MaterialGlyphButton(context, null, R.attr.ic_theme_backbutton_style);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops the pushed list without animation and returns to the form.
                mNavigationFragment.popFragmentAnimated(false);
            }
        });

        final InventoryItemsFragment serviceListFragment = new InventoryItemsFragment();
        serviceListFragment.getNavigationItem().setLeftButton(backButton);
        serviceListFragment.getNavigationItem().setRightButton(modeSwitch);
        serviceListFragment.getNavigationItem().setTitle(mEmployee.getFullName());

        // For employee id 7 and category 3, this selects services the employee has enabled and not
        // deleted, narrowed by categoryId = 3.
        String filter = String.format("id in (select productId from DBEmployeeService where employeeId = %s and isDeleted = 0 and isEnabled = 1) and isService = 1", mEmployee.id);
        if (mCategory != null) {
            filter = String.format("%s and categoryId = %s", filter, mCategory.id);
        }

        // The same filter is used for display and for search, so searching cannot reach items
        // outside it.
        serviceListFragment.setAdditionalSearchFilter(filter);
        serviceListFragment.setAdditionalDisplayFilter(filter);
        // A pick in the list comes back to this row through onProductServiceSelected.
        serviceListFragment.setListener(this);

        mNavigationFragment.pushFragmentAnimated(serviceListFragment, false);

        // A final copy lets the listener restore the service filter when the switch is unchecked.
        final String finalFilter = filter;
        modeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // When checked, the list shows plain products and drops both the employee and the
                // category conditions. reloadData applies the change to the list that is already
                // shown.
                String filter = checked ?
                        "isMatrix = 0 and isService = 0 and isGiftCard = 0 and isKit = 0 and rmptProductTypeId is null" : finalFilter;
                serviceListFragment.setAdditionalDisplayFilter(filter);
                serviceListFragment.setAdditionalSearchFilter(filter);
                serviceListFragment.reloadData();
            }
        });
    }

    @Override
    public void onProductServiceSelected(InventoryItemsFragment fragment, DBProductService productService, boolean isDoubleTap) {
        // The cached price is cleared before the parent handles selection, so the parent's refresh
        // derives the price of the new choice instead of showing the previously cached one.
        mAddonPrice = null;
        super.onProductServiceSelected(fragment, productService, isDoubleTap);
        // Picking the same choice again leaves the value unchanged and unredrawn, so the price is
        // derived here.
        invalidateView();
    }
}
