/*
 * Shows a form for editing one restaurant order item and writes the edits back to it. onCreateView
 * binds the views and wires each button to the listener from getListener(), and onViewCreated then
 * calls modelToForm to copy the order item into the form. formToModel copies the form back into
 * the same item; for items already sent to the kitchen it may instead hand the change to the
 * listener as a void-and-replace. onFormItemValueChanged and updateItemsVisibility keep the
 * switches consistent with the current quantity and salesperson. The form also uses inherited
 * state: mFormContainer, mQuantityFormItem, mPriceFormItem, mWaiverItem and mItemsToAdd.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Attributes;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.DiscountFormItem;
import com.velmeren.UI.Shared.Forms.Specific.PriceFormItem;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.ExpandableMenuProductModifiersFormItem;
import com.velmeren.UI.Shared.Forms.Specific.QuantityFormItem;
import com.velmeren.UI.Shared.Forms.Specific.RelatedProductsItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonZeroValidator;
import com.velmeren.UI.Shared.Forms.Validation.NumberValidator;
import com.velmeren.UI.Shared.Forms.Validation.StringLengthValidator;
import com.velmeren.UI.Shared.Waivers.WaiverPopupFragment;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements WaiverPopupFragment.EventListener so the waiver popup opened by showWaiverPopup
 * reports a signature or a decline back here, and those results go on to the base class.
 */
public class AttributesFragment extends RestaurantAttributesFragment implements WaiverPopupFragment.EventListener {
    private TextView mRelatedProductsDescriptionItem;
    private RelatedProductsItem mRelatedProductsItem;
    /**
     * Its value is read in formToModel as a map from modifier set to the chosen modifiers, and
     * validateItemValues uses it to find the first invalid modifier row.
     */
    private ExpandableMenuProductModifiersFormItem mModifiersItem;
    /**
     * Lists the order's customer rows plus a new-guest entry; it is only used when the business
     * type is FullServiceRestaurant.
     */
    private OptionFormItem mCustomerItem;
    private DiscountFormItem mDiscountFormItem;
    private Button mDiscountButton;
    private Button mDuplicateButton;
    private Button mViewRecipeButton;
    private Button mDeleteButton;
    private Button mVoidButton;
    private TextInputFormItem mNotesItem;
    private OptionFormItem mSalespersonItem;
    private SwitchFormItem mSendItemToKitchen;
    private SwitchFormItem mApplyAutoDiscounts;
    /**
     * Set on in modelToForm and onFormItemValueChanged exactly when the chosen salesperson equals
     * the order-level salesperson.
     */
    private SwitchFormItem mSalespersonApplyToAllItem;
    private SwitchFormItem mTaxable;

    /**
     * Reads the switch bound in onCreateView, so it can only be called after the view has been
     * created.
     */
    public boolean shouldApplySalespersonToAllItems() {
        return mSalespersonApplyToAllItem.getValue();
    }

    /**
     * Gives the base class the discount view to work with, since the base class does not bind
     * views itself.
     */
    @Override
    protected DiscountFormItem getDiscountItem() {
        return mDiscountFormItem;
    }

    @Override
    protected OptionFormItem getSalespersonItem() {
        return mSalespersonItem;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_product_attributes_restaurant, container, false);

        mFormContainer = (ScrollView)rootView.findViewById(R.id.form_container);
        mRelatedProductsDescriptionItem = (TextView) rootView.findViewById(R.id.related_products_description_item);
        mRelatedProductsItem = (RelatedProductsItem)rootView.findViewById(R.id.related_products_item);
        mModifiersItem = (ExpandableMenuProductModifiersFormItem) rootView.findViewById(R.id.product_modifiers_item);
        mCustomerItem = (OptionFormItem) rootView.findViewById(R.id.customer_item);

        mQuantityFormItem = (QuantityFormItem) rootView.findViewById(R.id.product_quantity);
        mPriceFormItem = (PriceFormItem) rootView.findViewById(R.id.product_price);

        mDiscountFormItem = (DiscountFormItem)rootView.findViewById(R.id.discount_item);
        // The discount item gets the fragment manager here, before the discount button can open
        // its popup.
        mDiscountFormItem.setFragmentManager(getFragmentManager());

        mDiscountButton = (Button) rootView.findViewById(R.id.discount_button);
        mDuplicateButton = (Button) rootView.findViewById(R.id.duplicate_button);
        mViewRecipeButton = (Button) rootView.findViewById(R.id.view_recipe_button);
        mDeleteButton = (Button) rootView.findViewById(R.id.delete_button);
        mVoidButton = (Button)rootView.findViewById(R.id.void_button);

        mSalespersonItem = (OptionFormItem)rootView.findViewById(R.id.salesperson_item);
        mSalespersonApplyToAllItem = (SwitchFormItem)rootView.findViewById(R.id.salesperson_switch_item);
        mSendItemToKitchen = (SwitchFormItem)rootView.findViewById(R.id.send_to_kitchen_item);
        mApplyAutoDiscounts = (SwitchFormItem)rootView.findViewById(R.id.apply_auto_discounts_item);
        mTaxable = (SwitchFormItem)rootView.findViewById(R.id.taxable_item);
        mNotesItem = (TextInputFormItem)rootView.findViewById(R.id.notes_form_item);
        mWaiverItem = (TextViewFormItem) rootView.findViewById(R.id.waiver_form_item);

        mSalespersonApplyToAllItem.setTooltipText(LocalizationManager.getString(R.string.salesperson_apply_to_all_tooltip));

        mDiscountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // The popup gets the current order and order item, so the discount can be scoped
                // to this item within the order.
                mDiscountFormItem.showDiscountPopup(getOrder(), getOrderItem());
            }
        });

        mDuplicateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Every action button checks for a listener first; with no listener attached, a
                // click does nothing. Each passes null as the first argument.
                if (getListener() != null) {
                    getListener().onDuplicateButtonClicked(null);
                }
            }
        });

        mViewRecipeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Only fires when the item has a product service, and it forwards that product's
                // short description as the recipe text.
                if (getOrderItem().getProductService() != null && getListener() != null) {
                    getListener().onViewRecipeButtonClicked(null, getOrderItem().getProductService().productShortDescription);
                }
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                if (getListener() != null) {
                    getListener().onDeleteButtonClicked(null);
                }
            }
        });

        mVoidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                if (getListener() != null) {
                    getListener().onVoidButtonClicked(null);
                }
            }
        });

        mPriceFormItem.setFragmentManager(getFragmentManager());
        mQuantityFormItem.setFragmentManager(getFragmentManager());

        // Notes are limited to 0 to 200 characters.
        mNotesItem.addValidator(new StringLengthValidator(false, 0, 200));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Runs here and not in onCreateView because modelToForm returns early while getView() is
        // still null.
        modelToForm();
    }

    @Override
    public boolean validateItemValues(boolean scrollIntoView) {
        boolean isValid = super.validateItemValues(scrollIntoView);

        // Only scrolls when validation failed, the first invalid field sits inside the modifiers
        // list, and the caller asked for scrolling.
        if (!isValid && mModifiersItem.getFirstInvalidItem() != null && scrollIntoView) {
            final Integer positionOffset = mModifiersItem.getFirstInvalidItemPositionOffset();
            // Target is the modifiers item's top plus the invalid row's offset inside it. For
            // example, top 400 and offset 120 scroll to 520. A null offset scrolls to the top of
            // the modifiers item, 400.
            final int scrollDistance = mModifiersItem.getTop() + (positionOffset != null ? positionOffset : 0);

            // Posted to the container so the scroll runs after any pending layout pass and not
            // during validation.
            mFormContainer.post(new Runnable() {
                @Override
                public void run() {
                    mFormContainer.scrollTo(0, scrollDistance);
                }
            });
        }

        return isValid;
    }

    /**
     * Recomputes which switches show from the current quantity and salesperson. It does nothing
     * when the item has no product service.
     */
    private void updateItemsVisibility() {
        DBOrder order = getOrder();
        DBOrderItem orderItem = getOrderItem();

        if (orderItem.getProductService() != null) {
            // A negative quantity marks a return. Returns hide the auto-discount and taxable
            // switches.
            boolean isReturnItem = mQuantityFormItem.getValue() < 0;
            boolean canEditTaxCategory = orderItem.getOriginalTaxCategory(order.orderTypeId) != null;

            mApplyAutoDiscounts.setHidden(isReturnItem);
            mTaxable.setHidden(isReturnItem);
            mTaxable.setInEditableState(canEditTaxCategory);
            // Apply-to-all is hidden when there is no salesperson picker, when the picker is
            // hidden, or when no salesperson is chosen.
            mSalespersonApplyToAllItem.setHidden(mSalespersonItem == null || mSalespersonItem.isHidden() || getSalesPerson() == null);
            mWaiverItem.setVisibility(!orderItem.waiverExists() ? View.GONE : View.VISIBLE);
            setupWaiverItem(orderItem);
        }
    }

    @Override
    protected void modelToForm() {
        DBCompany company = DBCompany.currentCompany();
        DBOrder order = getOrder();
        DBOrderItem orderItem = getOrderItem();
        DBProductService productService = orderItem != null
                ? orderItem.getProductService() : null;

        // Leaves the form as it is until the view exists and the company, order, item and product
        // service are all present.
        if (getView() == null || company == null || order == null || orderItem == null || productService == null) {
            return;
        }

        // Cleared so that meal products collected by an earlier formToModel pass are not added
        // again.
        mItemsToAdd.clear();

        mQuantityFormItem.invalidateSettings();
        mPriceFormItem.invalidateSettings();

        final int customerPickerTitleId = productService.isService
                ? R.string.service_provider
                : R.string.salesperson;
        boolean isSentToKitchen = orderItem.isSentToKitchen();
        boolean canEditTaxCategory = orderItem.getOriginalTaxCategory(order.orderTypeId) != null;
        // A child meal item belongs to a meal group without being the meal itself. Such items hide
        // the customer, quantity, price, duplicate and delete controls further down.
        boolean isChildMealItem = !orderItem.isMeal && orderItem.mealGroupNumber != null;

        getNavigationItem().setTitle(orderItem.name);

        // Keeps only the order's rows with itemType 1, which fill the customer picker.
        List<DBOrderItem.RestaurantOrderItem> customersList = ListHelper.filter(order.getRestaurantOrderItems(), new ListHelper.ItemDelegate<DBOrderItem.RestaurantOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem.RestaurantOrderItem item) {
                return item.itemType == 1;
            }
        });

        // The largest customer group number, or 0 when there are no customers. The new-guest entry
        // takes the next number: groups 1, 2 and 3 give the guest 4, and no customers give it 1.
        int newGroupNumber = ListHelper.maxInt(customersList, 0, new ListHelper.ItemDelegate<DBOrderItem.RestaurantOrderItem, Integer>() {
            @Override
            public Integer getItem(DBOrderItem.RestaurantOrderItem item) {
                return item.groupNumber;
            }
        });

        DBCustomer guestCustomer = DBCustomer.getGuestCustomer();

        if (guestCustomer != null) {
            DBOrderItem.RestaurantOrderItem guestItem = new DBOrderItem.RestaurantOrderItem(newGroupNumber + 1, guestCustomer);
            guestItem.setName(LocalizationManager.getString(R.string.customer_new_guest));
            customersList.add(guestItem);
        }

        // Preselects the customer row whose group number matches this item's customerGroupNumber.
        DBOrderItem.RestaurantOrderItem targetCustomerItem = ListHelper.firstOrDefault(customersList, new ListHelper.ItemDelegate<DBOrderItem.RestaurantOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem.RestaurantOrderItem item) {
                return item.groupNumber == orderItem.customerGroupNumber;
            }
        });

        if (productService.isMeal) {
            super.mealProductsToForm(mRelatedProductsDescriptionItem, mRelatedProductsItem);
        } else {
            mRelatedProductsDescriptionItem.setVisibility(View.GONE);
            mRelatedProductsItem.setVisibility(View.GONE);
        }

        // The discount title switches to the rain-check wording only when rain checks are enabled
        // and a rain-check payment method id is set.
        boolean isRainCheckPayment = company.isRaincheckEnabled && company.raincheckCustomPaymentMethodId != null;
        if (isRainCheckPayment) {
            mDiscountFormItem.setTitle(LocalizationManager.getString(R.string.discount_custom_discount_rain_check));
        } else {
            mDiscountFormItem.setTitle(LocalizationManager.getString(R.string.discount));
        }

        mCustomerItem.setOptionsModels(customersList);
        mCustomerItem.setValue(targetCustomerItem);

        mPriceFormItem.setValue(orderItem.price);
        // Permission checks on the price apply only to products whose price cannot be free.
        mPriceFormItem.setShouldValidateAccessPermissions(!productService.priceCanBeFree);

        mQuantityFormItem.setValue(orderItem.quantity, orderItem.getTareWeight(), orderItem.getUnits());
        if (orderItem.predefinedSubtotal != null) {
            // With a predefined subtotal, the quantity and price items each get a weak reference
            // to the other together with that subtotal, so the two are linked without holding each
            // other strongly.
            mQuantityFormItem.setPriceFormItem(new WeakReference<PriceFormItem>(mPriceFormItem), orderItem.predefinedSubtotal);
            mPriceFormItem.setQuantityFormItem(new WeakReference<QuantityFormItem>(mQuantityFormItem), orderItem.predefinedSubtotal);
        }

        mModifiersItem.setProductService(productService);
        mModifiersItem.setModifiersValue(orderItem.getMenuModifiersItems());

        mDiscountFormItem.setValue(orderItem.getAppliedDiscounts());

        mCustomerItem.setHidden(company.getBusinessType() != DBCompany.BusinessType.FullServiceRestaurant || isChildMealItem);
        mQuantityFormItem.setVisibility(isChildMealItem ? View.GONE : View.VISIBLE);
        mPriceFormItem.setVisibility(isChildMealItem ? View.GONE : View.VISIBLE);
        // Duplicate is also hidden for items sold in measured units.
        mDuplicateButton.setVisibility(!isChildMealItem && !orderItem.getUnits().isMeasurement() ? View.VISIBLE : View.GONE);
        mDeleteButton.setVisibility(isChildMealItem ? View.GONE : View.VISIBLE);
        mViewRecipeButton.setVisibility(!TextUtils.isEmpty(productService.productShortDescription) ? View.VISIBLE : View.GONE);

        // Delete stays hidden for child meal items; once sent, Void replaces Delete.
        mDeleteButton.setVisibility(isSentToKitchen || isChildMealItem ? View.GONE : View.VISIBLE);
        mVoidButton.setVisibility(isSentToKitchen ? View.VISIBLE : View.GONE);

        reloadEmployeeRelatedData();

        // An item-level default salesperson takes precedence over the item's salesperson. When one
        // is present, the picker is hidden so it cannot be changed.
        DBEmployee itemLevelSalesperson = orderItem.getDefaultSalesPerson(), salesperson = null;
        if(itemLevelSalesperson != null)
            salesperson = itemLevelSalesperson;
        else
            salesperson = orderItem.getSalesPerson();
        mSalespersonItem.setValue(salesperson);
        // The starting salesperson is recorded in the base class as the original for later
        // comparison.
        setOriginalSalesPerson(salesperson);
        mSalespersonItem.setTitle(LocalizationManager.getString(customerPickerTitleId));
        mSalespersonItem.setHidden(itemLevelSalesperson != null);
        mSalespersonApplyToAllItem.setValue(salesperson != null && salesperson.equals(order.getSalesperson()));

        mSendItemToKitchen.setValue(orderItem.shouldBeSentToKitchen());
        mApplyAutoDiscounts.setValue(!orderItem.isDisableAutomatedDiscounts());
        // The taxable switch is on only when the tax category can be edited and taxes are not
        // disabled on the item.
        mTaxable.invalidateValue(canEditTaxCategory && !orderItem.isDisableTaxes());
        mNotesItem.setValue(orderItem.getNotes());

        mDiscountFormItem.setDiscountPopupTitle(LocalizationManager.getString(R.string.apply_discount_to, productService.name));

        // Normal items accept -9999 to 9999. Return items accept getMaxReturnQuantity() up to
        // -0.0001, so their quantity must stay negative, and NonZeroValidator rejects 0 in both
        // cases.
        double maxQuantity = 9999, minQuantity = -9999;

        if (orderItem.isReturn()) {
            minQuantity = orderItem.getMaxReturnQuantity();
            maxQuantity = -0.0001;
        }

        // Validators are reset first so that repeated modelToForm calls do not pile up duplicate
        // range checks.
        mQuantityFormItem.resetValidators();

        mQuantityFormItem.addValidator(new NumberValidator(minQuantity, maxQuantity));
        mQuantityFormItem.addValidator(new NonZeroValidator());

        // Runs last, after the quantity and salesperson values are set, because the visibility
        // rules read them.
        updateItemsVisibility();
    }

    @Override
    public DBOrderItem formToModel() throws Exception {
        DBCompany company = DBCompany.currentCompany();
        DBOrder order = getOrder();
        DBOrderItem orderItem = getOrderItem();
        DBProductService productService = orderItem != null
                ? orderItem.getProductService() : null;

        if (company == null || order == null || orderItem == null || productService == null) {
            throw new Exception("Invalid order item state.");
        }

        boolean canEditTaxCategory = orderItem.getOriginalTaxCategory(order.orderTypeId) != null;

        // A snapshot of the item is taken before any edits, but only if the item was already sent
        // to the kitchen. The snapshot is compared later to decide whether to void and replace.
        DBOrderItem originalItem = orderItem.isSentToKitchen() ? orderItem.clone(false) : null;

        if (company.getBusinessType() == DBCompany.BusinessType.FullServiceRestaurant) {
            // The cast expects the picker value to be a RestaurantOrderItem, as set by
            // modelToForm. Its group number and customer are copied onto the item.
            DBOrderItem.RestaurantOrderItem customerItem = (DBOrderItem.RestaurantOrderItem) mCustomerItem.getValue();

            orderItem.customerGroupNumber = customerItem.groupNumber;
            orderItem.setCustomer((DBCustomer)customerItem.item);
        }

        // Meal component products are collected only while their picker is shown. They are queued
        // in mItemsToAdd, not set on the item.
        if (productService.isMeal && mRelatedProductsItem.getVisibility() == View.VISIBLE) {
            mItemsToAdd.addAll(formToMealProducts(mRelatedProductsItem));
        }

        orderItem.setTareWeight(mQuantityFormItem.getTareWeight());
        // The manual-weight receipt text is added only when the item has no receipt text yet and
        // the weight was entered by hand.
        if (orderItem.getCustomAttributes().receiptText == null && mQuantityFormItem.isManualEntry()) {
            orderItem.getCustomAttributes().receiptText = LocalizationManager.getString(R.string.receipt_manual_weight);
        }

        orderItem.price = mPriceFormItem.getValue();
        // The quantity is read after the tare weight is stored, and the tare weight is passed in
        // when reading it.
        orderItem.quantity = mQuantityFormItem.getValue(orderItem.getTareWeight());

        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> selectedModifiers = mModifiersItem.getValue();
        // A LinkedHashMap keeps the modifier sets in the order they are iterated. Each selected
        // modifier is converted to a ModifierItem.
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifiersToApply = new LinkedHashMap<>();

        for (Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> entry: selectedModifiers.entrySet()) {
            List<DBMenuModifier.ModifierItem> modifierItems = new ArrayList<>();
            for (DBMenuModifier menuModifier : entry.getValue()) {
                DBMenuModifier.ModifierItem currentItem = menuModifier.toModifierItem();
                modifierItems.add(currentItem);
            }
            modifiersToApply.put(entry.getKey(), modifierItems);
        }

        // Discounts are written only when the user changed them, so the item's existing discounts
        // are left untouched otherwise.
        if (mDiscountFormItem.isDiscountsChanged()) {
            orderItem.setItemLevelDiscountsToApply(mDiscountFormItem.getValue());
        }

        orderItem.setMenuModifiersItems(modifiersToApply);

        orderItem.setNotes(mNotesItem.getValue());
        orderItem.setShouldBeSentToKitchen(mSendItemToKitchen.getValue());
        orderItem.setDisableAutomatedDiscounts(!mApplyAutoDiscounts.getValue());

        // The taxes flag is written only when a tax category can be edited, matching the switch's
        // editable state.
        if (canEditTaxCategory) {
            orderItem.setDisableTaxes(!mTaxable.getValue());
        }

        orderItem.actionsRequired = false;
        // The item is flagged as needing no further action before its change notification runs.
        orderItem.onItemChanged();

        // An item already sent to the kitchen is replaced by a voided original and a new copy when its modifiers or quantity change
        if (originalItem != null) {
            String originalModifierDescription = originalItem.getMenuModifiersDescription(ReceiptSettings.kitchenPrintSettings());
            String updatedModifierDescription = orderItem.getMenuModifiersDescription(ReceiptSettings.kitchenPrintSettings());

            // A change is detected by comparing the kitchen-print modifier text and the quantity
            // against the snapshot. If either differs and a listener exists, the listener gets the
            // edited item and the original, and null is returned without notifying the order. With
            // no listener, the edit is saved normally.
            if (!originalModifierDescription.equals(updatedModifierDescription) || originalItem.quantity != orderItem.quantity) {
                if (getListener() != null) {
                    getListener().onDuplicateAndVoidOriginal(null, orderItem, originalItem);
                    LogManager.log("Item auto-voided and replaced: %s", orderItem);
                    return null;
                }
            }
        }

        // Reached only when no void-and-replace took place.
        order.onOrderChanged();

        return orderItem;
    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object newValue) {
        super.onFormItemValueChanged(item, newValue);

        // A quantity change can flip the return state, and a salesperson change affects
        // apply-to-all, so both re-run the visibility rules.
        if (item == mSalespersonItem || item == mQuantityFormItem) {
            updateItemsVisibility();

            if (item == mSalespersonItem) {
                DBOrder order = getOrder();

                // After a salesperson change, apply-to-all turns on only when the new choice
                // equals the order-level salesperson.
                mSalespersonApplyToAllItem.setValue(
                        order != null && getSalesPerson() != null && getSalesPerson().equals(order.getSalesperson()));
            }
        }
    }


    @Override
    public void applySalespersonToItem(DBOrderItem item) {
        // Copies the salesperson currently chosen in this form onto the given item, which may be a
        // different item from the one being edited.
        item.setSalesPerson(getSalesPerson());
    }

    @Override
    public void onSignedWaiver(WaiverInfo waiverInfo) {
        waiverSigned(waiverInfo);
    }

    @Override
    public void onDeclineWaiver(WaiverInfo waiverInfo) {
        waiverDecline(waiverInfo);
    }

    @Override
    protected void showWaiverPopup() {
        // Passes this fragment as the listener, so the popup's result comes back through
        // onSignedWaiver or onDeclineWaiver.
        WaiverPopupFragment.show(getFragmentManager(),mWaiverInfo,this);
    }
}
