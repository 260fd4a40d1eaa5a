/*
 * Base form fragment for editing one order item's attributes in the register; subclasses build the
 * form and implement modelToForm, formToModel and the salesperson and discount item getters.
 * setOrderItem stores the item, records its tax category as the origin, and refills the form if
 * the view already exists. Broadcast receivers keep the salesperson options and the waiver row in
 * step with company, employee, customer and waiver changes. The base class also handles
 * auto-saving on a stable scale weight, syncing meal side items with the order, and
 * manager-pincode checks before refunds, salesperson changes or tax category changes. The
 * signature flow for items that need a waiver runs on the customer display.
 */
package com.velmeren.UI.Modules.Register;

import android.app.AlertDialog;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBSignedWaiver;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.DB.Models.DBWaiver;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.MenuItemAttributesContainer;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Forms.FormFragment;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.DiscountFormItem;
import com.velmeren.UI.Shared.Forms.Specific.PriceFormItem;
import com.velmeren.UI.Shared.Forms.Specific.QuantityFormItem;
import com.velmeren.UI.Shared.Forms.Specific.RelatedProductsItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyObjectValidator;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Subclasses own the form items; many helpers here check the quantity, salesperson and waiver
 * items for null, so a form may leave some of them out.
 */
public abstract class BaseAttributesFragment extends FormFragment {
    protected static final double MAX_PRODUCT_QUANTITY_TO_SELL = 9999.0;

    /**
     * Assigned by subclasses; getPriceItem returns it and the scale auto-save reads its value
     * without a null check.
     */
    protected PriceFormItem mPriceFormItem;
    protected QuantityFormItem mQuantityFormItem;

    /**
     * Scrolled back to the top by resetToInitialState when it is set.
     */
    protected ScrollView mFormContainer;

    /**
     * mOriginTaxCategory is captured from the order item in setOrderItem, while
     * mCurrentTaxCategory is set through its setter; taxCategoryIsChanged compares the origin
     * against a candidate.
     */
    protected DBTaxCategory mCurrentTaxCategory;
    protected DBTaxCategory mOriginTaxCategory;

    protected DBOrderItem mOrderItem;
    /**
     * Set from outside; isSalesPersonValueDidChange compares the form's current selection against
     * it.
     */
    private DBEmployee mOriginalSalesPerson;

    protected QuantityFormItem mTareFormItem;

    /**
     * Registered by observeBroadcasts for company data changes, company switches and employee data
     * changes, so the salesperson options and validators are rebuilt when any of these happen.
     */
    protected BroadcastReceiver mEmployeeRelatedDataDidChangeListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadEmployeeRelatedData();
        }
    };

    /**
     * Handed to the quantity item by monitorScaleEvents, which runs between onResume and onPause.
     */
    private QuantityFormItem.WeightUpdatesEventListener mWeightUpdatesListener = new QuantityFormItem.WeightUpdatesEventListener() {
        @Override
        public void onStableWeightReceived(QuantityFormItem formItem, double weight) {
            // Auto-save runs only with the skip-confirmation setting on, only for the quantity
            // item (not another QuantityFormItem such as tare), only with a non-zero price and an
            // attached listener, and only if validation passes; false keeps failed validation
            // silent here.
            if (Settings.getBool(Settings.SKIP_WEIGHT_CONFIRMATION)) {
                if (formItem == getQuantityItem()
                        && getPriceItem().getValue() != 0
                    && getListener() != null && validateItemValues(false)) {
                    getListener().onSaveButtonClicked(null);
                }
            }
        }
    };

    /**
     * Holds the waiver request while it is pending on the customer display; cleared once the
     * waiver is signed or declined.
     */
    protected WaiverInfo mWaiverInfo;
    /**
     * Shown while the customer display collects a signature; waiverSigned, waiverDecline and an
     * empty result each dismiss it.
     */
    protected AlertDialog mWaitingSignatureDialog;
    protected TextViewFormItem mWaiverItem;

    /**
     * Runs when the order's customer changes or waiver data refreshes, because either can change
     * whether this item needs a waiver.
     */
    protected BroadcastReceiver mWaiverDataDidRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DBOrderItem orderItem = getOrderItem();
            if (orderItem == null || mWaiverItem == null) {
                return;
            }

            // Visibility is set first; setupWaiverItem then sets the row's label, colour and click
            // behaviour, or leaves them unchanged when no waiver exists.
            mWaiverItem.setVisibility(orderItem.waiverRequired() ? View.VISIBLE : View.GONE);
            setupWaiverItem(orderItem);
        }
    };

    /**
     * Receives the customer display's signing result through a sticky broadcast.
     */
    protected BroadcastReceiver mCustomerDisplayWaiverInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing the sticky copy stops the same result from being delivered again the next
            // time the receiver registers.
            BroadcastManager.clearStickyBroadcast(WaiverInfo.CUSTOMER_DISPLAY_WAIVER_INFO_DID_ARRIVE);

            WaiverInfo waiverInfo = (WaiverInfo) intent.getSerializableExtra(WaiverInfo.CUSTOMER_DISPLAY_WAIVER_INFO_KEY);

            // An empty result only closes the waiting dialog and leaves the item's waiver state
            // untouched.
            if (waiverInfo == null) {
                if (mWaitingSignatureDialog != null) {
                    mWaitingSignatureDialog.dismiss();
                }

                return;
            }

            if (waiverInfo.isSigned()) {
                waiverSigned(waiverInfo);
            } else {
                waiverDecline(waiverInfo);
            }
        }
    };

    public DBTaxCategory getOriginTaxCategory() {
        return mOriginTaxCategory;
    }
    public DBTaxCategory getCurrentTaxCategory() {
        return mCurrentTaxCategory;
    }
    public void setCurrentTaxCategory(DBTaxCategory currentTaxCategory) {
        mCurrentTaxCategory = currentTaxCategory;
    }

    protected QuantityFormItem getQuantityItem() {
        return mQuantityFormItem;
    }

    protected PriceFormItem getPriceItem() {
        return mPriceFormItem;
    }

    /**
     * Returns null while no order item is set, so callers can ask for the order before
     * setOrderItem.
     */
    public DBOrder getOrder() {
        return getOrderItem() != null ? getOrderItem().getOrder() : null;
    }

    public DBOrderItem getOrderItem() {
        return mOrderItem;
    }

    /**
     * The item must be non-null because its tax category is read at once. If the view does not
     * exist yet, the form is not filled here.
     */
    public void setOrderItem(DBOrderItem orderItem) {
        mOrderItem = orderItem;
        mOriginTaxCategory = orderItem.getAssignedTaxCategory();

        if (getView() != null) {
            modelToForm();
        }
    }

    /**
     * Compares by id, so two separate instances of one category count as unchanged and null versus
     * null is unchanged; origin id 4 against a candidate with id 7, or against null, reports a
     * change.
     */
    public boolean taxCategoryIsChanged(DBTaxCategory newTaxCategory) {
        return !Objects.equals(
                mOriginTaxCategory != null ? mOriginTaxCategory.id : null,
                newTaxCategory     != null ? newTaxCategory.id     : null);
    }

    /**
     * Does nothing while the form has no salesperson item.
     */
    protected void reloadEmployeeRelatedData() {
        OptionFormItem salespersonItem = getSalespersonItem();
        if (salespersonItem == null) {
            return;
        }

        DBCompany currentCompany = DBCompany.currentCompany();
        // Validators are cleared before the required-check is added again, so repeated reloads do
        // not stack validators and the check goes away when the company stops requiring a
        // salesperson.
        salespersonItem.resetValidators();

        if (currentCompany != null && currentCompany.isSalesPersonRequired) {
            salespersonItem.addValidator(new NonEmptyObjectValidator());
        }

        // Options come from the role chosen for the current item, so a change of item type changes
        // the list of employees.
        salespersonItem.setOptionsModels(getEmployees(getOrderItem(), getEmployeeRole()));
    }

    /**
     * No item gives RegisterEmployee. A service with bookings or addons gives ServiceProvider, any
     * other service gives ServiceSalesPerson, and a product gives ProductSalesPerson.
     */
    protected DBEmployee.EmployeeRole getEmployeeRole() {
        DBOrderItem orderItem = getOrderItem();
        DBEmployee.EmployeeRole role = DBEmployee.EmployeeRole.RegisterEmployee;

        if (orderItem == null) {
            return role;
        }

        // Addons count as bookings for choosing the role.
        boolean hasBookings = !orderItem.getBookings().isEmpty() || !orderItem.getAddons().isEmpty();

        if (orderItem.isService) {
            role = (hasBookings) ? DBEmployee.EmployeeRole.ServiceProvider : DBEmployee.EmployeeRole.ServiceSalesPerson;
        } else {
            role = DBEmployee.EmployeeRole.ProductSalesPerson;
        }

        return role;
    }

    /**
     * Loads employees whose role bitmask matches. If the item's current salesperson lacks that
     * role, it is put first in the list so the existing assignment can still be shown and kept.
     */
    protected List<DBEmployee> getEmployees(final DBOrderItem orderItem, final DBEmployee.EmployeeRole employeeRole) {
        List<DBEmployee> employees = DBEmployee.getEmployeesByRole(employeeRole.getBitMask());
        if (orderItem == null) {
            return employees;
        }

        final DBEmployee salesPerson = orderItem.getSalesPerson();
        if (salesPerson != null && !salesPerson.hasRole(employeeRole.getBitMask())) {
            employees.add(0, salesPerson);
        }

        return employees;
    }


    /**
     * One flag registers or unregisters every receiver below, so calls with true and false must be
     * paired.
     */
    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        BroadcastManager.observeBroadcasts(observe,
                mEmployeeRelatedDataDidChangeListener,
                SyncableEntity.getDataDidChangeEventName(DBCompany.class),
                UserSession.COMPANY_DID_SWITCH_EVENT,
                SyncableEntity.getDataDidChangeEventName(DBEmployee.class));

        // Sticky, so a signing result that arrived while the fragment was not observing is still
        // delivered when it registers.
        BroadcastManager.observeStickyBroadcast(observe, WaiverInfo.CUSTOMER_DISPLAY_WAIVER_INFO_DID_ARRIVE, mCustomerDisplayWaiverInfoReceiver);

        BroadcastManager.observeBroadcasts(observe, mWaiverDataDidRefreshReceiver,
                DBOrder.ORDER_CUSTOMER_CHANGED,
                DBWaiver.WAIVER_DATA_DID_REFRESH);
    }

    //region Salesperson
    public DBEmployee getOriginalSalesPerson() {
        return mOriginalSalesPerson;
    }

    public void setOriginalSalesPerson(DBEmployee originalSalesPerson) {
        mOriginalSalesPerson = originalSalesPerson;
    }

    /**
     * False without a view, since the form items do not exist then. The selection is compared by
     * reference with the original salesperson.
     */
    public boolean isSalesPersonValueDidChange() {
        if (getView() == null) {
            return false;
        }

        Object employee = getSalespersonItem().getValue();
        return employee != getOriginalSalesPerson();
    }

    /**
     * Without a view the item is left unchanged rather than getting a null salesperson.
     */
    public void applySalespersonToItem(DBOrderItem orderItem) {
        if (getView() == null) {
            return;
        }
        orderItem.setSalesPerson(getSalesPerson());
    }

    /**
     * Null when the form has no salesperson item or nothing is selected.
     */
    public DBEmployee getSalesPerson() {
        OptionFormItem salespersonFormItem = getSalespersonItem();
        return (salespersonFormItem == null ? null : (DBEmployee)salespersonFormItem.getValue());
    }

    /**
     * Scale listening is tied to the visible lifecycle, so weights are never delivered to a paused
     * form.
     */
    @Override
    public void onResume() {
        super.onResume();
        monitorScaleEvents(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        monitorScaleEvents(false);
    }

    /**
     * Prepares the form for reuse: refreshes quantity settings, stops scale listening, and
     * rebuilds the salesperson options.
     */
    public void resetToInitialState() {
        if (getQuantityItem() != null ) {
            getQuantityItem().invalidateSettings();
        }

        monitorScaleEvents(false);

        reloadEmployeeRelatedData();

        if (mFormContainer != null) {
            // Posted so the scroll runs after pending layout passes; scrolling at once could be
            // undone when the reset content is laid out.
            mFormContainer.post(new Runnable() {
                @Override
                public void run() {
                    mFormContainer.scrollTo(0, 0);
                }
            });
        }
    }

    private void monitorScaleEvents(boolean monitorEvents) {
        if (getQuantityItem() != null) {
            getQuantityItem().monitorScaleEvents(monitorEvents, mWeightUpdatesListener);
        }
    }

    /**
     * The quantity item is checked first and returns early, so other items are only checked once
     * the quantity passes.
     */
    @Override
    public boolean validateItemValues(boolean showErrors) {
        if (getQuantityItem() != null  && !getQuantityItem().validateValue()) {
            if (showErrors) {
                getQuantityItem().showFailedValidationState();
            }
            return false;
        }

        return super.validateItemValues(showErrors);
    }

    /**
     * Keeps return items negative: entering 3 on a return becomes -3. Once the value is negative
     * the condition fails, so a repeated notification does not change it again.
     */
    @Override
    public void onFormItemValueChanged(FormItem formItem, Object newValue) {
        if (formItem == getQuantityItem()) {
            QuantityFormItem quantityFormItem = getQuantityItem();
            Double quantity = quantityFormItem.getValue();
            if (getOrderItem() != null && getOrderItem().isReturn() && quantity > 0) {
                quantityFormItem.setValue(-Math.abs(quantity));
            }
        }
    }
    //endregion


    //region Meal Products
    protected void mealProductsToForm(TextView titleLabel, final RelatedProductsItem relatedItems) {
        DBOrder order = getOrder();
        DBOrderItem orderItem = getOrderItem();
        DBProductService mealProduct = orderItem.getProductService();

        if (mealProduct == null) {
            return;
        }

        relatedItems.setProductService(mealProduct);

        // Groups the order's side items for this meal group by product id, so each product's count
        // is the size of its list.
        List<DBOrderItem> mealItems = order.getMealSidesItems(orderItem.mealGroupNumber);
        List<DBMenuProduct.RelatedProductItem> allowedItems = relatedItems.getRelatedProducts();
        Map<Integer, List<DBOrderItem>> relatedItemsMap = ListHelper.groupBy(mealItems, new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
            @Override
            public Integer getItem(DBOrderItem obj) {
                return obj.productId;
            }
        });

        List<DBMenuProduct.RelatedProductItem> selectedItems = new ArrayList<>();
        for (final Map.Entry<Integer, List<DBOrderItem>> entrySet : relatedItemsMap.entrySet()) {
            Integer productId = entrySet.getKey();
            List<DBOrderItem> items = entrySet.getValue();

            // Only products the meal still offers are shown; side items whose product is no longer
            // allowed are left out of the selection.
            DBMenuProduct.RelatedProductItem relatedItem = ListHelper.firstOrDefault(allowedItems, new ListHelper.ItemDelegate<DBMenuProduct.RelatedProductItem, Boolean>() {
                @Override
                public Boolean getItem(DBMenuProduct.RelatedProductItem obj) {
                    return obj.productId.equals(productId);
                }
            });
            if (relatedItem != null) {
                // The selection's quantity is the number of existing order items: two side items
                // of product 12 give quantity 2.
                relatedItem.quantity = items.size();
                selectedItems.add(relatedItem);
            }
        }
        relatedItems.setValue(selectedItems);

        // A missing limit becomes 0, and 0 leaves that part out of the title.
        int maximumIncluded = (mealProduct.maximumSelection == null ? 0 : mealProduct.maximumSelection);
        int maximumAllowed = (mealProduct.maximumItemAllowed == null ? 0 : mealProduct.maximumItemAllowed);
        String titleStr = LocalizationManager.getString(R.string.meal_items);
        List<String> params = new ArrayList<>();
        if (maximumAllowed > 0) {
            params.add(LocalizationManager.getString(R.string.meal_items_allowed) + maximumAllowed);
        }
        if (maximumIncluded > 0) {
            params.add(LocalizationManager.getString(R.string.meal_items_included) + maximumIncluded);
        }
        if (params.size() > 0) {
            // With 3 allowed and 2 included the title reads: meal items text, then " (", the
            // allowed text with 3, ", ", the included text with 2, and ")".
            titleStr = titleStr + " (" + ListHelper.join(params, ", ") + ")";
        }
        titleLabel.setText(titleStr);
        // The title is hidden when the meal offers no related products, even though its text was
        // set.
        titleLabel.setVisibility((allowedItems.size() > 0) ? View.VISIBLE : View.GONE);
    }

    /**
     * Brings the order's side items for this meal group in line with the form selection: removes
     * unselected or extra items, reuses existing ones, creates missing ones, and reprices them
     * all. Needs a non-null order and order item.
     */
    protected List<DBOrderItem> formToMealProducts(final RelatedProductsItem relatedItems) throws Exception {
        List<DBOrderItem> createdOrderItems = new ArrayList<>();

        DBOrder order = getOrder();
        DBOrderItem orderItem = getOrderItem();
        DBProductService mealProduct = orderItem.getProductService();

        if (mealProduct == null) {
            return createdOrderItems;
        }

        List<DBMenuProduct.RelatedProductItem> relatedItemsItems = relatedItems.getValue();
        List<DBOrderItem> mealItems = order.getMealSidesItems(orderItem.mealGroupNumber);
        Map<Integer, List<DBOrderItem>> relatedItemsMap = ListHelper.groupBy(mealItems, new ListHelper.ItemDelegate<DBOrderItem, Integer>() {
            @Override
            public Integer getItem(DBOrderItem obj) {
                return obj.productId;
            }
        });
        List<DBOrderItem> mealItemsToRemove = new ArrayList<>();
        List<Object> selectedProductsId = ListHelper.select(relatedItemsItems, new ListHelper.ItemDelegate<DBMenuProduct.RelatedProductItem, Object>() {
            @Override
            public Object getItem(DBMenuProduct.RelatedProductItem obj) {
                return obj.productId;
            }
        });
        // The map is built from the side items before any removal, so removal below does not
        // change the entries being walked.
        for (final Map.Entry<Integer, List<DBOrderItem>> entrySet : relatedItemsMap.entrySet()) {
            Integer productId = entrySet.getKey();
            List<DBOrderItem> items = entrySet.getValue();

            // A product that is no longer selected loses all of its side items.
            if (!selectedProductsId.contains(productId)) {
                mealItemsToRemove.addAll(items);
                continue;
            }

            // Found in all cases, since the product id is in the selected ids checked above.
            DBMenuProduct.RelatedProductItem relatedItem = ListHelper.firstOrDefault(relatedItemsItems, new ListHelper.ItemDelegate<DBMenuProduct.RelatedProductItem, Boolean>() {
                @Override
                public Boolean getItem(DBMenuProduct.RelatedProductItem obj) {
                    return obj.productId.equals(productId);
                }
            });

            // Extra items are cut from the end: 3 existing items with quantity 1 drop the items at
            // indexes 1 and 2 and keep index 0.
            if (items.size() > relatedItem.quantity) {
                for (int idx = relatedItem.quantity; idx < items.size(); idx++) {
                    mealItemsToRemove.add(items.get(idx));
                }
            }
        }

        // Removal runs after the scan rather than inside the loop over the grouped lists.
        for (DBOrderItem relatedItem : mealItemsToRemove) {
            order.removeItem(relatedItem, false);
        }

        // The first maximumIncluded side items are free, the rest are charged
        int maximumIncluded = (mealProduct.maximumSelection == null ? 0 : orderItem.getProductService().maximumSelection);
        // The counter runs across all selected products in list order: with 2 included and A×2
        // then B×1, both A items are free and B is charged.
        int itemNumber = 0;
        for (DBMenuProduct.RelatedProductItem relatedItem : relatedItemsItems) {
            List<DBOrderItem> relatedOrderItems = new ArrayList<>();
            // Gives the new items their product and the price charged past the included count.
            DBProductService productService = DBProductService.createFromRelatedProductItem(relatedItem);
            if (relatedItemsMap.containsKey(relatedItem.productId)) {
                relatedOrderItems = relatedItemsMap.get(relatedItem.productId);
            }
            for (int idx = 0; idx < relatedItem.quantity; idx++) {
                DBOrderItem mealItem;
                // Existing items are reused by index, and only the shortfall is added, so existing
                // side items keep their state.
                if (idx >= relatedOrderItems.size()) {
                    mealItem = order.addProductService(productService, false, false);
                    mealItem.isMeal = false;
                    mealItem.mealGroupNumber = orderItem.mealGroupNumber;
                    // A new side item needs further action when its product has any required
                    // modifier set item.
                    mealItem.actionsRequired = (ListHelper.filter(DBMenuModifierSet.getModifierSetItems(productService), new ListHelper.ItemDelegate<DBMenuModifierSet.ModifierSetItem, Boolean>() {
                        @Override
                        public Boolean getItem(DBMenuModifierSet.ModifierSetItem obj) {
                            return obj.isRequired();
                        }
                    }).size() > 0);
                    createdOrderItems.add(mealItem);
                } else {
                    mealItem = relatedOrderItems.get(idx);
                }
                // Each side item, new or reused, gets the customer grouping of the meal item, so
                // it follows a customer reassignment.
                mealItem.customerGroupNumber = orderItem.customerGroupNumber;
                mealItem.customerId = orderItem.customerId;
                mealItem.customerMobileId = orderItem.customerMobileId;
                // With 1 included, the first side item costs 0.0 and each later one costs its
                // product price.
                mealItem.price = (++itemNumber > maximumIncluded ? productService.price : 0.0);
                mealItem.onItemChanged();
            }
        }

        // Only newly created items are returned; reused and removed items are not in the list.
        return  createdOrderItems;
    }
    //endregion


    //region Discount

    public boolean isDiscountValueDidChange() {
        DiscountFormItem formItem = getDiscountItem();
        return (formItem != null ? formItem.isDiscountsChanged() : false);
    }

    /**
     * Unchanged discounts are not written back, so the item keeps its existing discounts.
     */
    public void applyDiscountToItem(DBOrderItem orderItem) {
        if (isDiscountValueDidChange()) {
            List discounts = (List) getDiscountItem().getValue();
            orderItem.setItemLevelDiscountsToApply(discounts);
        }
    }
    //endregion

    //region Permissions and form validation
    public void checkEmployeePermissionsForRefund(final DBOrderItem orderItem, final DBEmployee currentEmployee, final Callback<DBEmployee> callback) {
        if (orderItem.quantity > 0) {
            callback.onSuccess(currentEmployee);
            return;
        }

        boolean isReturnItem = (orderItem.getReturnItem() == null);
        if (isReturnItem) {
            // The callback gets the employee who passed the pincode check, who may differ from the
            // current employee.
            PincodeDialog.runActionWithPermission(
                    currentEmployee,
                    DBAccessPermissionRules.ALLOW_TO_REFUND_WITHOUT_RECEIPT,
                    R.string.enter_managers_pincode_to_make_refund,
                    R.string.user_has_no_permissions_for_refund,
                    new Callback<DBEmployee>() {
                        @Override
                        public void onSuccess(DBEmployee employee) {
                            callback.onSuccess(employee);
                        }
                    },
                    getFragmentManager()
            );
        } else {
            callback.onSuccess(currentEmployee);
        }
    }

    /**
     * Reports an error without a view. An unchanged salesperson passes. A change needs a pincode
     * with the change-salesperson permission.
     */
    public void checkEmployeePermissionsForSalesPersonChange(DBEmployee currentEmployee, final Callback<DBEmployee> callback) {
        if (getView() == null) {
            callback.onError(new Exception("Salesperson form item has not been initialised"));
            return;
        }

        if (!isSalesPersonValueDidChange()) {
            callback.onSuccess(currentEmployee);
        } else {
            FragmentManager fm = getFragmentManager();
            if (fm != null) {
                PincodeDialog.runActionWithPermission(
                        currentEmployee,
                        DBAccessPermissionRules.ALLOW_CHANGING_SALESPERSON_FOR_ITEMS_DURING_SALE,
                        R.string.enter_managers_pincode_to_change_salesperson,
                        R.string.user_has_no_permissions_for_salesperson_change,
                        new Callback<DBEmployee>() {
                            @Override
                            public void onSuccess(DBEmployee employee) {
                                callback.onSuccess(employee);
                            }
                        },
                        fm);
            }
        }
    }

    /**
     * Narrows the listener type so the scale auto-save can call onSaveButtonClicked.
     */
    @Override
    public MenuItemAttributesContainer.ItemControlsListener getListener() {
        return (MenuItemAttributesContainer.ItemControlsListener) super.getListener();
    }

    /**
     * Subclass contract: formToModel writes the form to an order item, modelToForm fills the form
     * from mOrderItem, and the two getters return the form's salesperson and discount items or
     * null.
     */
    public abstract DBOrderItem formToModel() throws Exception;
    protected abstract void modelToForm();
    protected abstract OptionFormItem getSalespersonItem();
    protected abstract DiscountFormItem getDiscountItem();

    /**
     * Compares the current category set through setCurrentTaxCategory with the origin from
     * setOrderItem; a change needs a pincode with the tax-removal permission.
     */
    public void checkEmployeePermissionsForTaxCategoryChange(DBEmployee currentEmployee, final Callback<DBEmployee> callback) {
        if (!taxCategoryIsChanged(getCurrentTaxCategory())) {
            callback.onSuccess(currentEmployee);
        } else {
            PincodeDialog.runActionWithPermission(
                    currentEmployee,
                    DBAccessPermissionRules.REMOVE_TAX_IN_REGISTER,
                    R.string.enter_managers_pincode_to_change_tax_category,
                    R.string.user_has_no_permissions_to_change_tax_category,
                    new Callback<DBEmployee>() {
                        @Override
                        public void onSuccess(DBEmployee employee) {
                            callback.onSuccess(employee);
                        }
                    },
                    getFragmentManager());
        }
    }
    //endregion

    protected void setupWaiverItem(final DBOrderItem orderItem) {
        // No waiver leaves the row unchanged. A completed waiver shows the completed state.
        // Otherwise the row shows a request label that starts the signing flow when tapped; this
        // path needs mWaiverItem set.
        if (!orderItem.waiverExists()) {
            return;
        }

        if (orderItem.waiverCompleted()) {
            waiverCompleted();
            return;
        }

        mWaiverItem.setValue(LocalizationManager.getString(R.string.request_waiver));
        mWaiverItem.getValueTextView().setTextColor(getResources().getColor(R.color.request_waiver));
        mWaiverItem.getValueTextView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rechecked when tapped, since the requirement or completion can change after the
                // row was set up.
                if (!orderItem.waiverRequired()) {
                    return;
                }

                if (orderItem.waiverCompleted()) {
                    waiverCompleted();
                    return;
                }

                DBOrder order = orderItem.getOrder();
                if (order == null) {
                    return;
                }

                // A signed waiver needs a valid customer on the order, so signing is blocked until
                // one is chosen.
                if (!DBCustomer.isValidCustomer(order.getCustomer())) {
                    ICAlertDialog.warning(R.string.select_customer_for_item_requires_waiver);
                    return;
                }

                mWaiverInfo = new WaiverInfo(orderItem);

                // With a customer display the request goes there and the fragment waits for the
                // sticky result; without one it falls back to showWaiverPopup.
                if (DBCustomerDisplay.isAvailable()) {
                    CustomerDisplayServer.getInstance().setWaiverInfo(mWaiverInfo);
                    CustomerDisplayServer.getInstance().pushState(CustomerDisplayServer.State.WAIVER);

                    showWaitingSignatureDialog();
                } else {
                    showWaiverPopup();
                }
            }
        });
    }

    /**
     * Left empty in this class; it is the path taken when no customer display is available, and
     * subclasses may override it.
     */
    protected void showWaiverPopup() {
    }

    /**
     * Clearing the click listener stops a completed waiver from being requested again.
     */
    protected void waiverCompleted() {
        if (mWaiverItem == null) {
            return;
        }

        mWaiverItem.setValue(LocalizationManager.getString(R.string.waiver_completed));
        mWaiverItem.getValueTextView().setTextColor(getResources().getColor(R.color.waiver_completed));
        mWaiverItem.getValueTextView().setOnClickListener(null);
    }

    /**
     * The dialog cannot be closed by touching outside or pressing back; the cancel button is the
     * way out besides a result arriving.
     */
    private void showWaitingSignatureDialog()
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setTitle(R.string.please_wait);
        alert.setMessage(R.string.waiting_waiver_signature);
        alert.setPositiveButton(R.string.app_general_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The display state is popped only if it is still on the waiver screen, so
                // cancelling after the display has moved on does not pop an unrelated state.
                if (CustomerDisplayServer.getInstance().getState() == CustomerDisplayServer.State.WAIVER) {
                    CustomerDisplayServer.getInstance().popState();
                }
            }
        });

        mWaitingSignatureDialog = alert.create();
        mWaitingSignatureDialog.setCanceledOnTouchOutside(false);
        mWaitingSignatureDialog.setCancelable(false);
        mWaitingSignatureDialog.show();
    }

    /**
     * Closes the waiting dialog, then records the signature unless the item is already completed.
     */
    protected void waiverSigned(WaiverInfo waiverInfo) {
        if (mWaitingSignatureDialog != null) {
            mWaitingSignatureDialog.dismiss();
        }

        DBOrderItem item = getOrderItem();
        if (item == null) {
            return;
        }

        // An already completed waiver only refreshes the row, so no second signed-waiver record is
        // created.
        if (item.waiverCompleted()) {
            setupWaiverItem(item);
            return;
        }

        // Clears an earlier decline, stores the signed waiver, and reloads the item's waivers so
        // waiverCompleted reflects the new record before the row is rebuilt.
        item.getCustomAttributes().waiverDeclined = false;
        DBSignedWaiver.createForOrderItem(waiverInfo);

        item.reloadSignedWaivers();
        mWaiverInfo = null;
        // Tells the container that this item's waiver state changed.
        BroadcastManager.sendBroadcast(new Intent(BaseAttributesContainerFragment.PRODUCT_ATTRIBUTES_WAIVER_DID_CHANGE));

        setupWaiverItem(item);
    }

    /**
     * Marks the item as declined and clears the pending request; the waiver row keeps its request
     * state so signing can be tried again.
     */
    protected void waiverDecline(WaiverInfo waiverInfo) {
        if (mWaitingSignatureDialog != null) {
            mWaitingSignatureDialog.dismiss();
        }

        DBOrderItem item = getOrderItem();
        if (item == null) {
            return;
        }

        item.getCustomAttributes().waiverDeclined = true;
        mWaiverInfo = null;
        BroadcastManager.sendBroadcast(new Intent(BaseAttributesContainerFragment.PRODUCT_ATTRIBUTES_WAIVER_DID_CHANGE));
    }
}
