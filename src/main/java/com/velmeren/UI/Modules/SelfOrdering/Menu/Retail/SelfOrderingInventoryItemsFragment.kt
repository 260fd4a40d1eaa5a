/*
 * Shows inventory products in a grid on the self-ordering screen. It reuses the register's
 * inventory cursor list but draws each cell with the self-ordering product layout and the
 * restaurant menu's view holder. onViewCreated hides search and sizes the grid from a setting,
 * createItemView inflates each cell, and bindView fills that cell from the current cursor row.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu.Retail

import android.content.Context
import android.database.Cursor
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridView

import com.velmeren.DB.Models.DBProductService
import com.velmeren.Helpers.Money
import com.velmeren.Helpers.Settings
import com.velmeren.R
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Items.InventoryItemsFragment
import com.velmeren.UI.Modules.SelfOrdering.Menu.Restaurant.SelfOrderingMenuItemsFragment

class SelfOrderingInventoryItemsFragment : InventoryItemsFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setShowSearch(false)
        mGridView.apply {
            // The column count comes from the self-ordering columns setting, with the integer
            // resource value passed as the default.
            numColumns = Settings.getInt(
                Settings.SELF_ORDERING_MENU_COLUMNS,
                resources.getInteger(R.integer.self_ordering_default_columns)
            )
            stretchMode = GridView.STRETCH_COLUMN_WIDTH
            invalidate()
        }
    }

    override fun createItemView(context: Context, cursor: Cursor, parent: ViewGroup): View {
        return LayoutInflater.from(context).inflate(R.layout.item_so_product, parent, false)
    }

    override fun bindView(view: View, context: Context, cursor: Cursor) {
        // The holder is cached in the view's tag so a recycled cell reuses it; a freshly inflated
        // cell has no tag and gets one here.
        var holder = view.tag as SelfOrderingMenuItemsFragment.MenuItemsAdapter.ViewHolder?
        if (holder == null) {
            holder = SelfOrderingMenuItemsFragment.MenuItemsAdapter.ViewHolder(view)
            view.tag = holder
        }

        val item = DBProductService()
        item.loadFromCursor(cursor)

        // The online-order name and e-commerce image are preferred; the plain name and image URL
        // are used only when those are null, not when they are empty.
        holder.bindTitleAndImage(
            item.onlineOrderName ?: item.name,
            item.ecommerceImageUrl ?: item.imageUrl
        )

        // When the holder has no price view, no price is shown.
        holder.priceTextView?.let {
            it.text = Money.formatCurrency(item.price)
        }
    }

    /**
     * Writes the query into the inherited scanner search bar; nothing happens when that bar is
     * null.
     */
    fun setSearchQuery(searchQuery: String?) {
        mScannerSearchBar?.setText(searchQuery)
    }
}
