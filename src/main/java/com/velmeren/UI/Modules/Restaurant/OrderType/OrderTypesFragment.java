/*
 * Grid form of the order types list that also marks the previously selected order type as checked.
 * After the base binding, each row's order type id is compared with the selected one, and that
 * grid position is set checked or unchecked. With no selection, nothing is marked.
 */
package com.velmeren.UI.Modules.Restaurant.OrderType;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.GridView;

import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.R;

import java.util.Objects;

public class OrderTypesFragment extends BaseOrderTypesFragment<GridView> {
    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);

        if (mSelectedOrderType == null) {
            return;
        }

        // Reloads the row's order type. An unresolved row compares as null and stays unchecked
        // unless the selected id is null too.
        DBOrderType orderType = getOrderTypeFromCursor(cursor);
        boolean isSelected = Objects.equals(mSelectedOrderType.id, orderType == null ? null : orderType.id);
        mAdapterView.setItemChecked(cursor.getPosition(), isSelected);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_order_types;
    }

    @Override
    protected int getOrderTypesViewId() {
        return R.id.order_types_grid;
    }

    @Override
    protected int getItemViewId() {
        return R.layout.item_order_type;
    }
}
