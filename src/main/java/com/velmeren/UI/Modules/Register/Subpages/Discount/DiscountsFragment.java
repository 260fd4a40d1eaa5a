/*
 * Shows the register's discount tiles as a searchable grid and keeps two kinds of selection:
 * order-level discounts in one list, and per-item discounts keyed by order item. Taps, plus/minus
 * buttons, coupon searches and the manual-discount dialog change these lists; each change calls
 * back to the host through onDiscountsChanged and then redraws the grid. invalidateView clears the
 * grid's checked states, and bindView sets them again from the selection, so the lists and not the
 * grid hold the truth. When the manual discount is enabled, an extra tile after the database rows
 * is drawn by the adapter itself. Long presses in order-level mode open a picker that moves a
 * discount onto chosen order items with per-item counts.
 */
package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBDiscount;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderDiscount;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.PincodeAuth.PincodeDialog;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.SearchableCursorFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public class DiscountsFragment extends SearchableCursorFragment implements SearchLayout.SearchListener {

    /**
     * Host callbacks: onDiscountsChanged after the selection changes here, and applyDiscount for a
     * coupon match found in self-ordering mode.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onDiscountsChanged(boolean animated);
        void applyDiscount(DBDiscount discount);
    }

    private GridView mDiscountsGridView;
    private TextView mTopHintTextView;
    private EditText mSearchEditText;
    private DBOrder mOrder;
    /**
     * Decides how the grid behaves: long presses work only in AssignedToOrder mode, and the
     * no-stacking check in hasAppliedDiscounts looks at the other level.
     */
    private DBOrderDiscount.AssignmentType mDiscountLevel;
    private boolean mDisableDiscountSelection;
    private DBOrderItem mOrderItem;
    private boolean mShowSimpleDiscount;
    /**
     * Read again in onCreateView, so the grid's choice mode and the stacking rules match the
     * company setting each time the view is built.
     */
    private boolean mAllowDiscountStacking = DBCompany.isDiscountStackingAllowed();
    private String mDiscountsFilter;

    /**
     * Order-level selection. With stacking on it may hold the same discount more than once, one
     * entry per applied copy, and copies are kept next to each other.
     */
    private List<DBDiscount> mSelectedDiscounts = new ArrayList<>();

    /**
     * Only order items that allow discounts get an entry; each value lists the discounts applied
     * to that item, with repeats for stacked copies.
     */
    private Map<DBOrderItem, List<DBDiscount>> mDiscountsForOrderItems = new HashMap<>();

    /**
     * Colours already parsed, per discount. The map is replaced when a discount data change
     * broadcast arrives, so edited colours are parsed again.
     */
    private Map<DBDiscount, Integer> mDiscountColors = new HashMap<>();

    /**
     * Returns the live list. selectDiscount and selectDiscounts swap in a new list, so a reference
     * kept by a caller does not see later swaps.
     */
    public List<DBDiscount> getDiscounts() { return mSelectedDiscounts; }

    public Map<DBOrderItem, List<DBDiscount>> getOrderItemsDiscounts() { return mDiscountsForOrderItems; }

    /**
     * Does nothing when no listener is attached.
     */
    private void onDiscountsChanged(boolean animated) {
        if (getListener() != null) {
            getListener().onDiscountsChanged(animated);
        }
    }

    /**
     * The list is copied, so later changes by the caller do not reach this fragment.
     */
    public void setSelectedDiscounts(List<DBDiscount> discounts) {
        selectDiscounts(discounts);
        invalidateView();
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    /**
     * Rebuilds the item map from the order's current applied discounts, leaving out items that do
     * not allow discounts. A null order leaves the map empty. Call this before any long press,
     * because getOrderItemsForDiscount reads the order without a null check.
     */
    public void setOrder(DBOrder order) {

        mOrder = order;
        mDiscountsForOrderItems.clear();
        if (mOrder == null) {
            mDiscountsForOrderItems.clear();
        } else {
            for (DBOrderItem orderItem : mOrder.getItems()) {
                if (!orderItem.isDiscountAllowed()) continue;
                mDiscountsForOrderItems.put(orderItem, orderItem.getAppliedDiscounts());
            }
        }
        invalidateView();
    }

    /**
     * Only used by getCursorRequest: while a single order item is set, Astro discounts are
     * filtered out of the grid.
     */
    public void setOrderItem(DBOrderItem orderItem) {
        mOrderItem = orderItem;
    }

    /**
     * Turning selection off also turns the manual tile off. Turning it back on does not bring the
     * tile back until onCreateView reads the company setting again.
     */
    public void setDisableDiscountSelection(boolean disableDiscountSelection) {
        mDisableDiscountSelection = disableDiscountSelection;
        mShowSimpleDiscount = mShowSimpleDiscount && !mDisableDiscountSelection;
        invalidateView();
    }

    public boolean isDiscountSelectionDisabled() {
        return mDisableDiscountSelection;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        DBCompany company = DBCompany.currentCompany();
        // Shown only when the current company exists and enables the simple discount;
        // setDisableDiscountSelection can still turn it off later.
        mShowSimpleDiscount = company != null && company.enableSimpleDiscount;
        mAllowDiscountStacking = DBCompany.isDiscountStackingAllowed();

        View view = inflater.inflate(R.layout.fragment_discount, container, false);

        mDiscountsGridView = view.findViewById(R.id.discountsGridView);
        // Multiple choice lets several tiles show as checked at once while stacking is on;
        // otherwise only one can be checked.
        mDiscountsGridView.setChoiceMode(mAllowDiscountStacking ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_SINGLE);

        SearchLayout searchLayout = view.findViewById(R.id.searchLayout);
        mSearchEditText = view.findViewById(R.id.searchEditText);
        mTopHintTextView = view.findViewById(R.id.topHintTextView);

        mDiscountsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The manual tile works as a toggle: if a system (manual) discount is already
                // selected, the first one found is removed and the method returns; otherwise a new
                // one is requested through the permission check. Returning right after the remove
                // ends the loop before it goes on over the changed list.
                if (mShowSimpleDiscount && isLastItemPosition(position)) {
                    for (DBDiscount discount : mSelectedDiscounts) {
                        if (discount.isSystemDiscount()) {
                            mSelectedDiscounts.remove(discount);
                            onDiscountsChanged(true);
                            invalidateView();
                            return;
                        }
                    }
                    showSimpleDiscountIfPermissible(false);
                } else {
                    final DBDiscount selectedDiscount = getDiscountFromCursor(position);
                    // Tapping a selected tile removes every copy of that discount, taking the last
                    // one each time until lastIndexOf gives -1. For example, [A, B, A] becomes
                    // [B]. An unselected tile goes through selectDiscount, which checks the
                    // stacking rules.
                    if (mSelectedDiscounts.contains(selectedDiscount)) {
                        int index;
                        while (true) {
                            index = mSelectedDiscounts.lastIndexOf(selectedDiscount);
                            if (index >= 0)
                                 mSelectedDiscounts.remove(index);
                             else
                                 break;
                        }
                    } else {
                        selectDiscount(selectedDiscount);
                    }
                    onDiscountsChanged(true);
                    invalidateView();
                }
            }
        });

        mDiscountsGridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Returning false leaves the long press unhandled, so item-level assignment is
                // only offered while discounts are being set on the whole order.
                if (mDiscountLevel != DBOrderDiscount.AssignmentType.AssignedToOrder) return false;
                // Looks for a manual discount already on any item; if one is found, it is edited
                // in the item picker. Otherwise the manual-discount dialog opens, after the
                // permission check, in item-assignment mode.
                if (mShowSimpleDiscount && isLastItemPosition(position)) {
                    DBDiscount simpleDiscount = null;
                    for (List<DBDiscount> discountList : mDiscountsForOrderItems.values()) {
                        simpleDiscount = ListHelper.firstOrDefault(discountList, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                            @Override
                            public Boolean getItem(DBDiscount item) {
                                return item.isSystemDiscount();
                            }
                        });
                        if (simpleDiscount != null) break;
                    }
                    if (simpleDiscount != null) {
                        selectOrderItemsForDiscount(simpleDiscount);
                    } else {
                        showSimpleDiscountIfPermissible(true);
                    }
                    return true;
                } else {
                    final DBDiscount selectedDiscount = getDiscountFromCursor(position);
                    // Astro discounts, and rows that do not resolve to a discount, cannot be given
                    // to order items.
                    if (selectedDiscount == null || selectedDiscount.getDiscountSource() == DBDiscount.DiscountSource.Astro) {
                        return false;
                    }
                    selectOrderItemsForDiscount(selectedDiscount);
                    return true;
                }
            }
        });

        mDiscountsGridView.setLongClickable(true);

        searchLayout.setSearchListener(this);

        return view;
    }

    /**
     * With stacking on, the discount is appended even if it is already selected, which adds one
     * more copy. With stacking off, an error is shown if discounts exist at the other level;
     * otherwise the selection is replaced by just this discount.
     */
    private void selectDiscount(DBDiscount discount) {
        if (mAllowDiscountStacking) {
            mSelectedDiscounts.add(discount);
        } else {
            if (hasAppliedDiscounts()) {
                ICAlertDialog.error(R.string.discount_stacking_disabled_error_message);
            } else {
                mSelectedDiscounts = new ArrayList<>(Arrays.asList(discount));
            }
        }
    }

    /**
     * Replaces the whole selection with a copy of the given discounts and redraws the tiles, so
     * each one shows whether it is now selected.
     */
    private void selectDiscounts(List<DBDiscount> discounts) {
        mSelectedDiscounts = new ArrayList<>(discounts);
        invalidateView();
    }

    /**
     * Opens the order-item picker for one discount. Each applicable item starts at the number of
     * copies it already has, counted by id: an item holding [A, A, B] starts at 2 for A. Items the
     * discount does not apply to are never offered, and the method stops early when there are
     * none.
     */
    private void selectOrderItemsForDiscount(final DBDiscount selectedDiscount) {
        List<DBOrderItem> applicableOrderItems = getOrderItemsForDiscount(selectedDiscount);
        if (applicableOrderItems.isEmpty()) {
            return;
        }

        final Map<DBOrderItem, Integer> originalQuantitiesMap = new LinkedHashMap<>();
        for (DBOrderItem orderItem : applicableOrderItems) {
            List<DBDiscount> discounts = mDiscountsForOrderItems.get(orderItem);
            discounts = ListHelper.filter(discounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                @Override
                public Boolean getItem(DBDiscount item) {
                    return Objects.equals(item.id, selectedDiscount.id);
                }
            });

            originalQuantitiesMap.put(orderItem, discounts.size());
        }

        OrderItemsPopup popup = new OrderItemsPopup();
        popup.setOrderItems(originalQuantitiesMap);
        popup.setEventListener(new OrderItemsPopup.EventListener() {
            @Override
            public void onItemsSelected(Map<DBOrderItem, Integer> selectedItems) {

                // The discount moves from order level to item level, so it is taken off the
                // order-level selection first.
                if (mSelectedDiscounts.removeAll(Arrays.asList(selectedDiscount))) {
                    invalidateView();
                }

                // Picked items have their copies moved to the chosen count one step at a time.
                // Going from 2 to 3 inserts A before the last A, so [A, A, B] becomes [A, A, A,
                // B]; going from 2 to 1 removes the last A. Items the picker did not return have
                // every copy with the same id filtered out.
                for (DBOrderItem orderItem : mDiscountsForOrderItems.keySet()) {
                    List<DBDiscount> appliedDiscounts = mDiscountsForOrderItems.get(orderItem);

                    if (selectedItems != null && selectedItems.containsKey(orderItem)) {
                        int quantity = selectedItems.get(orderItem);
                        int originalQuantity = originalQuantitiesMap.get(orderItem);

                        while (quantity != originalQuantity) {
                            if (quantity > originalQuantity) {
                                int index = appliedDiscounts.lastIndexOf(selectedDiscount);
                                if (index >= 0) {
                                    // Inserting at the last index keeps copies of the same
                                    // discount next to each other in the list.
                                    appliedDiscounts.add(index, selectedDiscount);
                                } else {
                                    appliedDiscounts.add(selectedDiscount);
                                }
                                originalQuantity++;
                            } else {
                                appliedDiscounts.remove(appliedDiscounts.lastIndexOf(selectedDiscount));
                                originalQuantity--;
                            }
                        }
                    } else {
                        appliedDiscounts = ListHelper.filter(appliedDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                            @Override
                            public Boolean getItem(DBDiscount item) {
                                return !Objects.equals(item.id, selectedDiscount.id);
                            }
                        });

                        mDiscountsForOrderItems.put(orderItem, appliedDiscounts);
                    }
                }
                invalidateView();
            }
        });

        int quantityLimit = -1;
        // A manual discount or a price override may appear only once per item, and with stacking
        // off every discount is limited to one.
        if (!mAllowDiscountStacking || selectedDiscount.isSystemDiscount() || DBDiscount.AmountType.isPriceOverrideType(selectedDiscount.amountType)) {
            // Only one discount/price override can be applied to an order item
            quantityLimit = 1;
        }
        // With stacking off, no item may take a discount while an order-level discount is selected
        // or any item already has one, so the picker gets a limit of 0.
        if (!mAllowDiscountStacking && (mSelectedDiscounts.size() > 0 || isItemLevelDiscountApplied())) {
            // No more discounts can be applied to an order item.
            quantityLimit = 0;
        }

        popup.setMaxQuantity(quantityLimit);
        popup.show(getChildFragmentManager(), "Select order items for discount");
    }

    /**
     * Checks the other level from the current one: item mode checks the order's applied discounts,
     * and any other mode checks the per-item map. It is used to refuse a new discount when
     * stacking is off.
     */
    private boolean hasAppliedDiscounts() {
        if (mDiscountLevel == DBOrderDiscount.AssignmentType.AssignedToItem) {
            return isOrderLevelDiscountApplied();
        } else {
            return isItemLevelDiscountApplied();
        }
    }

    private boolean isOrderLevelDiscountApplied() {

        DBOrder order = getOrder();
        return order != null && !order.getAppliedDiscounts().isEmpty();
    }

    /**
     * True as soon as any order item in the map has at least one discount.
     */
    public boolean isItemLevelDiscountApplied() {
        List<DBDiscount> nonEmptyDiscounts = ListHelper.firstOrDefault(getOrderItemsDiscounts().values(), new ListHelper.ItemDelegate<List<DBDiscount>, Boolean>() {
            @Override
            public Boolean getItem(List<DBDiscount> discounts) {
                return discounts.size() > 0;
            }
        });

        return nonEmptyDiscounts != null;
    }

    /**
     * Opens the manual-discount dialog only after the permission check passes. On failure, the
     * grid is redrawn so the tile that was tapped shows the unchanged selection again.
     */
    private void showSimpleDiscountIfPermissible(final boolean assignToOrderItems) {

        DBEmployee employee = DBEmployee.getCurrentUser();
        PincodeDialog.runActionWithPermission(employee, DBAccessPermissionRules.APPLY_MANUAL_DISCOUNT_AT_REGISTER, R.string.enter_managers_pincode_to_apply_manual_discount, R.string.user_has_no_permissions_to_apply_manual_discount, new Callback<DBEmployee>() {
            @Override
            public void onSuccess(DBEmployee result) {
                showSimpleDiscount(assignToOrderItems);
            }

            @Override
            public void onError(Exception e) {
                invalidateView();
            }
        }, getFragmentManager());
    }

    private void showSimpleDiscount(boolean assignToOrderItems) {

        // With stacking off, a manual discount cannot be added while discounts exist at the other
        // level.
        if (!mAllowDiscountStacking && hasAppliedDiscounts()) {
            ICAlertDialog.error(R.string.discount_stacking_disabled_error_message);
            return;
        }

        DiscountPopupFragment.EventListener eventListener = new DiscountPopupFragment.EventListener() {
            @Override
            public void onDiscountsSelected(List<DBDiscount> discounts, Map<DBOrderItem, List<DBDiscount>> discountsForItems) {
                // In item-assignment mode, only the first returned discount goes to the item
                // picker. Otherwise the returned discounts are added to the order-level selection
                // when stacking is on, or replace it when stacking is off.
                if (assignToOrderItems) {
                    selectOrderItemsForDiscount(discounts.get(0));
                } else {
                    if (mAllowDiscountStacking) {
                        List<DBDiscount> selectedDiscounts = getDiscounts();
                        // getDiscounts returns the live list, so addAll changes it in place;
                        // selectDiscounts then copies it and redraws.
                        selectedDiscounts.addAll(discounts);
                        selectDiscounts(selectedDiscounts);
                    } else {
                        selectDiscounts(discounts);
                    }
                }
            }

            @Override
            public void onDiscountsChanged(boolean animated) {
                if (getListener() != null) {
                    getListener().onDiscountsChanged(animated);
                }
            }
        };

        // When the popup closes, the selection is set again to itself, which only redraws the
        // tiles.
        DialogInterface.OnDismissListener discountsDownloadedListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                selectDiscounts(getDiscounts());
            }
        };

        SimpleDiscountPopupFragment.show(getChildFragmentManager(), getDiscounts(),
                eventListener,
                discountsDownloadedListener);
    }

    /**
     * Keeps the order's items that have a product, accept this discount and allow discounts at
     * all. Needs a non-null order.
     */
    private List<DBOrderItem> getOrderItemsForDiscount(final DBDiscount discount) {
        DBOrder order = getOrder();
        return ListHelper.filter(order.getItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
            @Override
            public Boolean getItem(DBOrderItem orderItem) {
                return orderItem.productId != null
                        && orderItem.isDiscountApplicable(discount)
                        && orderItem.isDiscountAllowed();
            }
        });
    }

    /**
     * Returns null when no cursor is loaded yet. Otherwise moves the shared cursor to the grid
     * position and loads the discount there.
     */
    private DBDiscount getDiscountFromCursor(int position) {
        Cursor cursor = getCursor();
        if (cursor == null) return null;

        cursor.moveToPosition(position);
        return getDiscountFromCursor(cursor);
    }

    /**
     * The cursor holds only the _id column, as set in getCursorRequest, so the full discount is
     * loaded from the database by id.
     */
    private DBDiscount getDiscountFromCursor(Cursor cursor) {

        int discountId = cursor.getInt(cursor.getColumnIndex("_id"));
        return SyncableEntity.findByField(DBDiscount.class, "_id", discountId);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    /**
     * Does nothing until the view exists. Choices are cleared before notifyDataSetChanged, so
     * bindView and getView can check again only the tiles that are selected now.
     */
    public void invalidateView() {
        if (getView() == null) {
            return;
        }

        DBOrder order = getOrder();
        // The hint is hidden while the order is missing or has no items.
        mTopHintTextView.setVisibility(order == null || order.getItems().isEmpty() ? View.INVISIBLE : View.VISIBLE);

        mDiscountsGridView.setVisibility(mDisableDiscountSelection ? View.GONE : View.VISIBLE);

        if (mDisableDiscountSelection) {
            mTopHintTextView.setText(R.string.discount_code_enter_hint);
        }

        CursorAdapter adapter = getCursorAdapter();
        if (adapter != null) {
            mDiscountsGridView.clearChoices();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // The initial filter is put into the search box once, with the cursor placed at the end,
        // and then cleared so a later resume does not type it again.
        if (!TextUtils.isEmpty(mDiscountsFilter)) {
            mSearchEditText.setText(mDiscountsFilter);
            mSearchEditText.setSelection(mDiscountsFilter.length());
            mDiscountsFilter = null;
        }
    }

    @Override
    public TextView getSearchTextView() {
        return mSearchEditText;
    }

    /**
     * Matches the text anywhere in the name or the coupon code. For example, Bob's becomes Bob''s,
     * giving discountName LIKE '%Bob''s%' OR couponCode LIKE '%Bob''s%'; %% in the format string
     * writes one percent sign.
     */
    @Override
    protected String searchSelectionFromSearchString(String searchString) {
        if (TextUtils.isEmpty(searchString)) {
            return null;
        } else {
            // Quotes are doubled so the text stays inside the SQL string literal
            String escapedSearchString = searchString.replace("'", "''");
            return String.format("discountName LIKE '%%%s%%' OR couponCode LIKE '%%%s%%'", escapedSearchString, escapedSearchString);
        }
    }

    @Override
    protected CursorRequest getCursorRequest() {
        // The same time fills both date checks. A discount is listed only if it has no start date
        // or has started, and has no end date or has not yet ended; a missing or zero date counts
        // as no limit.
        long now = DateUtil.timeInMillis();
        String selection = String.format(Locale.getDefault(), "isDeleted == 0 AND isAutomationEnabled == 0 AND availableOnRegister == 1 AND onlyForMarketing = 0 AND (ifnull(expStartDate, 0) == 0 OR expStartDate <= %d) AND (ifnull(expEndDate, 0) == 0 OR expEndDate >= %d)", now, now);

        DBCompany company = DBCompany.currentCompany();
        if (company == null || !company.enableAstroIntegration || mOrderItem != null) {
            // Astro discounts are excluded when the integration is off or a single order item is being edited
            selection += String.format(Locale.getDefault(), " AND discountSourceId <> %d", DBDiscount.DiscountSource.Astro.getId());
        }

        // When the loyalty program is point based, discounts that have a point cost are left out
        // of the grid.
        if (DBLoyaltyProgram.isPointBasedDiscount()) {
            selection += " AND ifnull(pointCost, -1) == -1";
        }

        // Only _id is read from each row; getDiscountFromCursor loads the rest. Rows are sorted by
        // name, ignoring case.
        String[] projection = new String[] { "_id" };
        return new CursorRequest(DBDiscount.class, projection, selection, null,
                "discountName COLLATE NOCASE");
    }

    @Override
    protected CursorAdapter createCursorAdapter() {
        return new DiscountsCursorAdapter(this, getActivity(), null);
    }

    @Override
    protected AdapterView getAdapterView() {
        return mDiscountsGridView;
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.item_discount, parent, false);
    }

    /**
     * Adds one position after the cursor rows for the manual tile when mShowSimpleDiscount is set;
     * every other position is drawn by the base adapter through bindView.
     */
    public class DiscountsCursorAdapter extends CustomCursorAdapter {

        public DiscountsCursorAdapter(CursorFragment cursorFragment, Context context, Cursor cursor) {
            super(cursorFragment, context, cursor);
        }

        @Override
        public int getCount() {
            // For example, 5 discount rows give a count of 6, and position 5 is the manual tile.
            int count = super.getCount();
            if (mShowSimpleDiscount) count++;
            return count;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The manual tile has no cursor row, so it is built here with a null cursor, and its
            // view holder is cached in the view's tag.
            if (mShowSimpleDiscount && isLastItemPosition(position)) {
                DiscountVH vh;

                if (convertView == null) {
                    convertView = DiscountsFragment.this.createItemView(parent.getContext(), null, parent);
                    vh = new DiscountVH(convertView);
                    convertView.setTag(vh);
                } else {
                    vh = (DiscountVH) convertView.getTag();
                }

                vh.nameTextView.setText(R.string.manual_discount);
                vh.expDateTextView.setVisibility(View.GONE);
                vh.amountTextView.setVisibility(View.INVISIBLE);
                vh.buttonsContainer.setVisibility(View.GONE);
                vh.discountColorView.setVisibility(View.INVISIBLE);

                // The manual tile is checked when any system discount is in the order-level
                // selection.
                boolean selected = false;
                for (DBDiscount discount : mSelectedDiscounts) {
                    if (discount.isSystemDiscount()) {
                        selected = true;
                        break;
                    }
                }
                mDiscountsGridView.setItemChecked(position, selected);

                // The icon shows whether a manual discount sits on any order item; in item mode it
                // is hidden.
                boolean itemLevelDiscount = false;
                for (List<DBDiscount> discountList : mDiscountsForOrderItems.values()) {
                    DBDiscount simpleDiscount = ListHelper.firstOrDefault(discountList, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
                        @Override
                        public Boolean getItem(DBDiscount item) {
                            return item.isSystemDiscount();
                        }
                    });
                    if (simpleDiscount != null) {
                        itemLevelDiscount = true;
                        break;
                    }
                }
                vh.itemLevelIconView.setText(itemLevelDiscount ? R.string.ic_playlist_add_check : R.string.ic_touch_app);

                vh.itemLevelIconView.setVisibility(mDiscountLevel == DBOrderDiscount.AssignmentType.AssignedToItem ? View.INVISIBLE : View.VISIBLE);

                return convertView;
            }

            return super.getView(position, convertView, parent);
        }
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        // The view holder is made once per view and kept in its tag.
        DiscountVH vh = (DiscountVH) view.getTag();

        if (vh == null) {
            vh = new DiscountVH(view);
            view.setTag(vh);
        }

        // A row with no matching discount is left unbound.
        final DBDiscount discount = getDiscountFromCursor(cursor);
        if (discount == null) {
            return;
        }

        bindDiscount(discount, vh);

        // Checked state is set by cursor position, and it depends on the order-level selection,
        // not on item-level use.
        boolean isChecked = mSelectedDiscounts.contains(discount);
        mDiscountsGridView.setItemChecked(cursor.getPosition(), isChecked);
    }

    private void bindDiscount(final DBDiscount discount, final DiscountVH vh) {

        // The label joins the first three characters of the localized expiry word with the end
        // date shown with an abbreviated month.
        String expDateLabel = String.format("%s %s", LocalizationManager.getString(R.string.discount_expires).substring(0, 3), LocalizationManager.formatDate(discount.expEndDate, DateUtils.FORMAT_ABBREV_MONTH));

        vh.nameTextView.setText(discount.getFormattedName());
        vh.amountTextView.setText(discount.getFormattedAmount());
        vh.expDateTextView.setText(expDateLabel);

        vh.expDateTextView.setVisibility(View.VISIBLE);
        vh.amountTextView.setVisibility(View.VISIBLE);

        vh.plusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Plus inserts another copy next to the existing ones. If the discount is not
                // selected, it goes through selectDiscount so the stacking rules still apply.
                int index = mSelectedDiscounts.lastIndexOf(discount);
                if (index >= 0) {
                    mSelectedDiscounts.add(index, discount);
                } else {
                    selectDiscount(discount);
                }

                onDiscountsChanged(true);
                invalidateView();
            }
        });

        vh.minusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minus removes the last copy; the buttons are shown only while the discount is
                // selected, as set in showButtons below.
                int index = mSelectedDiscounts.lastIndexOf(discount);
                mSelectedDiscounts.remove(index);

                onDiscountsChanged(true);
                invalidateView();
            }
        });

        // Quantity buttons are shown only when stacking is on and the discount is selected, is not
        // a price override and is not an unlimited Astro discount.
        boolean showButtons = mAllowDiscountStacking
                && mSelectedDiscounts.contains(discount)
                && !DBDiscount.AmountType.isPriceOverrideType(discount.amountType)
                && !(discount.getDiscountSource() == DBDiscount.DiscountSource.Astro && discount.getLimitationType() == DBDiscount.LimitationType.Unlimited)
                ;

        vh.buttonsContainer.setVisibility(showButtons ? View.VISIBLE : View.GONE);

        // The number shown is how many selected entries share this discount's id; entries with a
        // null id are not counted.
        List<DBDiscount> selectedEntries = ListHelper.filter(mSelectedDiscounts, new ListHelper.ItemDelegate<DBDiscount, Boolean>() {
            @Override
            public Boolean getItem(DBDiscount selectedDiscount) {
                return selectedDiscount.id != null && selectedDiscount.id.equals(discount.id);
            }
        });

        vh.quantityTextView.setText(String.format(Locale.getDefault(), "%d", selectedEntries.size()));

        boolean isItemLevelDiscount = false;
        // Only in order mode does a tile get the blue background and check icon for being on at
        // least one order item.
        if (mDiscountLevel == DBOrderDiscount.AssignmentType.AssignedToOrder) {
            for (Map.Entry<DBOrderItem, List<DBDiscount>> entry : mDiscountsForOrderItems.entrySet()) {
                if (entry.getValue().contains(discount)) {
                    isItemLevelDiscount = true;
                    break;
                }
            }
        }

        vh.itemLevelIconView.setText(isItemLevelDiscount ? R.string.ic_playlist_add_check : R.string.ic_touch_app);
        vh.discountContaiverView.setBackgroundResource(isItemLevelDiscount ? R.drawable.drawable_selector_colored_background_blue_item : R.drawable.drawable_selector_colored_background_light_item);

        boolean hideLevelIcon = mDiscountLevel == DBOrderDiscount.AssignmentType.AssignedToItem || discount.getDiscountSource() == DBDiscount.DiscountSource.Astro;
        vh.itemLevelIconView.setVisibility(hideLevelIcon ? View.INVISIBLE : View.VISIBLE);

        Integer buttonColor = getButtonColor(discount);
        // The colour strip is shown for any colour other than white, which is also the result when
        // no colour is set or it fails to parse.
        vh.discountColorView.setVisibility(buttonColor != Color.WHITE ? View.VISIBLE : View.INVISIBLE);
        vh.discountColorView.setBackgroundColor(buttonColor);
    }

    /**
     * Uses only the low 24 bits of the stored colour, written as six hex digits, so the result is
     * always opaque. For example, 0x12FF8800 becomes #FF8800, which parses to 0xFFFF8800. The
     * result is cached only when the discount has a colour set.
     */
    private Integer getButtonColor(DBDiscount discount) {
        if (mDiscountColors.containsKey(discount)) {
            return mDiscountColors.get(discount);
        }

        Integer buttonColor = Color.WHITE;
        if (discount != null && discount.buttonColor != null) {
            try {
                buttonColor = Color.parseColor(String.format("#%06X", (0xFFFFFF & discount.buttonColor)));
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            }

            mDiscountColors.put(discount, buttonColor);
        }
        return buttonColor;
    }

    @Override
    protected void onDataDidChange() {
        super.onDataDidChange();

        if (!Settings.getBool(Settings.SELF_ORDERING_ACTIVE)) {
            // A discount matching the typed coupon code is applied automatically only in self-ordering mode
            return;
        }

        // When a search leaves exactly one row and its coupon code equals the typed text, ignoring
        // case, that discount is passed straight to the host's applyDiscount.
        Cursor cursor = getCursor();

        if (cursor != null && !cursor.isClosed() && cursor.getCount() == 1) {
            cursor.moveToFirst();

            String discountName = getSearchText();
            // A null search text is treated as empty.
            if (discountName == null) discountName = "";

            DBDiscount loadedDiscount = getDiscountFromCursor(cursor);
            if (loadedDiscount != null && loadedDiscount.couponCode != null && Objects.equals(loadedDiscount.couponCode.toLowerCase(), discountName.toLowerCase())) {
                if (getListener() != null) {
                    getListener().applyDiscount(loadedDiscount);
                }
            }
        }
    }

    private BroadcastReceiver mDiscountDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mDiscountColors = new HashMap<>();
        }
    };

    @Override
    protected void observeBroadcasts(boolean observe) {
        super.observeBroadcasts(observe);

        // The colour cache is dropped whenever discount data changes, so new button colours show
        // on the next bind.
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBDiscount.class), mDiscountDataDidChangeReceiver);
    }

    /**
     * Searches by exact coupon code and not by the LIKE filter; sqlEscapeString quotes the text.
     * An empty box passes an empty selection. If exactly one discount matches, it is selected
     * before the grid gets the new cursor.
     */
    @Override
    public void onSearch() {
        if (getAdapterView() == null) {
           return;
        }
        CursorRequest cursorRequest = getCursorRequest();
        String searchString = mSearchEditText.getText().toString();
        String selectionString = !TextUtils.isEmpty(searchString) ? String.format("couponCode = %s", DatabaseUtils.sqlEscapeString(searchString)) : "";
        Cursor cursor = loadDataWithSelection(cursorRequest, selectionString);
        onSearchResultsLoaded(cursor);
        getCursorAdapter().changeCursor(cursor);
    }

    /**
     * A single result is added only when it is not already selected, so searching the same code
     * again does not add another copy.
     */
    private void onSearchResultsLoaded(Cursor cursor) {
        if (cursor != null && !cursor.isClosed() && cursor.getCount() == 1 && cursor.moveToFirst()) {
            DBDiscount loadedDiscount = getDiscountFromCursor(cursor);
            if (!mSelectedDiscounts.contains(loadedDiscount)) {
                selectDiscount(loadedDiscount);
                onDiscountsChanged(true);
            }
        }
    }

    /**
     * Holds the views of one tile so each bind does not look them up again; the manual tile uses
     * the same layout.
     */
    private class DiscountVH {
        final View discountContaiverView;
        final TextView nameTextView;
        final TextView expDateTextView;
        final TextView amountTextView;
        final MaterialGlyphView itemLevelIconView;

        final TextView quantityTextView;
        final ViewGroup buttonsContainer;
        final View plusButton;
        final View minusButton;
        final View discountColorView;

        public DiscountVH(View view) {
            discountContaiverView = view.findViewById(R.id.discount_container_view);

            nameTextView = view.findViewById(R.id.discountNameTextView);
            expDateTextView = view.findViewById(R.id.discountExpDateTextView);
            amountTextView = view.findViewById(R.id.discountAmountTextView);
            itemLevelIconView = view.findViewById(R.id.itemLevelDiscountIcon);
            quantityTextView = view.findViewById(R.id.quantityTextView);
            buttonsContainer = view.findViewById(R.id.buttons_container);
            plusButton = view.findViewById(R.id.plusButton);
            minusButton = view.findViewById(R.id.minusButton);
            discountColorView = view.findViewById(R.id.discount_color_view);
        }
    }

    /**
     * Counts the manual tile, so with it shown the last position is the manual tile and not a
     * discount row.
     */
    private boolean isLastItemPosition(int position) {
        return position == getCursorAdapter().getCount() - 1;
    }

    public void setDiscountLevel(DBOrderDiscount.AssignmentType discountLevel) {
        this.mDiscountLevel = discountLevel;
    }

    public DBOrderDiscount.AssignmentType getDiscountLevel() {
        return mDiscountLevel;
    }

    public void setInitialDiscountsFilter(String discountsFilter) {
        mDiscountsFilter = discountsFilter;
    }

    /**
     * Cast to this fragment's listener type; the host must implement
     * DiscountsFragment.EventListener.
     */
    @Override
    public DiscountsFragment.EventListener getListener() {
        return (DiscountsFragment.EventListener) super.getListener();
    }
}
