/*
 * The details screen for a single non-meal product, also pushed by the meal screen to pick a side.
 * A modifier tab control is bound to the order item. Changing the selection recomputes the total,
 * the selection is validated before the base checks, and formToModel writes it to the item. The
 * base class's save, invalidate and reset hooks take a snapshot of the modifiers, push the current
 * selection onto the order item, and restore the snapshot.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu.Restaurant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.R;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseProductDetailsFragment;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.MenuProductModifiersTabSectionsFormItem;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.TabSectionsFormItem;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SelfOrderingProductModifiersFragment extends BaseProductDetailsFragment
                                                  implements TabSectionsFormItem.ItemsAdapter.ItemSelectionChangeListener {
    private MenuProductModifiersTabSectionsFormItem mModifiersItem;
    /**
     * The modifiers the order item held when saveItemState ran; resetItemState writes them back.
     */
    private Map<DBMenuModifierSet.ModifierSetItem, List<DBMenuModifier.ModifierItem>> mOriginalModifiersValue;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        mModifiersItem = root.findViewById(R.id.product_modifiers_item);

        mModifiersItem.setFragmentManager(getChildFragmentManager());
        mModifiersItem.setItemSelectionChangeListener(this);
        mModifiersItem.setProductService(mProductService);
        // Loads the order item's existing modifiers, so an item being edited again shows its
        // earlier choices.
        mModifiersItem.setModifiersValue(mOrderItem.getMenuModifiersItems());

        return root;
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
        // image is shown in its place.
        boolean modifiersAbsent = mModifiersItem.getSections().isEmpty();
        if (modifiersAbsent) {
            showProductImage(mProductService);
        }
        mModifiersItem.setHidden(modifiersAbsent);

        return true;
    }

    @Override
    protected void saveItemState() {
        mOriginalModifiersValue = mOrderItem.getMenuModifiersItems();
    }

    @Override
    protected void invalidateItemState() {
        super.invalidateItemState();

        // On each invalidation, the current tab selection is copied onto the order item.
        mOrderItem.setMenuModifiersItems(getSelectedModifiersValue());
    }

    @Override
    protected void resetItemState() {
        super.resetItemState();

        mOrderItem.setMenuModifiersItems(mOriginalModifiersValue);
    }

    /**
     * Converts the control's selection set by set. For example, a set with two chosen modifiers
     * becomes that set's key mapped to two ModifierItems, and a set with none chosen maps to an
     * empty list.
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
            // A null result from the base class is returned unchanged, without modifiers.
            item.setMenuModifiersItems(getSelectedModifiersValue());
        }

        return item;
    }

    @Override
    public boolean validateItemValues(boolean showErrors) {
        // An invalid section is only brought into view and marked when showErrors is true, but the
        // method returns false either way.
        DBMenuModifierSet.ModifierSetItem modifierSetItem = mModifiersItem.getFirstInvalidSection();
        if (modifierSetItem != null) {
            if (showErrors) {
                mModifiersItem.showSection(modifierSetItem);
                mModifiersItem.showFailedValidationState();
            }
            return false;
        }

        // The base checks run only when every modifier section is valid.
        return super.validateItemValues(showErrors);
    }

    @Override
    public void onItemSelectionChange() {
        // Any change in the modifier tabs recomputes the total.
        invalidateTotal();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_so_product_modifiers;
    }
}
