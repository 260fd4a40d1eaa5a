/*
 * Lets the user pick which items and tips of an order to refund, from a list that shows the
 * order's refundable items followed by its tips. The fragment holds one RefundOrderItemsAdapter
 * for the full list and swaps in a SearchResultAdapter when typed or scanned text matches several
 * unchecked items. Selections are kept as position lists inside each adapter. Clicks on search
 * rows are copied to the matching rows of the refund adapter, and saveSearchSelect copies any
 * remaining ones before the checked items or tips are read. setOrder and onCreateView both build
 * the refund adapter, so it exists whichever of the two runs first.
 */
package com.velmeren.UI.Modules.Orders.Subpages;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.DB.Models.DBReceiptDesignerSettings;
import com.velmeren.DB.Models.DBTip;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.Helpers.Money;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.RegisterMasterContainerFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ScannerSearchView;
import com.velmeren.UI.Shared.Controls.BarcodeScanner;
import com.velmeren.UI.Shared.Controls.FranposCamera;
import com.velmeren.UI.Shared.Controls.MaterialCheckBox;
import com.velmeren.UI.Shared.Controls.ScannerSearchBar;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RefundFragment extends ICFragment implements FranposCamera.CameraCallback, ScannerSearchBar.ScannerSearchBarListener {
    private DBOrder mOrder;
    private ListView mOrderItemsListView;
    private TextView mNoItemsTextView;
    private ScannerSearchBar mScannerSearchBar;

    private RefundOrderItemsAdapter mRefundAdapter;
    private SearchResultAdapter mSearchResultAdapter;
    private BarcodeScanner mBarcodeScanner;

    public DBOrder getOrder() {
        return mOrder;
    }

    /**
     * Replacing the order builds a new refund adapter, so every earlier item and tip check is
     * dropped.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;
        setupAdapter();
        invalidateView();
    }

    @Override
    public ICFragment.EventListener getListener() {
        return super.getListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_refund_list, container, false);
        mOrderItemsListView = (ListView) rootView.findViewById(R.id.refundListView);
        mNoItemsTextView = (TextView) rootView.findViewById(R.id.noItemsTextView);
        mScannerSearchBar = (ScannerSearchBar) rootView.findViewById(R.id.scannerSearchBar);

        // The row click listener handles both adapters. Checkboxes in item rows are made
        // non-clickable so that each tap reaches this listener.
        mOrderItemsListView.setOnItemClickListener(mItemsListClickListener);
        mScannerSearchBar.setScannerSearchBarListener(this);
        // setupAdapter does nothing while the list view is null, so an order set before the view
        // existed only gets its adapter here.
        setupAdapter();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        focusOnSearch(true);
        invalidateView();
    }

    /**
     * Toggles the tapped item's check in whichever adapter is showing. Rows whose product cannot
     * be matched in the product database are ignored, and the search field gets focus again
     * afterwards.
     */
    private final AdapterView.OnItemClickListener mItemsListClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            Adapter adapter = adapterView.getAdapter();

            if (adapter instanceof SearchResultAdapter) {
                SearchResultAdapter searchResultAdapter = (SearchResultAdapter) adapter;
                // Position i indexes the search matches, not the order, so the item is found again
                // in the refund list by indexOf.
                DBOrderItem orderItem = searchResultAdapter.getOrderItems().get(i);

                if (!isProductExists(orderItem)) {
                    return;
                }

                if (searchResultAdapter.mCheckedOrderItems.contains(i)) {
                    searchResultAdapter.mCheckedOrderItems.remove(Integer.valueOf(i));
                } else {
                    searchResultAdapter.mCheckedOrderItems.add(i);
                }

                int selectedPosition = mRefundAdapter.getOrderItems().indexOf(orderItem);
                if (selectedPosition != -1) {
                    // The refund position is first removed and then added back only if the search
                    // row is now checked. This keeps a single entry for it in the refund adapter.
                    mRefundAdapter.mCheckedOrderItems.remove(Integer.valueOf(selectedPosition));
                    if (searchResultAdapter.mCheckedOrderItems.contains(i)) {
                        mRefundAdapter.mCheckedOrderItems.add(selectedPosition);
                    }
                }

                // True when the matches equal the refund adapter's checked items, which is the
                // case once every shown match, and nothing else, is checked.
                boolean isSameList = searchResultAdapter.getOrderItems().equals(getOrderItemsForRefund(false));

                // With a single match, or with all matches checked, the search is finished. The
                // full list returns and the query is cleared; otherwise the match list stays so
                // more rows can be toggled.
                if (searchResultAdapter.getCount() == 1 || isSameList) {
                    mOrderItemsListView.setAdapter(mRefundAdapter);
                    mRefundAdapter.notifyDataSetChanged();
                    mScannerSearchBar.clear();
                } else {
                    searchResultAdapter.notifyDataSetChanged();
                }
            } else if (adapter instanceof RefundOrderItemsAdapter) {
                RefundOrderItemsAdapter refundOrderItemsAdapter = (RefundOrderItemsAdapter) adapter;

                DBOrderItem orderItem = refundOrderItemsAdapter.getOrderItems().get(i);

                if (!isProductExists(orderItem)) {
                    return;
                }

                if (refundOrderItemsAdapter.mCheckedOrderItems.contains(i)) {
                    refundOrderItemsAdapter.mCheckedOrderItems.remove(Integer.valueOf(i));
                } else {
                    refundOrderItemsAdapter.mCheckedOrderItems.add(i);
                }
                refundOrderItemsAdapter.notifyDataSetChanged();
            }
            focusOnSearch(true);
        }
    };

    /**
     * Copies checks made in the search view into the refund adapter by looking up each checked
     * match's position there, then shows the full list again. It does nothing unless the search
     * adapter is the one showing.
     */
    private void saveSearchSelect() {
        if (mOrderItemsListView == null) {
            return;
        }

        if (mOrderItemsListView.getAdapter() instanceof SearchResultAdapter) {
            int index = 0;
            for (DBOrderItem orderItem : mSearchResultAdapter.getOrderItems()) {
                if (mSearchResultAdapter.mCheckedOrderItems.contains(index)) {
                    int selectedPosition = mRefundAdapter.getOrderItems().indexOf(orderItem);
                    if (selectedPosition != -1) {
                        mRefundAdapter.mCheckedOrderItems.add(selectedPosition);
                    }
                }
                index++;
            }
            mOrderItemsListView.setAdapter(mRefundAdapter);
            mRefundAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the refund-list items that are not checked; processScannerInput searches only these.
     */
    public List<DBOrderItem> getUncheckedOrderItems() {
        return getOrderItemsForRefund(true);
    }

    /**
     * Search checks are merged first, so items picked in the search view are counted and the full
     * list comes back.
     */
    public List<DBOrderItem> getCheckedOrderItems() {
        saveSearchSelect();
        return getOrderItemsForRefund(false);
    }

    /**
     * True when matchProductService finds a product for the item's product id and SKU; rows
     * without one cannot be checked.
     */
    private boolean isProductExists(DBOrderItem orderItem) {
        return DBProductService.matchProductService(orderItem.productId, orderItem.sku) != null;
    }

    /**
     * Returns every item in the refund list whose product resolves, whether checked or not, and an
     * empty list before the adapter exists.
     */
    public List<DBOrderItem> getAllItemsForRefund() {
        List<DBOrderItem> orderItems = new ArrayList<>();

        if (mRefundAdapter == null) {
            return orderItems;
        }

        for (DBOrderItem orderItem : mRefundAdapter.getOrderItems()) {
            if (!isProductExists(orderItem)) {
                continue;
            }
            orderItems.add(orderItem);
        }
        return orderItems;
    }

    public List<DBTip> getAllTipsForRefund() {
        if (mRefundAdapter == null) {
            return new ArrayList<>();
        }
        return mRefundAdapter.getOrderTips();
    }

    /**
     * Walks the refund list by position. XOR with isInverted selects checked rows when it is false
     * and unchecked rows when it is true; for example, with three items and position 1 checked,
     * false gives item 1 and true gives items 0 and 2.
     */
    public List<DBOrderItem> getOrderItemsForRefund(boolean isInverted) {
        List<DBOrderItem> orderItems = new ArrayList<>();
        DBOrder order = getOrder();
        if (mRefundAdapter == null){
           return orderItems;
        }
        // An empty check list short-circuits only the non-inverted call. The inverted call with
        // nothing checked still walks the list and returns every item.
        if (order == null || (!isInverted && mRefundAdapter.mCheckedOrderItems.isEmpty())) {
            return orderItems;
        }

        int index = 0;
        for (DBOrderItem orderItem : mRefundAdapter.getOrderItems()) {
            boolean isChecked = mRefundAdapter.mCheckedOrderItems.contains(index);
            if (isChecked ^ isInverted) {
                orderItems.add(orderItem);
            }
            index++;
        }
        return orderItems;
    }

    public List<DBTip> getTipsForRefund() {
        saveSearchSelect();
        List<DBTip> orderTips = new ArrayList<>();

        // saveSearchSelect has just put the refund adapter back when search results were showing,
        // which is what allows this cast.
        RefundOrderItemsAdapter itemsAdapter = (RefundOrderItemsAdapter) mOrderItemsListView.getAdapter();
        DBOrder order = getOrder();
        if (itemsAdapter == null || itemsAdapter.mCheckedTips.isEmpty() || order == null) {
            return orderTips;
        }
        // Tip checks are positions in getOrderTips, so each one is resolved back to its DBTip in
        // the order it was checked.
        for (int tipPosition : itemsAdapter.mCheckedTips) {
            orderTips.add(itemsAdapter.getOrderTips().get(tipPosition));
        }
        return orderTips;
    }

    /**
     * Creates a fresh refund adapter for the current order, dropping any existing checks; it is
     * skipped until onCreateView has found the list view.
     */
    public void setupAdapter() {
        if (mOrderItemsListView != null) {
            mRefundAdapter = new RefundOrderItemsAdapter(this, getOrder(), new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_DISPLAY));
            mOrderItemsListView.setAdapter(mRefundAdapter);
        }
    }

    /**
     * Refreshes whichever adapter is showing and shows the empty-list text only when that adapter
     * has no rows, counting tip rows in the refund list.
     */
    public void invalidateView() {
        DBOrder order = getOrder();
        if (getView() == null || order == null) {
            return;
        }

        if (mOrderItemsListView.getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) mOrderItemsListView.getAdapter()).notifyDataSetChanged();
        }

        mNoItemsTextView.setVisibility(mOrderItemsListView.getAdapter().getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onSearchQueryChanged(String query) {
        processScannerInput(query, false, false);
    }

    /**
     * Returns from search results to the full refund list without changing any checks.
     */
    @Override
    public void reloadData() {
        if (mOrderItemsListView != null && mRefundAdapter != null) {
            mOrderItemsListView.setAdapter(mRefundAdapter);
            mRefundAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void processScannerInput(String sku, boolean fromCamera, boolean doDataBaseSearch) {
        // A blank query, such as a cleared search field, just brings back the full list.
        if (sku == null || sku.trim().isEmpty()) {
            reloadData();
            return;
        }

        // Only the first part of parseSearchString's result is used as the search text.
        final String originalSku = ScannerSearchView.parseSearchString(sku).first;
        final String query = originalSku.toLowerCase();

        final List<DBOrderItem> skuMatches = new ArrayList<>();

        for (DBOrderItem orderItem : getUncheckedOrderItems()) {
            String itemSku = orderItem.sku != null ? orderItem.sku.toLowerCase() : null;
            String itemName = orderItem.name != null ? orderItem.name.toLowerCase() : null;

            if (itemSku != null && itemSku.startsWith(query) || itemName != null && itemName.contains(query)) {
                skuMatches.add(orderItem);
            }
        }

        // Only a call with doDataBaseSearch set checks a single match directly. The text-change
        // and camera paths pass false, so they show even one match in the search list for a tap.
        if (doDataBaseSearch && skuMatches.size() == 1) {
            DBOrderItem orderItem = skuMatches.get(0);
            int selectedPosition = mRefundAdapter.getOrderItems().indexOf(orderItem);

            if (selectedPosition != -1 && isProductExists(orderItem)) {
                mRefundAdapter.mCheckedOrderItems.add(selectedPosition);
            }

            mOrderItemsListView.setAdapter(mRefundAdapter);
            mRefundAdapter.notifyDataSetChanged();
            mScannerSearchBar.clear();
            focusOnSearch(true);
        } else if (skuMatches.isEmpty()) {
            // No match gives a toast with the typed text and a shake of the search field, and the
            // current list stays on screen.
            ICAlertDialog.toastMessage(LocalizationManager.getString(R.string.product_with_sku_or_name_not_found_format, originalSku));
            mScannerSearchBar.getSearchTextView().startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
            focusOnSearch(true);
        } else {
            // The search adapter is created once and reused; setOrderItems replaces its matches
            // and clears its checks.
            if (mSearchResultAdapter == null) {
                mSearchResultAdapter = new SearchResultAdapter(this, getOrder(), new ReceiptSettings(ReceiptSettings.RenderMode.RECEIPT_DISPLAY));
            }
            mSearchResultAdapter.setOrderItems(skuMatches);
            mOrderItemsListView.setAdapter(mSearchResultAdapter);
        }
    }

    public void focusOnSearch(boolean allowKeyboard) {
        if (mScannerSearchBar != null && getActivity() != null) {
            mScannerSearchBar.focusOnSearch(allowKeyboard);
        }
    }

    @Override
    public boolean getBarcodeFromCamera() {
        View view = getView();
        if (view != null && FranposCamera.isAvailable(getActivity())) {
            mBarcodeScanner = new BarcodeScanner(view.getContext(), this, this);
            mBarcodeScanner.scanBarcode(getActivity());
            return true;
        }
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // mBarcodeScanner is set only in getBarcodeFromCamera, so results are handled only after a
        // scan has been started from this fragment.
        if (mBarcodeScanner != null) {
            mBarcodeScanner.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onPhotoTaken(Bitmap photo, String sku) {
        processScannerInput(sku, true, false);
    }

    /**
     * Shows only the current search matches, never tips. Its own check list holds positions within
     * the match list, separate from the parent's list of order positions.
     */
    public static class SearchResultAdapter extends RefundOrderItemsAdapter {
        private final List<Integer> mCheckedOrderItems = new ArrayList<>();

        public SearchResultAdapter(ICFragment fragment, DBOrder order, ReceiptSettings settings) {
            super(fragment, order, settings);
        }

        /**
         * The match list replaces the adapter's item list, so every old position check is cleared
         * with it.
         */
        public void setOrderItems(List<DBOrderItem> orderItems) {
            mOrderItems = orderItems;
            mCheckedOrderItems.clear();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Every position is an item row here, because getCount does not add the tips that the
            // parent adds.
            return getOrderItemView(position, convertView, parent);
        }

        @Override
        public int getCount() {
            return getOrderItems().size();
        }

        @Override
        protected void updateOrderItems() {
            // A refresh keeps the matches that setOrderItems gave; the order's items are not read
            // again.
        }

        @Override
        protected View getOrderItemView(int position, View convertView, ViewGroup parent) {
            View itemView = super.getOrderItemView(position, convertView, parent);
            ((MaterialCheckBox) itemView.findViewById(R.id.check_box)).setChecked(mCheckedOrderItems.contains(position));
            return itemView;
        }
    }

    /**
     * Lists the order's refundable items and then its tips in one list, with separate position
     * lists for item and tip checks. Quantities and subtotals show only what has not been refunded
     * yet.
     */
    public static class RefundOrderItemsAdapter extends RegisterMasterContainerFragment.OrderItemsAdapter {
        private final List<Integer> mCheckedOrderItems = new ArrayList<>();
        private final List<Integer> mCheckedTips = new ArrayList<>();
        protected List<DBTip> mOrderTips = new ArrayList<>();

        public RefundOrderItemsAdapter(ICFragment fragment, DBOrder order, ReceiptSettings settings) {
            super(fragment, order, settings);
        }

        @Override
        protected int getItemLayoutResId() {
            return R.layout.item_of_refund_order;
        }

        @Override
        protected void applyFontSizeForRenderMode(View o, ViewHolder viewHolder, ReceiptSettings.RenderMode renderMode) {
            // we don't need it here so leave empty
        }

        @Override
        protected void updateOrderItems() {
            super.updateOrderItems();
            Iterator<DBOrderItem> iterator = mOrderItems.iterator();
            while (iterator.hasNext()){
                DBOrderItem beautyOrderItem = iterator.next();
                if (!beautyOrderItem.isRefundable()){
                    iterator.remove();
                }
            }
            mOrderTips = getOrder().getTips();
        }

        @Override
        protected double getItemQuantity(DBOrderItem orderItem) {
            // Shows the quantity still open for refund; for example, 3 sold with 1 refunded shows
            // 2.
            return orderItem.quantity - orderItem.getRefundedQuantity();
        }

        @Override
        protected double getItemSubtotal(DBOrderItem orderItem) {
            double quantity = getItemQuantity(orderItem);
            return Money.roundToCents((orderItem.getVisibleTotal() + orderItem.getServiceDiscount().doubleValue()) / orderItem.quantity * quantity);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int orderItemCount = getOrderItems().size();

            if (position < orderItemCount) {
                return getOrderItemView(position, convertView, parent);
            }
            return getOrderTipView(position - orderItemCount, convertView, parent);
        }

        @Override
        public int getCount() {
            return super.getCount() + getOrderTips().size();
        }

        @Override
        public DBOrderItem getItem(int position) {
            int correctPosition = Math.min(position, getOrderItems().size() - 1);
            return getOrderItems().get(correctPosition);
        }

        /**
         * Builds the base item row and sets its checkbox from mCheckedOrderItems. When the item's
         * product cannot be matched, the description is drawn in the warning color, the
         * not-returnable text is appended and the checkbox is disabled.
         */
        protected View getOrderItemView(int position, View convertView, ViewGroup parent){
            View itemView = super.getView(position, convertView, parent);

            MaterialCheckBox checkBox = (MaterialCheckBox) itemView.findViewById(R.id.check_box);
            TextView extendedDescriptionTextView = (TextView) itemView.findViewById(R.id.extendedDescriptionTextView);

            checkBox.setChecked(mCheckedOrderItems.contains(position));

            // The checkbox only mirrors state; making it non-clickable and non-focusable lets the
            // row click listener receive the tap.
            checkBox.setClickable(false);
            checkBox.setFocusable(false);
            checkBox.setFocusableInTouchMode(false);
            checkBox.setDuplicateParentStateEnabled(false);

            boolean isProductExists = true;
            DBOrderItem orderItem = getOrderItems().get(position);
            if (DBProductService.matchProductService(orderItem.productId, orderItem.sku) == null) {
                isProductExists = false;
            }

            CharSequence description = extendedDescriptionTextView.getText();
            int textColorAttrId = R.attr.ic_theme_default_text_color;

            if (!isProductExists){
                textColorAttrId = R.attr.ic_theme_warning_color;
                description = description + ": " + LocalizationManager.getString(R.string.cant_be_returned_to_this_location);
            }

            extendedDescriptionTextView.setTextColor(ICAppearanceManager.colorFromCurrentTheme(textColorAttrId));
            extendedDescriptionTextView.setText(description);

            checkBox.setEnabled(isProductExists);
            return itemView;
        }

        public List<DBTip> getOrderTips() {
            return mOrderTips;
        }

        /**
         * Inflates a new tip row on every call, ignoring convertView. Tip checks are toggled by
         * the checkbox's own click listener, not by the row click listener.
         */
        private View getOrderTipView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View itemView = inflater.inflate(R.layout.form_item_employee_tip_input, parent, false);
            final TipViewHolder viewHolder = new TipViewHolder();

            viewHolder.checkBox = (MaterialCheckBox) itemView.findViewById(R.id.check_box);
            viewHolder.mTitleTextView = (TextView) itemView.findViewById(R.id.titleTextView);
            viewHolder.mValueTextView = (TextView) itemView.findViewById(R.id.valueTextView);

            // The tip position is stored on the checkbox so the click handler can read it back.
            viewHolder.checkBox.setTag(position);

            viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = viewHolder.checkBox.getTag();
                    if (!(tag instanceof Integer)) {
                        return;
                    }

                    Integer tagPosition = ((Integer) tag);

                    if (mCheckedTips.contains(tagPosition)) {
                        // Removing by the Integer object drops the entry equal to that position;
                        // removing by an int would drop the entry at that index instead.
                        mCheckedTips.remove(tagPosition);
                    } else {
                        mCheckedTips.add(tagPosition);
                    }

                    LogManager.log("~~~ %s, %s", position, mCheckedTips);
                    notifyDataSetChanged();
                }
            });

            itemView.setTag(viewHolder);

            DBTip orderTip = getOrderTips().get(position);

            viewHolder.checkBox.setChecked(mCheckedTips.contains(position));

            String hasTip;
            DBEmployee employee = orderTip.getEmployee();

            if (employee == null) {
                // A tip with no employee shows a question mark as its title.
                hasTip = "?";
            } else {
                hasTip = LocalizationManager.getString(R.string.tip_paid_to) + " " + employee.fullName;
            }

            viewHolder.mTitleTextView.setText(hasTip);
            viewHolder.mValueTextView.setText(Money.formatCurrency(orderTip.amount));

            return itemView;
        }

        @Override
        protected String getDisplayItemDescription(DBOrderItem item) {
            DBCompany company = DBCompany.currentCompany();
            boolean isGiftCard = item.getGiftCard() != null;
            boolean isFoodBusiness = company != null && company.getBusinessType().isFoodBusiness();
            boolean showItemSKU = !TextUtils.isEmpty(item.sku) && !isGiftCard && !isFoodBusiness;

            List<String> descriptionParts = new ArrayList<>();

            if (showItemSKU && mSettings.isReceiptFieldVisible(DBReceiptDesignerSettings.ReceiptFieldType.ItemSku)) {
                descriptionParts.add(String.format("Sku: %s", item.sku));
            }

            return ListHelper.join(descriptionParts, "\n");
        }

        /**
         * Holds the three views of a tip row; it is set as the row's tag.
         */
        protected static class TipViewHolder {
            public MaterialCheckBox checkBox;
            public TextView mTitleTextView;
            public TextView mValueTextView;
        }
    }
}
