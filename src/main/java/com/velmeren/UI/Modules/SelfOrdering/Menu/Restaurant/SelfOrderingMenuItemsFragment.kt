/*
 * Shows menu products as a grid of self-ordering product tiles. It supplies the base menu-items
 * fragment with its adapter, grid layout manager, column count and data source. Products are
 * loaded for the given parent menu and filtered by the current search text, and assigning
 * searchQuery reloads the grid at once. Each tile prefers the online-order name and e-commerce
 * image over the plain ones and shows a formatted price. Item images are always turned on.
 */
package com.velmeren.UI.Modules.SelfOrdering.Menu.Restaurant

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velmeren.DB.Models.Menu.DBMenu
import com.velmeren.DB.Models.Menu.DBMenuProduct
import com.velmeren.Helpers.Money
import com.velmeren.Helpers.Settings
import com.velmeren.R
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.BaseMenuItemsAdapter
import com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory.MenuItemsFragment

class SelfOrderingMenuItemsFragment : MenuItemsFragment() {

    class MenuItemsAdapter(
        context: Context?,
        items: List<DBMenuProduct.MenuProductItem>?,
    ) : BaseMenuItemsAdapter<MenuItemsAdapter.ViewHolder, DBMenuProduct.MenuProductItem>(context, items) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(mContext)
                .inflate(R.layout.item_so_product, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // A null entry in mItems skips binding for that position.
            val item = mItems[position]
            if (item != null) {
                // Each field falls back independently, e.g. a product with no onlineOrderName but
                // an ecommerceImageUrl shows its plain name with the e-commerce image.
                holder.bindTitleAndImage(
                    item.onlineOrderName ?: item.name,
                    item.ecommerceImageUrl ?: item.imageUrl,
                )
                // Skipped when the inflated layout has no priceTextView.
                holder.priceTextView?.let {
                    it.text = Money.formatCurrency(item.price.toDouble())
                }
            }
        }

        class ViewHolder(view: View) : BaseMenuItemsAdapter.ViewHolder(view) {
            val priceTextView = view.findViewById<TextView>(R.id.priceTextView)
        }
    }

    /**
     * Every assignment, even of the same value, triggers a reload. loadMenuItems passes the value
     * as the search filter.
     */
    var searchQuery: String? = null
        set(value) {
            field = value
            reloadGrid()
        }

    /**
     * Forces images on whatever the base class would otherwise decide.
     */
    override fun updateItemImagesVisibility(): Boolean {
        mShowImages = true
        return false
    }

    override fun createAdapter(items: List<DBMenuProduct.MenuProductItem>): MenuItemsAdapter {
        return MenuItemsAdapter(activity, items)
    }

    override fun getColumnWidth(): Int {
        // One column is the product size plus padding on both sides, e.g. 16px padding and a 200px
        // product give 232px.
        return (resources.getDimensionPixelOffset(R.dimen.page_content_padding) * 2
                + resources.getDimensionPixelSize(R.dimen.self_ordering_product_size))
    }

    override fun createLayoutManager(): RecyclerView.LayoutManager {
        // Zero falls back to the default column resource. getNumberOfColumns already uses that
        // default, so zero only comes from a stored setting of 0.
        return GridLayoutManager(
            activity,
            if (numberOfColumns == 0)
                resources.getInteger(R.integer.self_ordering_default_columns)
            else
                numberOfColumns
        )
    }

    override fun getNumberOfColumns(): Int {
        return Settings.getInt(Settings.SELF_ORDERING_MENU_COLUMNS, resources.getInteger(R.integer.self_ordering_default_columns))
    }

    override fun loadMenuItems(parentMenu: DBMenu?): List<DBMenuProduct.MenuProductItem> {
        // With no parent menu a null id is passed, and the second filter argument is always null
        // here.
        return DBMenuProduct.getMenuProductItems(parentMenu?.id, null, searchQuery)
    }
}
