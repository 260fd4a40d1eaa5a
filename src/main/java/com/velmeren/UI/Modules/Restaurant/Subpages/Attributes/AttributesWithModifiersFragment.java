/*
 * Edits one restaurant order item: quantity, price, discounts, salesperson, notes, menu modifiers,
 * related meal products, and three flags set through an options popup. onCreateView inflates an
 * embedded or popup layout and routes the duplicate, delete and void buttons to the listener from
 * getListener(). onViewCreated then calls modelToForm to fill the form from the order item.
 * Modifier picks come back through onItemSelectionChange, which can jump to the next incomplete
 * section or auto-save. formToModel writes the form back to the item; for an item already sent to
 * the kitchen whose modifiers or quantity changed, it hands off to onDuplicateAndVoidOriginal and
 * returns null.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Attributes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBTaxCategory;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Listeners.SimpleTabSelectedListener;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.Specific.DiscountFormItem;
import com.velmeren.UI.Shared.Forms.Specific.PriceFormItem;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.MenuProductModifiersTabSectionsFormItem;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.TabSectionsFormItem;
import com.velmeren.UI.Shared.Forms.Specific.QuantityFormItem;
import com.velmeren.UI.Shared.Forms.Specific.RelatedProductsItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.NonZeroValidator;
import com.velmeren.UI.Shared.Forms.Validation.StringLengthValidator;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * modelToForm registers this fragment with the modifiers item, so onItemSelectionChange runs after
 * each modifier pick.
 */
public class AttributesWithModifiersFragment extends RestaurantAttributesFragment implements TabSectionsFormItem.ItemsAdapter.ItemSelectionChangeListener {
    private Button mDuplicateButton;
    private Button mDiscountButton;
    private Button mDeleteButton;
    private Button mVoidButton;
    private Button mMoreOptionsButton;
    private DiscountFormItem mDiscountFormItem;
    private OptionFormItem mSalespersonItem;
    private TextInputFormItem mNotesItem;
    private RelatedProductsItem mRelatedProductsItem;
    private MenuProductModifiersTabSectionsFormItem mModifiersItem;
    private ViewGroup mRelatedProductsContainer;
    private TabLayout mModifiersTabLayout;
    private TextView mModifiersTitle;
    private TextView mRelatedProductsDescriptionTextView;
    /**
     * Assigned only from the popup's taxable callback, so it stays null until the user changes
     * that switch.
     */
    SwitchFormItem mTaxableItem;

    /**
     * Pending popup choices shared by the popup callbacks and formToModel; modelToForm reseeds all
     * three from the order item, so these false defaults only last until then.
     */
    private boolean mSendToKitchen = false;
    private boolean mDisableAutoDiscounts = false;
    private boolean mDisableTaxes = false;

    /**
     * Returns the item bound in onCreateView, so it is null before the view exists.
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
        DBOrderItem orderItem = getOrderItem();

        // Both layouts must contain every view ID looked up below; a missing one leaves a null
        // field, and the listener setup that follows would throw.
        View view = inflater.inflate(
                DBMenuModifier.getSuitableLayoutMode(orderItem) == DBMenuModifier.LayoutMode.Embedded ?
                        R.layout.fragment_attributes_embedded : R.layout.fragment_attributes_popup, container, false);

        mQuantityFormItem = view.findViewById(R.id.product_quantity);
        mPriceFormItem = view.findViewById(R.id.product_price);
        mDiscountFormItem = view.findViewById(R.id.discount_item);
        mDiscountButton = view.findViewById(R.id.discount_button);
        mDuplicateButton = view.findViewById(R.id.duplicate_button);
        mSalespersonItem = view.findViewById(R.id.salesperson_item);
        mNotesItem = view.findViewById(R.id.notes_form_item);
        mModifiersItem = view.findViewById(R.id.product_modifiers_item);
        mModifiersTitle = view.findViewById(R.id.modifiers_title_text_view);
        mModifiersTabLayout = view.findViewById(R.id.modifiers_tab_layout);
        mRelatedProductsContainer = view.findViewById(R.id.related_products_container);
        mRelatedProductsDescriptionTextView = view.findViewById(R.id.related_products_description_text_view);
        mRelatedProductsItem = view.findViewById(R.id.related_products_item);
        mDeleteButton = view.findViewById(R.id.delete_button);
        mVoidButton = view.findViewById(R.id.void_button);
        mMoreOptionsButton = view.findViewById(R.id.options_button);

        // The discount and modifier items use the child fragment manager, while the price and
        // quantity items below use getFragmentManager().
        mDiscountFormItem.setFragmentManager(getChildFragmentManager());

        mDiscountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDiscountFormItem.showDiscountPopup(getOrder(), getOrderItem());
            }
        });

        mDuplicateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener() != null) {
                    // Passes null as the container because this fragment is not a
                    // MenuItemAttributesContainer.
                    getListener().onDuplicateButtonClicked(null);
                }
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getListener() != null) {
                    getListener().onDeleteButtonClicked(null);
                }
            }
        });

        mVoidButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getListener() != null) {
                    getListener().onVoidButtonClicked(null);
                }
            }
        });

        mPriceFormItem.setFragmentManager(getFragmentManager());
        mQuantityFormItem.setFragmentManager(getFragmentManager());

        // A quantity of zero fails validation, and notes are limited to 0 to 200 characters.
        mQuantityFormItem.addValidator(new NonZeroValidator());

        mNotesItem.addValidator(new StringLengthValidator(false, 0, 200));

        mModifiersItem.setFragmentManager(getChildFragmentManager());

        mModifiersTabLayout.addOnTabSelectedListener(new SimpleTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab 0 shows modifiers and tab 1 shows related products; validateItemValues
                // selects tabs by these same positions. Any other position is ignored.
                switch (tab.getPosition()) {
                    case 0:
                        mRelatedProductsContainer.setVisibility(View.GONE);
                        mRelatedProductsItem.setVisibility(View.GONE);
                        mModifiersItem.setVisibility(View.VISIBLE);
                        break;
                    case 1:
                        mRelatedProductsContainer.setVisibility(View.VISIBLE);
                        mRelatedProductsItem.setVisibility(View.VISIBLE);
                        mModifiersItem.setVisibility(View.GONE);
                        break;
                }
            }
        });

        // On phones, the modifiers area gets at least 80% of the screen height; for example, 2000
        // px tall gives a minimum of 1600 px.
        if (!ICDevice.isTablet()) {
            View form = view.findViewById(R.id.modifiers_layout);
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            double minimumHeight = metrics.heightPixels * 0.8;
            form.setMinimumHeight((int)minimumHeight);
        }

        return view;
    }

    /**
     * Shows the product's short description in a dialog with a close button, and silently does
     * nothing if the item or its product is missing; the options popup calls it.
     */
    public void showDescription() {
        DBOrderItem orderItem = getOrderItem();
        if (orderItem == null) {
            return;
        }

        DBProductService product = orderItem.getProductService();
        if (product == null) {
            return;
        }

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.description)
                .setMessage(product.productShortDescription)
                .setNeutralButton(R.string.app_general_close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs after super.onViewCreated so that getView() is non-null; the quantity item's
        // listener is attached only after its value has been loaded.
        modelToForm();
        mQuantityFormItem.setListener(getForm());
    }

    @Override
    protected void modelToForm() {
        DBCompany company = DBCompany.currentCompany();
        DBOrder order = getOrder();
        DBOrderItem orderItem = getOrderItem();
        DBProductService product = orderItem != null ? orderItem.getProductService() : null;

        // If anything is missing, the form is left unfilled; calling this before the view exists
        // does nothing.
        if (getView() == null || company == null || order == null
                || orderItem == null || product == null) {
            return;
        }

        // Clears meal products gathered by an earlier formToModel so that reloading does not add
        // them twice.
        mItemsToAdd.clear();

        mQuantityFormItem.invalidateSettings();

        mPriceFormItem.invalidateSettings();
        mPriceFormItem.setValue(orderItem.price);
        mPriceFormItem.setShouldValidateAccessPermissions(!product.priceCanBeFree);

        mQuantityFormItem.setValue(orderItem.quantity,
                orderItem.getTareWeight(),
                orderItem.getUnits());

        // With a predefined subtotal, the price and quantity items are linked to each other
        // through weak references, so neither holds the other strongly.
        if (orderItem.predefinedSubtotal != null) {
            mQuantityFormItem.setPriceFormItem(new WeakReference<>(mPriceFormItem), orderItem.predefinedSubtotal);
            mPriceFormItem.setQuantityFormItem(new WeakReference<>(mQuantityFormItem), orderItem.predefinedSubtotal);
        }

        mModifiersItem.setOrder(order);
        mModifiersItem.setProductService(product);
        mModifiersItem.setModifiersValue(orderItem.getMenuModifiersItems());

        mDiscountFormItem.setValue(orderItem.getAppliedDiscounts());

        getNavigationItem().setTitle((orderItem.name));

        boolean sentToKitchen = orderItem.isSentToKitchen();

        // A meal component belongs to a meal group but is not the meal itself; it hides quantity,
        // price and duplicate. Duplicate is also hidden for measured units.
        boolean isMealComponent = !orderItem.isMeal && orderItem.mealGroupNumber != null;
        mQuantityFormItem.setVisibility(isMealComponent ? View.GONE : View.VISIBLE);
        mPriceFormItem.setVisibility(isMealComponent ? View.GONE : View.VISIBLE);
        mDuplicateButton.setVisibility(isMealComponent || orderItem.getUnits().isMeasurement() ? View.GONE : View.VISIBLE);

        // Computed once per load and captured by the click listener below, so the popup shows the
        // category from the last modelToForm.
        final DBTaxCategory taxCategory = orderItem.getOriginalTaxCategory(order.orderTypeId);

        mMoreOptionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens with the current pending flags, so reopening the popup shows choices made
                // since the last load.
                final AttributesOptionsPopup attributesOptionsPopup = new AttributesOptionsPopup(getActivity(), product, mQuantityFormItem.getValue(), taxCategory, mSendToKitchen, mDisableAutoDiscounts, mDisableTaxes);
                attributesOptionsPopup.setEventListener(new AttributesOptionsPopup.EventListener() {
                    @Override
                    public void onSendToKitchenChange(boolean sendToKitchen) {
                        mSendToKitchen = sendToKitchen;
                    }

                    @Override
                    public void onDisableAutoDiscountsChange(boolean disableAutoDiscounts) {
                        mDisableAutoDiscounts = disableAutoDiscounts;
                    }

                    @Override
                    public void onTaxableStateChange(boolean disableTax, SwitchFormItem taxableItem) {
                        mTaxableItem = taxableItem;
                        // The form handler gets the switch with the inverted flag; mDisableTaxes
                        // is then read back from the switch itself.
                        onFormItemValueChanged(taxableItem, !disableTax);
                        mDisableTaxes = !taxableItem.getValue();
                    }

                    @Override
                    public void onShowDescriptions() {
                        showDescription();
                        attributesOptionsPopup.dismiss();
                    }
                });
                attributesOptionsPopup.showAsDropDown(mMoreOptionsButton);
            }
        });
        // Delete is shown only for items not yet sent to the kitchen that are not meal components;
        // void is shown for any sent item, meal components included.
        mDeleteButton.setVisibility(!isMealComponent && !sentToKitchen ? View.VISIBLE : View.GONE);
        mVoidButton.setVisibility(sentToKitchen ? View.VISIBLE : View.GONE);

        int titleResId = product.isService ? R.string.service_provider : R.string.salesperson;

        reloadEmployeeRelatedData();

        final DBEmployee defaultSalesPerson = orderItem.getDefaultSalesPerson();
        // A default salesperson takes precedence over the item's own and hides the picker;
        // setOriginalSalesPerson records the starting value.
        final DBEmployee salesPerson = defaultSalesPerson != null
                ? defaultSalesPerson
                : orderItem.getSalesPerson();
        mSalespersonItem.setValue(salesPerson);
        setOriginalSalesPerson(salesPerson);
        mSalespersonItem.setTitle(LocalizationManager.getString(titleResId));
        mSalespersonItem.setHidden(defaultSalesPerson != null);

        mNotesItem.setValue(orderItem.getNotes());

        if (product.isMeal) {
            // Fills related products only for meal products; mealProductsToForm comes from the
            // base class.
            super.mealProductsToForm(mRelatedProductsDescriptionTextView, mRelatedProductsItem);
        }

        // Decides visibility. With both modifiers and related products, the tabs and modifiers
        // show and related products stay hidden until tab 1 is picked. With only one kind, its own
        // title or container shows. With neither, all of these views are hidden.
        boolean isItemWithRelatedProducts = product.isMeal && DBMenuProduct.getRelatedProducts(product.id).size() > 0;
        boolean isItemWithModifierSets = DBMenuModifierSet.getModifierSetItems(product).size() > 0;
        boolean isItemWithBoth = isItemWithRelatedProducts && isItemWithModifierSets;
        boolean isItemWithJustModifierSets = isItemWithModifierSets && !isItemWithRelatedProducts;
        boolean isItemWithJustRelatedItems = !isItemWithModifierSets && isItemWithRelatedProducts;

        mModifiersTabLayout.setVisibility(isItemWithBoth ? View.VISIBLE : View.GONE);
        mModifiersTitle.setVisibility(isItemWithJustModifierSets ? View.VISIBLE : View.GONE);
        mModifiersItem.setVisibility(isItemWithModifierSets ? View.VISIBLE : View.GONE);
        mRelatedProductsContainer.setVisibility(isItemWithJustRelatedItems ? View.VISIBLE : View.GONE);
        mRelatedProductsItem.setVisibility(isItemWithJustRelatedItems ? View.VISIBLE : View.GONE);

        // Resets the pending flags from the item on every load, discarding popup choices that were
        // never saved.
        mSendToKitchen = orderItem.shouldBeSentToKitchen();
        mDisableAutoDiscounts = orderItem.isDisableAutomatedDiscounts();
        mDisableTaxes = orderItem.isDisableTaxes();

        mDiscountFormItem.setDiscountPopupTitle(LocalizationManager.getString(R.string.apply_discount_to, product.name));

        mModifiersItem.setItemSelectionChangeListener(this);
    }

    /**
     * Once the selected required section is complete, moves to the first invalid section,
     * or saves the item when auto-close is enabled and everything is valid.
     */
    @Override
    public void onItemSelectionChange() {
        if (getListener() == null) {
            return;
        }

        // Looks at the currently selected section. Its limit is min(max allowed, modifier count);
        // for example, a max of 3 with 2 modifiers counts the section complete at 2 picks. Only
        // required sections trigger a jump.
        DBMenuModifierSet.ModifierSetItem modifierSetItem = mModifiersItem.getSections()
                .get(mModifiersItem.getSelectedSectionPosition());

        List<DBMenuModifier> menuModifiers = (List) mModifiersItem.getValue().get(modifierSetItem);

        int maxAllowedModifiers = Math.min(modifierSetItem.geMaxAllowedModifiers(), modifierSetItem.modifiersCount);

        if (modifierSetItem.isRequired() && menuModifiers != null && menuModifiers.size() == maxAllowedModifiers) {
            DBMenuModifierSet.ModifierSetItem firstInvalidSection = mModifiersItem.getFirstInvalidSection();
            if (firstInvalidSection == null) {
                // Auto-close defaults to off; when on, values are validated silently before
                // saving, and nothing happens if validation fails.
                if (Settings.getBool(Settings.AUTO_CLOSE_MODIFIERS, false) && getListener() != null) {
                    if (validateItemValues(false)) {
                        getListener().onSaveButtonClicked(null);
                    }
                }
                return;
            }

            // Otherwise moves to the first section still invalid.
            mModifiersItem.selectSection(firstInvalidSection);
        }
    }

    @Override
    public DBOrderItem formToModel() throws Exception {
        DBCompany company = DBCompany.currentCompany();
        DBOrder order = getOrder();
        DBOrderItem orderItem = getOrderItem();
        DBProductService product = orderItem != null ? orderItem.getProductService() : null;

        if (company == null || order == null || orderItem == null || product == null) {
            throw new Exception("Invalid order item state.");
        }

        // Takes a snapshot before any field changes, only for items already sent to the kitchen,
        // so it can be compared afterwards.
        DBOrderItem unchangedOrderItem = orderItem.isSentToKitchen() ? orderItem.clone(false) : null;

        orderItem.setTareWeight(mQuantityFormItem.getTareWeight());
        // Sets the manual-weight receipt text only when the quantity was entered by hand and no
        // receipt text exists yet.
        if (orderItem.getCustomAttributes().receiptText == null && mQuantityFormItem.isManualEntry()) {
            orderItem.getCustomAttributes().receiptText = LocalizationManager.getString(R.string.receipt_manual_weight);
        }
        orderItem.price = mPriceFormItem.getValue();
        // Must follow setTareWeight, because the quantity is derived from the tare weight just
        // stored.
        orderItem.quantity = mQuantityFormItem.getValue(orderItem.getTareWeight());

        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> modifiersValue = mModifiersItem.getValue();
        // Converts each selected modifier to a modifier item; the LinkedHashMap keeps the sections
        // in the order the form returned them.
        Map modifierMap = new LinkedHashMap<>();
        for (Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> entry : modifiersValue.entrySet()) {
            List modifierItems = new ArrayList<>();
            for (DBMenuModifier modifier : entry.getValue()) {
                modifierItems.add(modifier.toModifierItem());
            }
            modifierMap.put(entry.getKey(), modifierItems);
        }
        orderItem.setMenuModifiersItems(modifierMap);

        // Discounts are overwritten only when the user changed them, so discounts applied earlier
        // otherwise remain.
        if (mDiscountFormItem.isDiscountsChanged()) {
            orderItem.setItemLevelDiscountsToApply((List) mDiscountFormItem.getValue());
        }
        orderItem.setNotes(mNotesItem.getValue());

        orderItem.setShouldBeSentToKitchen(mSendToKitchen);
        orderItem.setDisableAutomatedDiscounts(mDisableAutoDiscounts);
        orderItem.setDisableTaxes(mDisableTaxes);

        // Clears the pending-action flag and notifies the item only after every field above has
        // been written.
        orderItem.actionsRequired = false;
        orderItem.onItemChanged();

        if (product.isMeal) {
            // Adds the chosen meal products to mItemsToAdd; modelToForm clears this list on the
            // next load.
            mItemsToAdd.addAll(formToMealProducts(mRelatedProductsItem));
        }

        // A sent-to-kitchen item whose modifiers or quantity changed is voided and replaced by a duplicate.
        if (unchangedOrderItem != null &&
                (!unchangedOrderItem.getMenuModifiersDescription(ReceiptSettings.kitchenPrintSettings()).equals(orderItem.getMenuModifiersDescription(ReceiptSettings.kitchenPrintSettings()))
                ||
                unchangedOrderItem.quantity != orderItem.quantity)) {
            // Changes are detected by comparing the kitchen-print modifier text and the quantity.
            // The caller must accept null here, and order.onOrderChanged is skipped. Without a
            // listener, execution falls through and the edited item is kept as is.
            if (getListener() != null) {
                getListener().onDuplicateAndVoidOriginal(null, orderItem, unchangedOrderItem);
                LogManager.log("Item auto-voided and replaced: %s", orderItem);
                return null;
            }
        }

        order.onOrderChanged();

        return orderItem;
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    @Override
    public boolean validateItemValues(boolean showErrors) {
        // Modifiers are checked when the tabs show or the modifiers item is not hidden; related
        // products are checked only when the tabs show. With showErrors false, this returns a
        // result without changing any views.
        boolean shouldValidateModifiers = mModifiersTabLayout.getVisibility() != View.GONE || !mModifiersItem.isHidden();
        boolean shouldValidateRelatedItems = mModifiersTabLayout.getVisibility() != View.GONE;

        if (shouldValidateModifiers) {
            DBMenuModifierSet.ModifierSetItem invalidSection = mModifiersItem.getFirstInvalidSection();

            if (invalidSection != null) {
                if (showErrors) {
                    mModifiersItem.showSection(invalidSection);
                    // Switches to the modifiers tab so the invalid section is visible.
                    if (shouldValidateRelatedItems && mModifiersTabLayout.getTabCount() > 0) {
                        TabLayout.Tab tab = mModifiersTabLayout.getTabAt(0);
                        if (tab != null) {
                            tab.select();
                        }
                    }
                    mModifiersItem.showFailedValidationState();
                }

                return false;
            }
        }

        if (shouldValidateRelatedItems && !mRelatedProductsItem.validateValue()) {
            if (mModifiersTabLayout.getTabCount() > 0 && showErrors) {
                // Switches to the related products tab, which uses position 1 in the tab listener.
                TabLayout.Tab tab = mModifiersTabLayout.getTabAt(1);
                if (tab != null) {
                    tab.select();
                }
            }
            return false;
        }

        // Quantity, price and the other shared checks are left to the base class, and only run
        // once the checks above pass.
        return super.validateItemValues(showErrors);
    }
}
