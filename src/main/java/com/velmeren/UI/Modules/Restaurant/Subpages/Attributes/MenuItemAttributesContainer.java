/*
 * Defines the contract for a host that shows a menu item's attribute form: it exposes the form,
 * accepts an order item, can reset or close, and forwards button events to an
 * ItemControlsListener.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Attributes;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public interface MenuItemAttributesContainer {
    interface ItemControlsListener extends ICFragment.EventListener {
        void onDuplicateButtonClicked(MenuItemAttributesContainer container);
        void onSaveButtonClicked(MenuItemAttributesContainer container);
        void onDeleteButtonClicked(MenuItemAttributesContainer container);
        void onVoidButtonClicked(MenuItemAttributesContainer container);
        void onViewRecipeButtonClicked(MenuItemAttributesContainer container, String url);
        /**
         * AttributesWithModifiersFragment calls this with a null container, the edited item and
         * its pre-edit clone.
         */
        void onDuplicateAndVoidOriginal(MenuItemAttributesContainer menuItemAttributesContainer, DBOrderItem newOrderItem, DBOrderItem originalOrderItem);
    }

    RestaurantAttributesFragment getMenuItemAttributesForm();
    void setOrderItem(DBOrderItem orderItem);
    void resetToInitialState();
    void close();
    void setItemControlsListener(ItemControlsListener listener);
}
