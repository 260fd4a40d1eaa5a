/*
 * Shows the modifiers of a tabbed, sectioned product form as rows, one section at a time, with a
 * price line, a quantity stepper, pizza-side radio buttons and an options popup. Selection state
 * belongs to the base adapter (isItemSelected, selectItem, unselectItem). A row click changes it
 * and then calls bindPizzaSide and updateItemSelection on that same holder, without notifying the
 * adapter. Quantity, pizza side and option value are written straight onto the DBMenuModifier
 * objects, so callers read the choices back from the list they passed in. Without a
 * FragmentManager the options popup never opens.
 */
package com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Adapters;

import android.app.FragmentManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.DB.Models.Menu.DBMenuModifier;
import com.velmeren.DB.Models.Menu.DBMenuModifierOption;
import com.velmeren.DB.Models.Menu.DBMenuModifierSet;
import com.velmeren.DB.Models.Menu.DBOrderItemMenuModifier;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Restaurant.Subpages.Attributes.ModifierOptionsPopupFragment;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.TabSectionsFormItem;
import com.velmeren.isskit.Helpers.ListHelper;

import java.util.List;

public class MenuProductModifiersAdapter extends TabSectionsFormItem.ItemsAdapter<DBMenuModifierSet, DBMenuModifier, MenuProductModifiersAdapter.ViewHolder> {
    /**
     * May be null; showModifierOptions then does nothing.
     */
    private FragmentManager mFragmentManager;

    public MenuProductModifiersAdapter(Context context, List<DBMenuModifier> items, FragmentManager fragmentManager) {
        super(context, items);
        mFragmentManager = fragmentManager;
    }

    @Override
    protected List<DBMenuModifier> getSectionItems(final TabSectionsFormItem.Section section) {
        // Keeps the items whose modifierSetId matches the section's id, so a section with no
        // matching modifiers gives an empty list; a null section gives null rather than a list.
        if (section == null) {
            return null;
        }
        return ListHelper.filter(mItems, new ListHelper.ItemDelegate<DBMenuModifier, Boolean>() {
            @Override
            public Boolean getItem(DBMenuModifier item) {
                return item.modifierSetId == section.getId();
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(mContext).inflate(R.layout.item_new_menu_modifier, parent, false);
        return new ViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Position indexes the current section's filtered list, not the full mItems list.
        final DBMenuModifier modifier = mSectionItems.get(position);

        Integer buttonColor = modifier.buttonColor;
        // A null colour or -1 means no colour. The background is cleared rather than left alone,
        // so a recycled row does not keep the previous modifier's colour.
        if (buttonColor == null || buttonColor == -1) {
            holder.buttonColorView.setBackground(null);
        } else {
            holder.buttonColorView.setBackgroundColor(buttonColor);
        }

        String title = modifier.getDisplayName();
        String detail = null;
        // The sign comes from the price and the magnitude from Math.abs. For example, price -1.5
        // with priceType 2 becomes "-", then formatDecimal(1.5), then "%". Any other priceType is
        // formatted as currency. A null or zero price leaves detail null, so no price line is
        // shown.
        if (modifier.price != null && modifier.price != 0) {
            String pricePrefix = modifier.price.doubleValue() > 0 ? "+" : "-";
            if (modifier.priceType == 2) {
                detail = pricePrefix + Money.formatDecimal(Math.abs(modifier.price)) + "%";
            } else {
                detail = pricePrefix + Money.formatCurrency(Math.abs(modifier.price));
            }
        }

        holder.quantityTextView.setText(Integer.toString(modifier.quantity));

        holder.title.setText(title);
        holder.detail.setText(detail);
        holder.detail.setVisibility(detail == null ? View.GONE : View.VISIBLE);
        // Without a price line the title may use three lines instead of two.
        holder.title.setMaxLines(detail == null ? 3 : 2);
        holder.itemView.setEnabled(mIsEnabled);

        holder.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // There is no upper bound here. notifyDataSetChanged rebinds every row so the new
                // count is shown, and the change is then reported through
                // notifyItemSelectionChange.
                modifier.quantity += 1;
                notifyDataSetChanged();
                notifyItemSelectionChange();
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
                notifyItemSelectionChange();
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click toggles selection. The options popup opens only when the row becomes
                // selected and the modifier requires an option. The holder is then refreshed
                // directly instead of through a rebind.
                if (isItemSelected(modifier)) {
                    unselectItem(modifier);
                } else {
                    selectItem(modifier);
                    if(modifier.requireModifierOption) {
                        showModifierOptions(modifier);
                    }
                }
                bindPizzaSide(holder, modifier);
                updateItemSelection(holder, modifier);
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // A long press only reopens options on a selected row. The press is consumed
                // either way.
                if (view.isSelected()) {
                    showModifierOptions(modifier);
                }
                return true;
            }
        });

        holder.pizzaSideLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pizza side handlers only store the side's id on the modifier; the row is not
                // rebound.
                modifier.pizzaSide = DBOrderItemMenuModifier.PizzaSide.Left.getId();
            }
        });

        holder.pizzaSideWhole.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modifier.pizzaSide = DBOrderItemMenuModifier.PizzaSide.Whole.getId();
            }
        });

        holder.pizzaSideRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                modifier.pizzaSide = DBOrderItemMenuModifier.PizzaSide.Right.getId();
            }
        });

        // The option line shows when the modifier has an option id and a non-empty value list; its
        // text is not set here.
        boolean hasOption = modifier.modifierOptionId != null && !TextUtils.isEmpty(modifier.modifierOptionValues);
        holder.optionTextView.setVisibility(hasOption ? View.VISIBLE : View.GONE);

        bindPizzaSide(holder, modifier);
        updateItemSelection(holder, modifier);
    }

    /**
     * Applies only to modifiers from pizza-item sets. An unselected modifier has its side cleared.
     * A selected one gets Whole when its side is null or fromId returns null for the stored id.
     * The resolved id is written back, so the modifier always holds a side the radio buttons can
     * show.
     */
    private void bindPizzaSide(ViewHolder holder, DBMenuModifier modifier) {
        boolean isPizzaItem = DBMenuModifierSet.Type.PizzaItem == modifier.modifierSetType;
        if (!isPizzaItem) {
            return;
        }
        if (!isItemSelected(modifier)) {
            modifier.pizzaSide = null;
            return;
        }
        DBOrderItemMenuModifier.PizzaSide pizzaSide = modifier.pizzaSide == null ?
                DBOrderItemMenuModifier.PizzaSide.Whole : DBOrderItemMenuModifier.PizzaSide.fromId(modifier.pizzaSide);
        if (pizzaSide == null) {
            pizzaSide = DBOrderItemMenuModifier.PizzaSide.Whole;
        }
        modifier.pizzaSide = pizzaSide.getId();

        switch (pizzaSide) {
            case Left:
                holder.pizzaSideLeft.setChecked(true);
                break;
            case Whole:
                holder.pizzaSideWhole.setChecked(true);
                break;
            case Right:
                holder.pizzaSideRight.setChecked(true);
                break;
        }
    }

    /**
     * Opens only when a fragment manager, an option id, a non-empty value list and an option name
     * are all present. The option record is loaded by id and the current value is preselected. The
     * listener writes the chosen value onto the modifier without notifying the adapter, so the row
     * is not redrawn.
     */
    private void showModifierOptions(DBMenuModifier modifier) {
        if (mFragmentManager != null
                && modifier.modifierOptionId != null
                && !TextUtils.isEmpty(modifier.modifierOptionValues)
                && !TextUtils.isEmpty(modifier.modifierOptionName)
            ) {

            DBMenuModifierOption modifierOption = DBMenuModifier.findById(DBMenuModifierOption.class, modifier.modifierOptionId);
            ModifierOptionsPopupFragment fragment = new ModifierOptionsPopupFragment();
            fragment.setModifierOption(modifierOption);
            fragment.setSelectedOption(modifier.modifierOptionValue);
            fragment.setEventListener(new ModifierOptionsPopupFragment.EventListener() {
                @Override
                public void onOptionSelected(String optionValue) {
                    modifier.modifierOptionValue = optionValue;
                }
            });
            fragment.show(mFragmentManager, ModifierOptionsPopupFragment.class.getName());
        }
    }

    private void updateItemSelection(ViewHolder holder, DBMenuModifier modifier) {
        boolean isSelected = isItemSelected(modifier);
        boolean isPizza = DBMenuModifierSet.Type.PizzaItem == modifier.modifierSetType;
        // The quantity count shows only for selected, quantity-enabled, non-pizza modifiers.
        boolean showQuantity = modifier.enableQuantitySelection && !isPizza && isSelected;
        boolean showPizzaSides = isPizza && isSelected;

        holder.itemView.setSelected(isSelected);
        holder.quantityTextView.setVisibility(showQuantity ? View.VISIBLE : View.GONE);
        // The buttons are VISIBLE with the quantity count and GONE on selected pizza rows, where
        // the side buttons take their place. Otherwise they are INVISIBLE, so unselected rows keep
        // the same width.
        holder.buttonsContainer.setVisibility(showQuantity ? View.VISIBLE : (showPizzaSides ? View.GONE : View.INVISIBLE));
        holder.pizzaSidesContainer.setVisibility(showPizzaSides ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks up every child view once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final View buttonColorView;
        public final TextView title;
        public final TextView detail;
        public final TextView quantityTextView;
        public final TextView optionTextView;
        public final ViewGroup contentContainer;
        public final ViewGroup textContainer;
        public final ViewGroup buttonsContainer;
        public final View plusButton;
        public final View minusButton;
        public final ViewGroup pizzaSidesContainer;
        public final RadioButton pizzaSideLeft;
        public final RadioButton pizzaSideWhole;
        public final RadioButton pizzaSideRight;

        public ViewHolder(View itemView) {
            super(itemView);
            buttonColorView = itemView.findViewById(R.id.button_color);
            title = (TextView) itemView.findViewById(R.id.title_text_view);
            detail = (TextView) itemView.findViewById(R.id.detail_text_view);
            quantityTextView = (TextView) itemView.findViewById(R.id.quantityTextView);
            optionTextView = (TextView) itemView.findViewById(R.id.optionTextView);
            contentContainer = (ViewGroup) itemView.findViewById(R.id.content_container);
            textContainer = (ViewGroup) itemView.findViewById(R.id.text_container);
            buttonsContainer = (ViewGroup) itemView.findViewById(R.id.buttons_container);
            plusButton = itemView.findViewById(R.id.plusButton);
            minusButton = itemView.findViewById(R.id.minusButton);
            pizzaSidesContainer = (ViewGroup) itemView.findViewById(R.id.pizza_sides_container);
            pizzaSideLeft = (RadioButton) itemView.findViewById(R.id.pizza_side_left);
            pizzaSideWhole = (RadioButton) itemView.findViewById(R.id.pizza_side_whole);
            pizzaSideRight = (RadioButton) itemView.findViewById(R.id.pizza_side_right);
        }
    }
}
