/*
 * Binds menu product items into grid cells whose layout and overlay font size follow the small or
 * regular grid item size. With images on, a cell shows its title and either the remote image or a
 * name placeholder. With images off, the title view is hidden and the overlay carries the full
 * name. Cells that show no image get a translucent background tinted from the product's button
 * color, falling back to its category's.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.SmartShelves;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;

import java.util.List;

public class MenuItemsAdapter extends BaseMenuItemsAdapter<MenuItemsAdapter.ViewHolder, DBMenuProduct.MenuProductItem> {

    /**
     * Both are fixed at construction, so a change to the item size or image setting only takes
     * effect through a new adapter.
     */
    private final SmartShelves.GridItemSize mItemsSize;
    private final boolean mShowImages;

    public MenuItemsAdapter(Context context, List<DBMenuProduct.MenuProductItem> items, SmartShelves.GridItemSize size, boolean showImages) {
        super(context, items);

        mItemsSize = size;
        mShowImages = showImages;
    }

    @Override
    public MenuItemsAdapter.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        int layoutId = mItemsSize == SmartShelves.GridItemSize.Small
                ? R.layout.item_inventory_product_grid_restaurant_small
                : R.layout.item_inventory_product_grid_restaurant;

        View view = inflater.inflate(layoutId, parent, false);
        return new MenuItemsAdapter.ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        DBMenuProduct.MenuProductItem menuProductItem = mItems.get(position);
        // Reset first so a recycled holder never keeps a previous item's image; the image is set
        // again below only when images are on and a URL exists.
        holder.imageView.setImageUrl(null, null);
        holder.titleTextView.setText(menuProductItem.name.trim());
        int textSizeId = mItemsSize == SmartShelves.GridItemSize.Small
                ? R.dimen.fixed_medium_font_size
                : R.dimen.fixed_large_font_size;
        // getDimension returns pixels, hence COMPLEX_UNIT_PX; a scaled unit here would convert the
        // already converted size a second time.
        holder.imageOverlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.getResources().getDimension(textSizeId));
        holder.imageOverlayText.setText(mShowImages ? DBProductService.placeholderFromName(menuProductItem.name) : menuProductItem.name);

        if (mShowImages && menuProductItem.imageUrl != null) {
            holder.imageView.setImageUrl(menuProductItem.imageUrl, ImageLoadingManager.getImageLoader());
            holder.imageOverlayText.setText(null);
        }

        holder.titleTextView.setVisibility(mShowImages ? View.VISIBLE : View.GONE);

        DBProductService productService = menuProductItem.getProductService();
        Integer color = null;
        // Tinting applies only to cells that show no image. The service's own color wins unless it
        // is null or -1, which the code treats as no color, and then the category's color is used.
        if ((!mShowImages || menuProductItem.imageUrl == null) && productService != null) {
            if (productService.buttonColor != null && productService.buttonColor != -1) {
                color = productService.buttonColor;
            } else if (productService.getCategory() != null) {
                color = productService.getCategory().buttonColor;
            }
        }
        if (color != null && color != -1) {
            // Keeps only the RGB bits and prefixes alpha B3 (179 of 255): 0xFF336699 becomes
            // #336699, then #B3336699.
            int colorStringRes = color & 0xFFFFFF;
            String colorString = String.format("#%06X", colorStringRes);
            // Apply the button color with a fixed B3 alpha
            holder.categoryColorView.setBackgroundColor(Color.parseColor(colorString.replace("#", "#B3")));
        } else {
            // Clearing the background matters for recycled holders that were tinted for an earlier
            // item.
            holder.categoryColorView.setBackground(null);
        }
    }

    public static class ViewHolder extends BaseMenuItemsAdapter.ViewHolder {
        public final View categoryColorView;

        public ViewHolder(View itemView) {
            super(itemView);

            categoryColorView = itemView.findViewById(R.id.categoryColorView);
        }
    }
}
