/*
 * Binds related product items to rows that show the product name and, while the row view is
 * selected, a quantity with plus and minus buttons. The buttons change the quantity field directly
 * on the item objects from the supplied list. The whole adapter is then redrawn, so the caller's
 * list holds the new quantities. The minus button never takes a quantity below 1.
 */
package com.velmeren.UI.Shared.Forms.Specific.Helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.Menu.DBMenuProduct;
import com.velmeren.R;

import java.util.List;

public class RelatedProductsAdapter  extends RecyclerView.Adapter<RelatedProductsAdapter.ViewHolder> {
    private final Context mContext;
    /**
     * Same list as passed in, so quantity changes made here are visible to whoever owns it.
     */
    private final List<DBMenuProduct.RelatedProductItem> mProducts;

    public RelatedProductsAdapter(Context context, List<DBMenuProduct.RelatedProductItem> items) {
        this.mContext = context;
        this.mProducts = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_menu_related_product, parent, false);
        return new RelatedProductsAdapter.ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final DBMenuProduct.RelatedProductItem product = mProducts.get(position);
        // Selection is read from the row view's own selected flag, not from the product, so it
        // follows whatever sets that flag on the view.
        final Boolean isProductSelected = holder.itemView.isSelected();
        final String name = product.name;

        holder.quantityTextView.setText(String.valueOf(product.quantity));

        holder.title.setText(name);
        // The detail line is always hidden, and the title gets up to three lines instead.
        holder.detail.setVisibility(View.GONE);
        holder.title.setMaxLines(3);

        holder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item is changed in place, and notifyDataSetChanged rebinds every row so the
                // quantity text shows the new number.
                product.quantity++;
                notifyDataSetChanged();
            }
        });

        holder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Floor at 1: a quantity of 1 goes to 0 and is reset to 1, and a stored zero or
                // negative quantity also becomes 1 after a tap.
                product.quantity--;

                if (product.quantity <= 0) {
                    product.quantity = 1;
                }

                notifyDataSetChanged();
            }
        });

        // The quantity text is GONE and frees its space, while the buttons are INVISIBLE and keep
        // theirs, so hiding them does not shift the title.
        holder.quantityTextView.setVisibility(isProductSelected ? View.VISIBLE : View.GONE);
        holder.buttonsContainer.setVisibility(isProductSelected ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public int getItemCount() {
        return mProducts.size();
    }

    /**
     * Looks up each row's views once when the holder is created.
     */
    static public class ViewHolder extends RecyclerView.ViewHolder {
        final public TextView title;
        final public TextView detail;
        final public TextView quantityTextView;
        final ViewGroup contentContainer;
        final ViewGroup textContainer;
        final ViewGroup buttonsContainer;
        final public View plusButton;
        final public View minusButton;

        public ViewHolder(View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title_text_view);
            detail = itemView.findViewById(R.id.detail_text_view);
            quantityTextView = itemView.findViewById(R.id.quantityTextView);
            contentContainer = itemView.findViewById(R.id.content_container);
            textContainer = itemView.findViewById(R.id.text_container);
            buttonsContainer = itemView.findViewById(R.id.buttons_container);
            plusButton = itemView.findViewById(R.id.plusButton);
            minusButton = itemView.findViewById(R.id.minusButton);
        }
    }
}
