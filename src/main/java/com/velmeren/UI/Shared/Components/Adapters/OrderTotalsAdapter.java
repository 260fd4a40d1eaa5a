/*
 * Shows an order's totals in a ListView, either collapsed to the last total only or expanded to
 * all of them, with per-row switches and buttons whose actions go to an EventListener. The totals
 * are copied from the order only in the overridden notifyDataSetChanged, so the list has no rows
 * until that is first called. getCount and getItem read the expanded flag to decide which totals
 * appear. getView inflates one of two layouts by view type, fills the ViewHolder and wires the
 * switch, info and refresh controls. The expand button on the TOTAL row flips the flag and
 * re-reads the totals.
 */
package com.velmeren.UI.Shared.Components.Adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;

import it.sephiroth.android.library.tooltip.Tooltip;

import java.util.ArrayList;
import java.util.List;

public class OrderTotalsAdapter extends BaseAdapter  {
    /**
     * Caches a row's child views once per inflated row; a field is null when the inflated layout
     * has no view with its id, since findViewById returns null then.
     */
    public static class ViewHolder {
        public TextView totalNameTextView;
        public TextView totalSumTextView;
        public Button expandOrderTotalsButton;
        public SwitchCompat toggleSwitch;
        public MaterialGlyphButton infoButton;
        public MaterialGlyphButton refreshButton;
        public ProgressBar chargeButtonProgressBar;
    }

    /**
     * Callbacks the adapter hands work to: binding a row, row clicks, switch changes, refresh
     * clicks, and a query for each row type's switch visibility.
     */
    public interface EventListener {
        void onItemBind(ViewHolder holder, DBOrder.OrderTotal orderTotal);
        void onItemClicked(View itemView, DBOrder.OrderTotal.Type orderType);
        void onSwitchChecked(DBOrder.OrderTotal.Type orderType, CompoundButton buttonView, boolean isChecked);
        int getSwitchVisibility(DBOrder.OrderTotal.Type orderType);
        void onRefreshButtonClicked(DBOrder.OrderTotal.Type orderType);
    }

    /**
     * View type of the row whose total has type TOTAL; every other row uses type 1, which is why
     * getViewTypeCount returns 2.
     */
    private static final int TOTAL_VIEW_TYPE = 0;

    private final DBOrder mOrder;
    private EventListener eventListener;
    /**
     * False shows only the last total; the expand button on the TOTAL row flips it.
     */
    private boolean isTotalsExpanded = false;
    /**
     * Stays empty until notifyDataSetChanged copies the order's totals into it.
     */
    private List<DBOrder.OrderTotal> mTotals = new ArrayList<>();
    /**
     * Tooltip opened from the discount row's info button, kept so toggling the expanded state can
     * dismiss it.
     */
    private Tooltip.TooltipView mToolTipView;

    public OrderTotalsAdapter(DBOrder order, EventListener eventListener) {
        mOrder = order;
        setEventListener(eventListener);
    }

    public void setEventListener(EventListener eventListener) {
        this.eventListener = eventListener;
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    @Override
    public void notifyDataSetChanged() {
        // Re-reads the totals before the list redraws, so changes to the order show up only after
        // this call.
        mTotals = mOrder.getOrderTotals();
        super.notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        DBOrder.OrderTotal item = getItem(position);
        return item.getType() == DBOrder.OrderTotal.Type.TOTAL ? TOTAL_VIEW_TYPE : 1;
    }

    @Override
    public boolean isEnabled(int position) {
        // Turns off ListView item clicks and selection for every row; clicks instead reach the
        // listener set on each row in getView.
        return false;
    }

    @Override
    public int getCount() {
        // Example: with four totals the count is 1 while collapsed and 4 once expanded; an empty
        // list gives 0 either way.
        if (!isTotalsExpanded && mTotals.size() > 0) {
            return 1;
        }

        return mTotals.size();
    }

    @Override
    public DBOrder.OrderTotal getItem(int position) {
        // When collapsed only the last (grand total) row is shown
        if (!isTotalsExpanded && mTotals.size() > 0) {
            // Position is ignored here: with four totals, getItem(0) returns the fourth.
            return mTotals.get(mTotals.size() - 1);
        }

        if (position >= mTotals.size()) {
            return null;
        }

        return mTotals.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // ListView hands back only a view of the same view type, so a reused view's holder matches
        // the layout chosen for this position.
        if (convertView == null) {
            convertView = inflateViews(parent, position);
        }

        ViewHolder holder = (ViewHolder)convertView.getTag();
        final DBCompany company = DBCompany.currentCompany();

        final DBOrder.OrderTotal item = getItem(position);
        final DBOrder.OrderTotal.Type itemType = item.getType();

        final String itemName = item.getTitle();
        final String itemValue = Money.formatCurrency(item.getValue().doubleValue());

        holder.totalNameTextView.setText(itemName);
        holder.totalSumTextView.setText(itemValue);

        // The listener sees the holder after the name and sum are set and before the controls
        // below are wired.
        eventListener.onItemBind(holder, item);

        final boolean isTotalsRow = getItemViewType(position) == TOTAL_VIEW_TYPE;
        final boolean isTaxRow = itemType == DBOrder.OrderTotal.Type.TAX;
        final boolean isDiscountRow = itemType == DBOrder.OrderTotal.Type.DISCOUNT;
        // The refresh button is shown only on the tax row, and only when a current company exists
        // and its tax flag is set.
        final boolean showRefreshButton = isTaxRow && company != null && company.useAvalaraTax;
        final boolean isCdpRow = item.getType() == DBOrder.OrderTotal.Type.CDP;

        // Set on every bind so a reused row reports the type of the item it now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventListener.onItemClicked(v, item.getType());
            }
        });

        // The TOTAL row returns early, so switch, info and refresh visibility is only ever set on
        // other rows.
        if (isTotalsRow) {
            holder.expandOrderTotalsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any open tooltip is dismissed on toggle, because collapsing removes the rows
                    // it may be anchored to.
                    isTotalsExpanded = !isTotalsExpanded;
                    if (mToolTipView != null && mToolTipView.isShown()) {
                        mToolTipView.hide();
                        mToolTipView = null;
                    }
                    notifyDataSetChanged();
                }
            });

            // Expanded shows the ic_expand_more glyph and collapsed shows ic_expand_less.
            holder.expandOrderTotalsButton.setText(isTotalsExpanded ? R.string.ic_expand_more : R.string.ic_expand_less);
            return convertView;
        } else {
            if (isTaxRow) {
                // The switch is on when the order is not tax exempt.
                setupToggleSwitch(!getOrder().isTaxExempt(), itemType, holder.toggleSwitch);
            }

            if (isDiscountRow) {
                // The switch is on when automated discounts are not disabled.
                setupToggleSwitch(!getOrder().isDisableAutomatedDiscounts(), itemType, holder.toggleSwitch);
                holder.infoButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mToolTipView = ICAlertDialog.showTooltip(v, "This toggle affects only automated discounts");
                    }
                });
            }

            if (showRefreshButton) {
                holder.refreshButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        eventListener.onRefreshButtonClicked(itemType);
                    }
                });
            }

            if (isCdpRow) {
                setupToggleSwitch(getOrder().cdpEnabled, itemType, holder.toggleSwitch);
            }

            // The listener decides switch visibility for every non-total row, whatever its type.
            holder.toggleSwitch.setVisibility(eventListener.getSwitchVisibility(itemType));
            holder.infoButton.setVisibility(isDiscountRow ? View.VISIBLE : View.GONE);
            holder.refreshButton.setVisibility(showRefreshButton ? View.VISIBLE : View.GONE);
        }

        // Reassigns the row's own layout params, which makes the row request a new layout.
        convertView.setLayoutParams((AbsListView.LayoutParams)convertView.getLayoutParams());
        return convertView;
    }

    /**
     * Chooses the layout from the view type at this position and stores a new holder in the view's
     * tag so getView can read it back on reuse.
     */
    private View inflateViews(ViewGroup parent, final int position) {
        View rowView;
        final int viewType = getItemViewType(position);

        if (viewType == TOTAL_VIEW_TYPE) {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_order_total, parent, false);

        } else {
            rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_of_orders_total, parent, false);
        }

        ViewHolder holder = new ViewHolder();
        holder.totalNameTextView = rowView.findViewById(R.id.totalNameTextView);
        holder.totalSumTextView = rowView.findViewById(R.id.totalSumTextView);
        holder.expandOrderTotalsButton = rowView.findViewById(R.id.expandOrderTotalsButton);
        holder.toggleSwitch = rowView.findViewById(R.id.switch_control);
        holder.infoButton = rowView.findViewById(R.id.info_button);
        holder.refreshButton = rowView.findViewById(R.id.refresh_control);
        holder.chargeButtonProgressBar = rowView.findViewById(R.id.chargeButtonProgressBar);

        rowView.setTag(holder);
        return rowView;
    }

    private void setupToggleSwitch(boolean value, final DBOrder.OrderTotal.Type itemType, SwitchCompat toggleSwitch) {
        // Removing the listener first keeps the setChecked below, including on a reused row, from
        // being reported to onSwitchChecked as a user toggle.
        toggleSwitch.setOnCheckedChangeListener(null);
        toggleSwitch.setChecked(value);

        toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                eventListener.onSwitchChecked(itemType, buttonView, isChecked);
            }
        });
    }
}
