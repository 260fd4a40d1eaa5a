/*
 * Shows a list of search results, which may be products or menu products, with an optional message
 * above it, and reports the row the user picks. The host supplies the results and the message
 * before the view is created. The adapter reads the list held here on every call. A tap turns the
 * row's item into a DBProductService, marks that row as highlighted and passes the product to the
 * listener. Rows use the shared matrix-combination layout with the sale label and quantity stepper
 * always hidden.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.Menu.DBMenu;
import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.DB.SearchResultItem;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.Specific.StepperNumberInputFromItem;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment for displaying product search results
 */
public class ItemSearchResultsFragment extends ICFragment {

    private String mMessage;
    /**
     * Starts empty so the adapter reports zero rows if no results were set before the list is
     * shown.
     */
    private List<? extends SearchResultItem> mItems = new ArrayList<>();
    private DBProductService mSelectedProduct;
    private EventListener mListener;

    public ItemSearchResultsFragment() {
    }

    public void setSearchResultItems(final List<? extends SearchResultItem> items) {
        // Stores the given list itself; the adapter has no notification here, so results set after
        // the list is shown appear only when it next redraws.
        mItems = items;
    }

    public DBProductService getSelectedProduct() {
        return mSelectedProduct;
    }

    /**
     * An empty or null message hides the message view; a non-empty one also adds product codes to
     * each row's subtitle.
     */
    public void setMessage(final String message) {
        mMessage = message;
    }

    public void setListener(EventListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_matrix_combinations, container, false);

        final TextView messageView = (TextView) view.findViewById(R.id.message_text_view);
        messageView.setText(mMessage);
        messageView.setVisibility(TextUtils.isEmpty(mMessage) ? View.GONE : View.VISIBLE);

        final ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object object = parent.getItemAtPosition(position);
                // A row whose item is neither a product search item nor a menu product item leaves
                // mSelectedProduct unchanged, so the listener then receives the previous
                // selection, or null if nothing was picked yet.
                if (object instanceof DBProductService.SearchItem) {
                    DBProductService.SearchItem searchItem = (DBProductService.SearchItem) object;
                    mSelectedProduct = DBProductService.createFromSearchItem(searchItem);
                } else if (object instanceof DBMenuProduct.MenuProductItem) {
                    DBMenuProduct.MenuProductItem menuProductItem = (DBMenuProduct.MenuProductItem) object;
                    mSelectedProduct = DBProductService.createFromMenuProductItem(menuProductItem);
                }
                ((ProductsAdapter) parent.getAdapter()).setSelectedIndex(position);
                if (mListener != null) {
                    mListener.onProductServiceSelected(mSelectedProduct);
                }
            }
        });

        listView.setAdapter(new ProductsAdapter());
        return view;
    }

    private class ProductsAdapter extends BaseAdapter {

        class ViewHolder {
            public NetworkImageView imageView;
            public TextView imageOverlayText;
            public TextView textView;
            public TextView subTextView;
            public TextView saleLabelTextView;
            public StepperNumberInputFromItem quantityStepper;
        }

        private int mSelectedColor = ICAppearanceManager.getColor(R.color.ic_theme_secondary_color);
        /**
         * -1 means no row is highlighted; no row index matches it.
         */
        private int mSelectedIndex = -1;

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public SearchResultItem getItem(int i) {
            return mItems.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Ids are not stable across reloads (hasStableIds is false), so this value is only for
            // the current list contents.
            return getItem(i).getId().intValue();
        }

        /**
         * notifyDataSetChanged redraws the visible rows so the old highlight is cleared and the
         * new one painted.
         */
        public void setSelectedIndex(int index) {
            mSelectedIndex = index;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            if (convertView == null) {
                convertView = inflateViews(viewGroup);
            }

            ViewHolder viewHolder = (ViewHolder) convertView.getTag();

            SearchResultItem searchItem = getItem(i);

            String imageUrl = searchItem.getImageUrl();

            // Clears any image still on a recycled row before a new one is requested, so a row
            // without a URL never shows the previous row's picture.
            viewHolder.imageView.setImageUrl(null, null);
            if (!TextUtils.isEmpty(imageUrl)) {
                viewHolder.imageView.setImageUrl(imageUrl, ImageLoadingManager.getImageLoader());
                viewHolder.imageOverlayText.setText(null);
            } else {
                // With no image URL, a placeholder built from the item name is shown in the
                // overlay text instead.
                viewHolder.imageOverlayText.setText(DBProductService.placeholderFromName(searchItem.getName()));
            }

            viewHolder.textView.setText(searchItem.getName());

            // The subtitle grows one line per present field, for example an item with a menu and a
            // price gives three lines: sku, menu, price.
            String subText = "sku: " + searchItem.getSku();
            if (!TextUtils.isEmpty(searchItem.getProductCode()) && !TextUtils.isEmpty(mMessage)) {
                subText += "\nproduct code: " + searchItem.getProductCode();
            }

            DBMenu menu = searchItem.getMenu();

            // A menu takes precedence: the category line is added only for items with no menu.
            if (menu != null) {
                String menuName = menu.menuName;
                // For an unavailable menu the availability description is appended straight after
                // the menu name.
                if (!menu.isMenuAvailable()) {
                    menuName += menu.getAvailabilityDescription();
                }

                subText += "\nmenu: " + menuName;

            } else if (!TextUtils.isEmpty(searchItem.getCategoryName())) {
                subText += "\ncategory: " + searchItem.getCategoryName();
            }

            if (searchItem.getPrice() != null) {
                subText += "\nprice: " + Money.formatCurrency(searchItem.getPrice().doubleValue());
            }
            viewHolder.subTextView.setText(subText);

            // Both branches set the background, because recycled rows may still carry the
            // highlight.
            if (mSelectedIndex == i) {
                convertView.setBackgroundColor(mSelectedColor);
            } else {
                convertView.setBackgroundColor(Color.TRANSPARENT);
            }

            // This list reuses the matrix-combination row layout but has no sale or quantity
            // display, so both are hidden on every bind.
            viewHolder.saleLabelTextView.setVisibility(View.GONE);
            viewHolder.quantityStepper.setVisibility(View.GONE);

            return convertView;
        }

        private View inflateViews(ViewGroup parent) {
            // Builds a row and caches its child views in a ViewHolder stored as the view's tag,
            // which getView reads back for recycled rows.
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            View view = inflater.inflate(R.layout.item_matrix_combination, parent, false);

            ViewHolder viewHolder = new ViewHolder();
            viewHolder.imageView = (NetworkImageView) view.findViewById(R.id.itemImageView);
            viewHolder.imageOverlayText = (TextView) view.findViewById(R.id.imageTextOverlay);
            viewHolder.textView = (TextView) view.findViewById(R.id.itemTitle);
            viewHolder.subTextView = (TextView) view.findViewById(R.id.itemSubtitle);
            viewHolder.saleLabelTextView = (TextView) view.findViewById(R.id.saleLabelTextView);
            viewHolder.quantityStepper = (StepperNumberInputFromItem) view.findViewById(R.id.itemQuantity);

            view.setTag(viewHolder);

            return view;
        }
    }

    public interface EventListener {
        void onProductServiceSelected(final DBProductService productServiceItem);
    }
}
