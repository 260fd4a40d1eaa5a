/*
 * Base for restaurant attribute screens that collect order items to add; the getter returns the
 * same list object that subclasses fill, not a copy.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Attributes;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.UI.Modules.Register.BaseAttributesFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class RestaurantAttributesFragment extends BaseAttributesFragment {

    protected List<DBOrderItem> mItemsToAdd = new ArrayList<>();

    public List<DBOrderItem> getOrderItemsToAdd() {
        return mItemsToAdd;
    }
}
