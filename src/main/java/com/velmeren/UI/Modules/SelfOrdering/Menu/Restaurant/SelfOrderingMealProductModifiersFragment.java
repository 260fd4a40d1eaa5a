/*
 * The details screen for a meal product. Besides the modifier tabs for the product itself, it
 * shows one MealSideItem row for each meal menu of the product, and the customer picks each side
 * through a pushed item list and then a plain modifiers screen. Chosen sides are kept by menu id
 * in mSelectedMealItemsCache. rebuildMealSides hands those lists to the rows,
 * onFormItemStartEditing fills them, validateItemValues checks them against each menu's minItems,
 * and formToModel stores the map on the order item. modelToForm seeds the cache from the order
 * item and then rebuilds the rows.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu.Restaurant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMealMenu;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.R;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.MenuItemsFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseProductDetailsFragment;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.MenuProductModifiersTabSectionsFormItem;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.TabSectionsFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelfOrderingMealProductModifiersFragment extends BaseProductDetailsFragment
        implements TabSectionsFormItem.ItemsAdapter.ItemSelectionChangeListener, FormItem.EventListener {

    private MenuProductModifiersTabSectionsFormItem mModifiersItem;
    /**
     * The modifiers the order item held when saveItemState ran; resetItemState puts them back.
     */
    private Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> mOriginalModifiersValue;

    private ViewGroup mMealSidesContainer;

    /**
     * Keyed by meal menu id. The lists here are the same objects the rows hold, so a change made
     * through a row is also seen through the cache.
     */
    private HashMap<Integer, ArrayList<DBOrderItem>> mSelectedMealItemsCache = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        mModifiersItem = root.findViewById(R.id.product_modifiers_item);
        mMealSidesContainer = root.findViewById(R.id.meal_sides_container);

        mModifiersItem.setFragmentManager(getChildFragmentManager());
        mModifiersItem.setItemSelectionChangeListener(this);
        mModifiersItem.setProductService(mProductService);
        // Loads the order item's existing modifiers into the tab control, so an item being edited
        // again shows its earlier choices.
        mModifiersItem.setModifiersValue(mOrderItem.getMenuModifiersItems());

        return root;
    }

    private void rebuildMealSides() {
        // There is nothing to build before the view exists or before a product is set.
        if (mMealSidesContainer == null || mProductService == null) {
            return;
        }

        // The rows are rebuilt from scratch on every call, so side choices survive a rebuild only
        // through the cache.
        mMealSidesContainer.removeAllViews();

        List<DBMealMenu> mealMenues = DBMealMenu.getMealMenuesForProduct(mProductService);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        for (DBMealMenu mealMenu : mealMenues) {
            MealSideItem mealSideItem = new MealSideItem(getActivity(), null);
            // A menu with no cached sides keeps the row's own new empty list.
            ArrayList<DBOrderItem> mealItemsCache = mSelectedMealItemsCache.get(mealMenu.menuId);
            if (mealItemsCache != null) {
                mealSideItem.selectedMealItems = mealItemsCache;
            }

            // setMealMenu runs after the list is assigned, so the refresh it triggers already
            // shows the cached choices.
            mealSideItem.setMealMenu(mealMenu);
            // With this fragment as listener, a tap on the row reaches onFormItemStartEditing.
            mealSideItem.setListener(this);
            mMealSidesContainer.addView(mealSideItem, params);
        }
    }

    @Override
    protected boolean modelToForm() {
        if (!super.modelToForm()) {
            return false;
        }

        mModifiersItem.setOrder(mOrder);
        mModifiersItem.setProductService(mProductService);

        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> modifiersValue = mOrderItem.getMenuModifiersItems();
        mModifiersItem.setModifiersValue(modifiersValue);

        // When the product has no modifier sections, the tab control is hidden and the product
        // image is shown instead.
        boolean modifiersAbsent = mModifiersItem.getSections().isEmpty();
        if (modifiersAbsent) {
            showProductImage(mProductService);
        }
        mModifiersItem.setHidden(modifiersAbsent);
        // Quantity is not offered for meals. Being INVISIBLE rather than GONE, the control still
        // takes its space in the layout.
        mProductQuantityItem.setVisibility(View.INVISIBLE);

        // Start from a copy of the sides already stored on the order item when editing it again;
        // otherwise keep the current cache.
        if (mOrderItem.getSelectedMealItemsCache() != null && mSelectedMealItemsCache.isEmpty()) {
            mSelectedMealItemsCache = new HashMap<>();
            for (Map.Entry<Integer, ArrayList<DBOrderItem>> entry : mOrderItem.getSelectedMealItemsCache().entrySet()) {
                // Each list is copied into a new list. Clearing or extending a row here therefore
                // leaves the order item's own lists unchanged until formToModel stores this map.
                mSelectedMealItemsCache.put(entry.getKey(), new ArrayList<>(entry.getValue()));
            }
        }

        rebuildMealSides();

        // The total text is hidden on the meal screen.
        mTotalTextView.setVisibility(View.GONE);

        return true;
    }

    @Override
    protected void saveItemState() {
        mOriginalModifiersValue = mOrderItem.getMenuModifiersItems();
    }

    @Override
    protected void invalidateItemState() {
        super.invalidateItemState();

        // On each invalidation, the current tab selection is written onto the order item.
        mOrderItem.setMenuModifiersItems(getSelectedModifiersValue());
    }

    @Override
    protected void resetItemState() {
        super.resetItemState();

        mOrderItem.setMenuModifiersItems(mOriginalModifiersValue);
    }

    /**
     * Converts each selected modifier to its ModifierItem, set by set. A set with nothing selected
     * is kept as a key with an empty list. The LinkedHashMap keeps the sets in the order the
     * control's map gives them.
     */
    private Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> getSelectedModifiersValue() {
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> value = mModifiersItem.getValue();
        Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> outValue = new LinkedHashMap<>();
        for (Map.Entry<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier>> entry : value.entrySet()) {
            List<DBMenuModifier.ModifierItem> modifierItems = new ArrayList<>();
            for (DBMenuModifier modifier : entry.getValue()) {
                modifierItems.add(modifier.toModifierItem());
            }
            outValue.put(entry.getKey(), modifierItems);
        }
        return outValue;
    }

    @Override
    public DBOrderItem formToModel() {
        DBOrderItem item = super.formToModel();

        if (item != null) {
            item.setMenuModifiersItems(getSelectedModifiersValue());
            // The cache map itself is stored, so the order item and the rows then share the same
            // lists.
            item.setSelectedMealItemsCache(mSelectedMealItemsCache);
        }

        return item;
    }

    @Override
    public boolean validateItemValues(boolean showErrors) {
        // Modifier sections are checked first. An invalid section is only shown when showErrors is
        // true, but the method returns false either way.
        DBMenuModifierSet.ModifierSetItem modifierSetItem = mModifiersItem.getFirstInvalidSection();
        if (modifierSetItem != null) {
            if (showErrors) {
                mModifiersItem.showSection(modifierSetItem);
                mModifiersItem.showFailedValidationState();
            }
            return false;
        }

        // Next, each side row is checked. A row whose menu has minItems above zero fails while it
        // has no chosen item, and its failure state is shown regardless of showErrors.
        for (int i = 0; i < mMealSidesContainer.getChildCount(); i++) {
            View child = mMealSidesContainer.getChildAt(i);

            if (child instanceof MealSideItem) {
                MealSideItem mealSide = (MealSideItem)child;
                if (mealSide.mealMenu != null && mealSide.mealMenu.minItems != null && mealSide.mealMenu.minItems > 0 && mealSide.selectedMealItems.isEmpty()) {
                    mealSide.showFailedValidationState();
                    return false;
                }
            }
        }

        // The base checks run only after every modifier and side check has passed.
        return super.validateItemValues(showErrors);
    }

    private Button createBackButton() {
        // The back button pops one screen without animation, and does nothing when there is no
        // navigation fragment.
        MaterialGlyphButton button = new MaterialGlyphButton(this.getActivity(), null, R.attr.ic_theme_backbutton_style);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getNavigationFragment() != null) {
                    getNavigationFragment().popFragmentAnimated(false);
                }
            }
        });
        return button;
    }

    @Override
    public void onItemSelectionChange() {
        // Any change in the modifier tabs recomputes the total.
        invalidateTotal();
    }

    @Override
    public void onFormItemStartEditing(final FormItem item) {
        // Only side rows open the picker; other form items are ignored.
        if (item instanceof MealSideItem) {
            final MealSideItem mealItem = (MealSideItem) item;
            final DBMenu menu = SyncableEntity.findById(DBMenu.class, mealItem.mealMenu.menuId);

            if (menu == null) {
                return;
            }

            // Earlier choices for this side are cleared before picking starts, so a new pick
            // replaces them. The cleared list is the same object the cache holds.
            mealItem.selectedMealItems.clear();

            final NavigationFragment navigationFragment = getNavigationFragment();
            if (navigationFragment == null) {
                return;
            }

            // First pushed screen: the item list for the side's menu, titled with the menu name
            // and given a back button.
            SelfOrderingMenuItemsFragment menuItemsFragment = new SelfOrderingMenuItemsFragment();
            menuItemsFragment.setMenu(menu);
            menuItemsFragment.getNavigationItem().setTitle(menu.menuName);
            menuItemsFragment.getNavigationItem().setLeftButton(createBackButton());
            menuItemsFragment.setListener(new MenuItemsFragment.EventListener() {
                @Override
                public void onItemSelected(DBMenuProduct.MenuProductItem productItem) {
                    DBProductService productService = DBProductService.createFromMenuProductItem(productItem);
                    // Kits and meals cannot be chosen as sides; tapping one does nothing.
                    if (!productService.isKit && !productService.isMeal) {
                        try {
                            // The order item for the side comes from mOrder. It is opened in a
                            // plain modifiers screen flagged as a meal side selection.
                            final DBOrderItem orderItem = mOrder.addProductService(productService, false);

                            SelfOrderingProductModifiersFragment productDetailsFragment = new SelfOrderingProductModifiersFragment();
                            productDetailsFragment.setOrder(mOrder);
                            productDetailsFragment.setOrderItem(orderItem);
                            productDetailsFragment.setIsMealSideSelection(true);
                            productDetailsFragment.getNavigationItem().setLeftButton(createBackButton());
                            productDetailsFragment.setListener(new BaseProductDetailsFragment.EventListener() {
                                @Override
                                public void onAddToCart(BaseProductDetailsFragment productDetailsFragment) {
                                    // Invalid side modifiers keep the side's screen open.
                                    if (!productDetailsFragment.validateItemValues()) {
                                        return;
                                    }

                                    DBOrderItem completedItem = productDetailsFragment.formToModel();
                                    // The total is recalculated so the row can show the side's
                                    // price.
                                    completedItem.recalculateTotal(true);

                                    mealItem.selectedMealItems.add(completedItem);
                                    mealItem.invalidateView();

                                    // The row's list is stored under the menu id, so
                                    // rebuildMealSides gives it back to the rebuilt row.
                                    mSelectedMealItemsCache.put(mealItem.mealMenu.menuId, mealItem.selectedMealItems);

                                    // Returns to the navigation root, leaving both pushed screens.
                                    navigationFragment.popToRootFragmentAnimated(false);
                                }

                                @Override
                                public void onCloseButtonClick() {}
                            });

                            navigationFragment.pushFragmentAnimated(productDetailsFragment, false);

                        } catch (Exception ex) {
                            // If creating or pushing the side's screen throws, the stack trace is
                            // printed and the item list stays open.
                            ex.printStackTrace();
                        }
                    }
                }
            });

            // The item list is pushed without animation.
            navigationFragment.pushFragmentAnimated(menuItemsFragment, false);
        }
    }

    @Override
    public void onFormItemEndEditing(FormItem item) {}

    @Override
    public void onFormItemVisibilityChanged(FormItem item, boolean isVisible) {}

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_so_meal_product_modifiers;
    }
}
