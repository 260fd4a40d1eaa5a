/*
 * Form field holding one product service, shown as "name (price)" or as a localized "select"
 * prompt when empty. A click opens a picker for the services of the set employee. Above 20 such
 * services it shows a popup, otherwise it pushes a filtered inventory list onto the navigation
 * fragment. Either path ends in setValue. A long click passes the displayed price to the
 * ShowNumpadListener.
 */
package com.velmeren.UI.Shared.Forms.Specific;

import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.velmeren.DB.ItemSelectionInfo;
import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEmployeeService;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.InventoryItemsPopup;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Items.InventoryItemsFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Forms.TitleValueFormItem;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class ServicePickerItem extends TitleValueFormItem<DBProductService>
                               implements View.OnClickListener, View.OnLongClickListener,
                                          InventoryItemsFragment.EventListener {
    /**
     * Employees with more services than this get the popup picker instead of the plain list.
     */
    private static final int MAX_COUNT_SERVICES_FOR_SELECT_WITHOUT_CATEGORIES = 20;

    public enum ServiceType {
        Service,
        Class,
        Reservation,
        Addon,
    }

    protected TextView mValueTextView;
    protected NavigationFragment mNavigationFragment;
    protected DBEmployee mEmployee;
    protected DBCategory mCategory;
    private FragmentManager mFragmentManager;

    /**
     * When set, this price overrides both the product's own price and the employee's price for
     * display and for the numpad.
     */
    private Double mNewEmployeeServicePrice;
    private ShowNumpadListener mShowNumpadListener;

    public FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    public void setFragmentManager(FragmentManager fragmentManager) {
        this.mFragmentManager = fragmentManager;
    }

    public void setNewEmployeeServicePrice(Double newEmployeeServicePrice) {
        this.mNewEmployeeServicePrice = newEmployeeServicePrice;
    }

    public void setShowNumpadListener(ShowNumpadListener listener) {
        this.mShowNumpadListener = listener;
    }

    /*************************************************
     *                 Properties
     *************************************************/
    public TextView getValueTextView() {
        return mValueTextView;
    }

    public ServicePickerItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void invalidate() {
        super.invalidate();
        invalidateView();
    }

    /*************************************************
     *              Constructor and initialize
     *************************************************/
    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        super.instanceInitialize(attrs);

        mValueTextView = (TextView) findViewById(R.id.textViewItemValue);
        setClickable(true);
        setLongClickable(true);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }


    @Override
    protected void invalidateView() {
        super.invalidateView();
        if (mValueTextView != null) {
            String value = LocalizationManager.getString(R.string.option_select);
            // Text is "name (formatted price)", for example "Haircut (price)", and falls back to
            // the option_select prompt when no value is set.
            if (getValue() != null) {
                DBProductService productService = getValue();

                if(productService != null) {
                    double servicePrice = getPrice(productService);
                    value = String.format("%s (%s)", productService.name, Money.formatCurrency(servicePrice));
                }
            }
            mValueTextView.setText(value);
        }
    }

    private double getPrice(DBProductService productService) {
        // Order of precedence: the override price, then the employee-specific price for services
        // that have an employee-service record, then the product's own price.
        Double price = null;
        if(mNewEmployeeServicePrice != null) {
            price = mNewEmployeeServicePrice;
        } else {
            price = productService.price;
            if (productService.isService) {
                DBEmployeeService employeeService = DBEmployeeService.findBy(productService, mEmployee);
                if(employeeService != null) {
                    price = employeeService.getPrice();
                }
            }
        }
        return price;
    }

    public void setNavigationFragment(NavigationFragment fragment) {
        mNavigationFragment = fragment;
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.form_item_service_picker;
    }

    @Override
    public void onClick(View v) {
        boolean showInventoryPopUp = false;
        // With no employee the count is skipped and showServiceList runs, which then returns at
        // once, so the click does nothing.
        if (mEmployee != null) {
            showInventoryPopUp = DBProductService.getEmployeeServicesCount(mEmployee.id) > MAX_COUNT_SERVICES_FOR_SELECT_WITHOUT_CATEGORIES;
        }
        if (showInventoryPopUp) {
            showInventoryPopUp();
        } else {
            showServiceList();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // With no value the long click is not consumed; otherwise the listener must be set, since
        // it is called without a check.
        if (getValue() == null) {
            return false;
        }

        DBProductService productService = getValue();
        double productPrice = 0;
        if(productService != null) {
            productPrice = getPrice(productService);
        }

        mShowNumpadListener.showNumpad(productPrice);
        return true;
    }

    protected void showServiceList() {
        // Needs both a navigation fragment to push onto and an employee to filter by.
        if (mNavigationFragment == null || mEmployee == null) {
            return;
        }

        // Back button
        MaterialGlyphButton backButton = new MaterialGlyphButton(mNavigationFragment.getActivity(), null, R.attr.ic_theme_backbutton_style);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNavigationFragment.popFragmentAnimated(false);
            }
        });

        InventoryItemsFragment itemsFragment = new InventoryItemsFragment();
        itemsFragment.getNavigationItem().setLeftButton(backButton);
        itemsFragment.getNavigationItem().setTitle(mEmployee.getFullName());

        // Keeps only services linked to this employee by a non-deleted, enabled employee-service
        // row, and further narrows them to the category if one is set.
        String commonFilter = String.format("id in (select productId from DBEmployeeService where employeeId = %s and isDeleted = 0 and isEnabled = 1) and isService = 1",
                mEmployee.id);
        if(mCategory != null) {
            commonFilter = String.format("%s and categoryId = %s", commonFilter, mCategory.id);
        }

        itemsFragment.setAdditionalSearchFilter(commonFilter);
        // The same filter is used for both search and display, so searching cannot reach services
        // outside the list.
        itemsFragment.setAdditionalDisplayFilter(commonFilter);

        itemsFragment.setListener(this);
        mNavigationFragment.pushFragmentAnimated(itemsFragment, false);
    }

    protected void showInventoryPopUp() {
        InventoryItemsPopup.show(getFragmentManager(), mEmployee, true, new InventoryItemsPopup.EventListener() {
            @Override
            public void onServiceSelected(ItemSelectionInfo productInfo, boolean isSelection) {
                // The popup selection goes straight into the value, and that refreshes the display
                // through the form item's own setValue.
                setValue(productInfo.getProductService());
            }
        });
    }

    public void setEmployee(DBEmployee employee) {
        mEmployee = employee;
    }

    public void setCategory(DBCategory category) {
        mCategory = category;
    }

    @Override
    public void onProductServiceSelected(InventoryItemsFragment fragment, DBProductService productService, boolean selected) {
        // The list is popped before the value is set, so the form is visible again when the
        // display updates.
        mNavigationFragment.popFragmentAnimated(false);
        setValue(productService);
    }


    public interface ShowNumpadListener {
        void showNumpad(Double productPrice);
    }
}
