/*
 * Reuses the inventory category list for self-ordering, with its own row and page layouts and a
 * query restricted to categories marked as available online.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu.Retail;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Categories.InventoryCategoriesFragment;

public class SelfOrderingCategoriesFragment extends InventoryCategoriesFragment {

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.item_so_menu_category, parent, false);
    }

    @Override
    protected void bindView(View itemView, Context context, Cursor cursor) {
        Object tag = getAdapterView().getTag();
        // The tag is read from the whole adapter view, not from the row. While it equals
        // ALL_ITEMS_TAG, every row shows the localized all-items text instead of the cursor's name
        // column.
        boolean allItemsCategorySelected = (tag != null && tag.equals("ALL_ITEMS_TAG"));
        String text = allItemsCategorySelected ? getResources().getString(R.string.register_inventory_categories_all_items) : cursor.getString(cursor.getColumnIndex("name"));

        TextView textView = (TextView)itemView.findViewById(R.id.titleTextView);
        textView.setText(text);
    }

    @Override
    protected String getSearchSelection() {
        // Prepends the online-availability test and ANDs it with the inherited selection.
        return "availableOnline = 1 AND " + super.getSearchSelection();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_so_categories;
    }
}
