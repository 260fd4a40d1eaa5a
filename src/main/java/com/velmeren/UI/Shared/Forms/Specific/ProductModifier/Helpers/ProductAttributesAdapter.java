/*
 * Shows product attributes as rows with their name and, for positive prices only, a "+" currency
 * line.
 */
package com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.DBProductAttributesMap;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.ExpandableItems;

import java.util.List;

public class ProductAttributesAdapter extends ExpandableItems.ItemsAdapter<DBProductAttributesMap, ProductAttributesAdapter.ViewHolder> {
    public ProductAttributesAdapter(Context context, List<DBProductAttributesMap> items) {
        super(context, items);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.item_product_modifier, parent, false);
        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DBProductAttributesMap modifier = mItems.get(position);

        String title = modifier.name;
        String detail = null;
        // Zero or negative prices get no line, so the title may use three lines instead of two.
        if (modifier.price > 0) {
                detail = "+" + Money.formatCurrency(modifier.price);
        }

        holder.title.setText(title);
        holder.detail.setText(detail);
        holder.detail.setVisibility(detail == null ? View.GONE : View.VISIBLE);
        holder.title.setMaxLines(detail == null ? 3 : 2);
        // Rows follow the adapter's enabled flag on every bind.
        holder.itemView.setEnabled(mIsEnabled);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView detail;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title_text_view);
            detail = (TextView) itemView.findViewById(R.id.detail_text_view);
        }
    }
}
