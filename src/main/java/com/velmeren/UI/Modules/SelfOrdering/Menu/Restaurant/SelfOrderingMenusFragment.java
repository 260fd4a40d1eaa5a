/*
 * The self-ordering version of the top-level menu list. It uses its own row layout, shows the
 * online name with the menu name as fallback, and searches only menus marked available online.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu.Restaurant;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velmeren.R;
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.TopLevelMenusFragment;

public class SelfOrderingMenusFragment extends TopLevelMenusFragment {

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        // The row is inflated without attaching it to the parent; its text is set in bindView.
        final LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(R.layout.item_so_menu_category, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        // onlineOrderName is used when present. When it is null or empty, menuName is used
        // instead.
        String title = cursor.getString(cursor.getColumnIndex("onlineOrderName"));
        if (TextUtils.isEmpty(title)) {
            title = cursor.getString(cursor.getColumnIndex("menuName"));
        }

        ((TextView)view.findViewById(R.id.titleTextView)).setText(title);
    }

    @Override
    protected String getSearchSelection() {
        // The online-availability condition is placed in front of the base search selection,
        // joined with AND.
        return "availableOnline = 1 AND " + super.getSearchSelection(false);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_so_categories;
    }
}
