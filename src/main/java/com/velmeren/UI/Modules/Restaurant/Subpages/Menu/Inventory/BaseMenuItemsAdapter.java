/*
 * Shared base for the menu product grid adapters: it holds the context and item list, reports the
 * list size as the item count, and supplies a view holder that finds the title, network image and
 * overlay text views. The holder can bind a title with either a remote image or a text
 * placeholder, while subclasses create and bind the views.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Menu.Inventory;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;

import java.util.List;

public abstract class BaseMenuItemsAdapter<T extends BaseMenuItemsAdapter.ViewHolder, I> extends RecyclerView.Adapter<T> {

    protected final Context mContext;
    protected final List<I> mItems;

    public BaseMenuItemsAdapter(Context context, List<I> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView titleTextView;
        public final NetworkImageView imageView;
        public final TextView imageOverlayText;

        public ViewHolder(View itemView) {
            super(itemView);

            titleTextView = (TextView) itemView.findViewById(R.id.titleTextView);
            imageView = (NetworkImageView) itemView.findViewById(R.id.itemImageView);
            imageOverlayText = (TextView) itemView.findViewById(R.id.imageTextOverlay);
        }

        /**
         * Clearing the URL first stops a recycled holder from showing the previous item's image.
         * Without a URL the image goes INVISIBLE, so it keeps its layout space, and the overlay
         * shows a placeholder derived from the title.
         */
        public void bindTitleAndImage(String title, String imageUrl) {
            titleTextView.setText(title);
            imageView.setImageUrl(null, null);
            if (imageUrl != null) {
                imageView.setImageUrl(imageUrl, ImageLoadingManager.getImageLoader());
                imageView.setVisibility(View.VISIBLE);
                imageOverlayText.setText(null);
            } else {
                imageView.setVisibility(View.INVISIBLE);
                imageOverlayText.setText(DBProductService.placeholderFromName(title));
            }
        }
    }
}
