/*
 * Binds menu modifiers for an expandable list, covering the whole mItems list with no sections.
 * Each row shows its price line, a quantity stepper and the chosen option value. Visibility
 * depends on the row view's own selected flag, which nothing in this class sets. A long press on a
 * selected row opens a dialog listing the modifier's option values; the choice is stored on the
 * modifier and every row is rebound.
 */
package com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.ExpandableItems;

import java.util.ArrayList;
import java.util.List;

public class MenuProductModifiersAdapter extends ExpandableItems.ItemsAdapter<DBMenuModifier, MenuProductModifiersAdapter.ViewHolder> {

    public MenuProductModifiersAdapter(Context context, List<DBMenuModifier> items) {
        super(context, items);
    }

    @Override
    public MenuProductModifiersAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.item_menu_modifier, parent, false);
        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final DBMenuModifier modifier = mItems.get(position);

        // Read from the recycled row view, so the visibility rules below follow whatever selected
        // state the view already carries.
        Boolean isSelected = holder.itemView.isSelected();

        String title = modifier.getDisplayName();
        String detail = null;
        // Same sign and format rule as the tab adapter: priceType 2 is shown as a percentage,
        // anything else as currency, and a null or zero price shows no line.
        if (modifier.price != null && modifier.price != 0) {
            if (modifier.priceType == 2) {
                detail = (modifier.price.doubleValue() > 0 ? "+" : "-") + Money.formatDecimal(Math.abs(modifier.price)) + "%";
            } else {
                detail = (modifier.price.doubleValue() > 0 ? "+" : "-") + Money.formatCurrency(Math.abs(modifier.price));
            }
        }

        holder.quantityTextView.setText(Integer.toString(modifier.quantity));
        // Set even when the option line ends up hidden below.
        holder.optionTextView.setText(modifier.modifierOptionValue);

        holder.title.setText(title);
        holder.detail.setText(detail);
        holder.detail.setVisibility(detail == null ? View.GONE : View.VISIBLE);
        holder.title.setMaxLines(detail == null ? 3 : 2);
        holder.itemView.setEnabled(mIsEnabled);

        holder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                modifier.quantity += 1;
                notifyDataSetChanged();
            }
        });

        holder.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Quantity never drops below 1: pressing minus at 1 gives 0, which is reset to 1.
                modifier.quantity -= 1;
                if(modifier.quantity <= 0) {
                    modifier.quantity = 1;
                }
                notifyDataSetChanged();
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Returns false when these conditions fail, so the long press is not consumed.
                if (view.isSelected()
                        && modifier.modifierOptionId != null
                        && !TextUtils.isEmpty(modifier.modifierOptionValues)
                        && !TextUtils.isEmpty(modifier.modifierOptionName)
                ) {
                    // "None" takes index 0 and the values follow, split on ", " exactly. For
                    // example, "Small, Large" gives None, Small, Large; "A,B" stays a single
                    // entry.
                    final List<String> optionsToShow = new ArrayList<String>();
                    optionsToShow.add("None");
                    for(String value : modifier.modifierOptionValues.split(", ")) {
                        optionsToShow.add(value);
                    }
                    final String[] realOptions = optionsToShow.toArray(new String[optionsToShow.size()]);

                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                    builder.setTitle(modifier.modifierOptionName);
                    builder.setItems(realOptions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Index 0 clears the option. Any other index maps straight into
                            // realOptions, because the dialog shows that same array.
                            if(which == 0) {
                                modifier.modifierOptionValue = null;
                            } else {
                                modifier.modifierOptionValue = realOptions[which];
                            }
                            // Rebinds the rows so the new option text and its visibility are
                            // shown.
                            notifyDataSetChanged();
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    return true;
                }
                return false;
            }
        });

        final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)holder.textContainer.getLayoutParams();
        holder.textContainer.setLayoutParams(layoutParams);
        holder.quantityTextView.setVisibility(modifier.enableQuantitySelection && isSelected ? View.VISIBLE : View.GONE);
        // The option line needs an option id, a non-empty chosen value and a selected row.
        holder.optionTextView.setVisibility(modifier.modifierOptionId != null && !TextUtils.isEmpty(modifier.modifierOptionValue) && isSelected ? View.VISIBLE : View.GONE);
        holder.buttonsContainer.setVisibility(modifier.enableQuantitySelection && isSelected ? View.VISIBLE : View.GONE);
    }

    /**
     * The layout must use LinearLayout and Button for these ids, or the casts throw
     * ClassCastException.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final TextView title;
        public final TextView detail;
        public final TextView quantityTextView;
        public final TextView optionTextView;
        public final LinearLayout contentContainer;
        public final LinearLayout textContainer;
        public final LinearLayout buttonsContainer;
        public final Button plusButton;
        public final Button minusButton;

        public ViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title_text_view);
            detail = (TextView) itemView.findViewById(R.id.detail_text_view);
            quantityTextView = (TextView) itemView.findViewById(R.id.quantityTextView);
            optionTextView = (TextView) itemView.findViewById(R.id.optionTextView);
            contentContainer = (LinearLayout) itemView.findViewById(R.id.content_container);
            textContainer = (LinearLayout) itemView.findViewById(R.id.text_container);
            buttonsContainer = (LinearLayout) itemView.findViewById(R.id.buttons_container);
            plusButton = (Button) itemView.findViewById(R.id.plusButton);
            minusButton = (Button) itemView.findViewById(R.id.minusButton);
        }
    }
}
