/*
 * Shows one order as a list of items with a header and footer above and below it, and prints that
 * order to one or more printers. setOrder, or a sync broadcast for searched order details, stores
 * the order. Once the view exists, the header, the footer and a fresh item adapter are refilled
 * from the order and the shared receipt settings. Visibility settings pick compact or full layouts
 * and which footer totals show, and changing them rebuilds the header and footer. printReceipts
 * goes through the prepared printers one by one, updating the shared settings for each printer,
 * and either hands the receipt to the printer, prints one label per item or a barcode label, or
 * prints a screenshot of the list view; it then dismisses the fragment.
 */
package com.velmeren.UI.Modules.Register.Subpages.Orders.Detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.Devices.Printer;
import com.velmeren.Devices.ReceiptBuilder;
import com.velmeren.Devices.ReceiptPrinting;
import com.velmeren.Devices.ReceiptSettings;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.RegisterMasterContainerFragment;
import com.velmeren.UI.Shared.Components.PrintableFormFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.ICListView;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.List;

public class OrderDetailsFragment extends PrintableFormFragment {

    /**
     * Called on each row click when set; its return value decides whether the clicked row is shown
     * as checked.
     */
    private OrderItemSelectListener mItemSelectListener;
    protected ICListView mListView;

    protected OrderDetailsHeader mHeaderView;
    protected OrderDetailsFooter mFooterView;

    /**
     * The defaults show company info, pass every bit of Integer.MAX_VALUE as the footer field
     * mask, use the full layouts, and use the default item layout.
     */
    protected VisibilitySettings mVisibilitySettings = new VisibilitySettings();

    private DBOrder mOrder;

    /**
     * If the view has not been created yet, invalidateView does nothing; the order is then drawn
     * later from onViewCreated.
     */
    public void setOrder(DBOrder order) {
        mOrder = order;
        invalidateView();
    }

    public DBOrder getOrder() {
        return mOrder;
    }

    public void setItemSelectListener(OrderItemSelectListener listener) {
        mItemSelectListener = listener;
    }

    /**
     * Before the view exists the settings are only stored, and onCreateView reads them when it
     * builds the header and footer. Afterwards the header and footer have to be rebuilt, because
     * compact mode changes their layouts.
     */
    public void setVisibilitySettings(VisibilitySettings visibilitySettings) {
        mVisibilitySettings = visibilitySettings;
        View view = getView();
        if (view != null) {
            setUpHeaderAndFooter(LayoutInflater.from(view.getContext()));
            invalidateView();
        }
    }

    protected BroadcastReceiver mSearchedOrderDataDidSyncListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadCurrentOrder();
        }
    };

    @Override
    protected void observeBroadcasts(boolean shouldObserve) {
        super.observeBroadcasts(shouldObserve);

        // Registers or unregisters the reload receiver together with the superclass's own
        // broadcasts.
        BroadcastManager.observeBroadcast(shouldObserve, DBOrder.SEARCHED_ORDER_DETAILS_DID_SYNC, mSearchedOrderDataDidSyncListener);
    }

    /**
     * Loads the order again by id and reloads its items and payments, so the footer and adapter
     * show the synced data. If no row is found, the current order stays as it is.
     */
    private void reloadCurrentOrder() {
        if (mOrder == null) {
            return;
        }

        DBOrder order = SyncableEntity.load(DBOrder.class, mOrder.getId());
        if (order != null) {
            order.reloadItems();
            order.reloadPayments();
            setOrder(order);
        }
    }

    @Override
    protected View getPrintableView() {
        return mListView;
    }

    @Override
    public void printReceipts() {
        List<Printer> printers = this.preparePrinters();
        if (printers != null && mOrder != null) {
            for (int i = 0; i < printers.size(); i++) {
                final Printer printer = printers.get(i);
                // A new builder is made for each printer, so printable-item decisions are made for
                // that printer alone.
                final ReceiptBuilder receiptBuilder = new ReceiptBuilder(mOrder, mSettings);
                int itemsCount = receiptBuilder.getPrintableItemsCount(printer, true);

                // mSettings is shared state: each printer's count and printer overwrite the
                // previous one's before anything is rendered for it.
                mSettings.setPrintableItemsCount(itemsCount);
                mSettings.setPrinter(printer);

                if (mSettings.getRenderMode() == ReceiptSettings.RenderMode.KITCHEN_PRINT) {
                    // In kitchen mode the print index starts as the printer's position in the
                    // list. For single-item labels it is overwritten with the item's position.
                    mSettings.setPrintIndex(i);

                    // Printers that support line mode get the builder itself, so no screenshot of
                    // any view is made for them.
                    if (printer.isLineModeSupported()) {
                        printer.printReceipt(receiptBuilder);
                        continue;
                    } else {
                        Printer.KitchenReceiptLayoutOption layoutOption = printer.getKitchenReceiptLayoutOption();

                        if (layoutOption == Printer.KitchenReceiptLayoutOption.Default) {
                            // The default layout is printed from a screenshot of the list view below
                        } else if (layoutOption == Printer.KitchenReceiptLayoutOption.SingleItemLabel) {

                            // For the SingleItemLabel option only non-line mode is supported
                            int itemsCountOnSingleItemLabels = receiptBuilder.getPrintableItemsCount(printer, false);
                            // The gap between the count from the false flag and the count from the
                            // true flag shifts the label numbering. For example, 5 and 3 give an
                            // offset of 2, so the first label reads "(3 of 5*)".
                            int indexOffset = itemsCountOnSingleItemLabels - itemsCount;
                            mSettings.setPrintIndexOffset(indexOffset);

                            // Only items that are not deleted and that the builder marks printable
                            // on this printer get a label.
                            List<DBOrderItem> filteredItems = ListHelper.filter(receiptBuilder.getArrangedOrderItems(), new ListHelper.ItemDelegate<DBOrderItem, Boolean>() {
                                @Override
                                public Boolean getItem(DBOrderItem orderItem) {
                                    return !orderItem.isDeleted && receiptBuilder.isItemPrintable(orderItem, printer);
                                }
                            });

                            // A printer with no matching items prints nothing.
                            if (filteredItems.size() == 0) {
                                continue;
                            }

                            LayoutInflater inflater = LayoutInflater.from(getActivity());
                            // The label is inflated with the fragment root as layout parent but is
                            // not attached, so it is only measured and captured for printing.
                            OrderDetailsLabel label = (OrderDetailsLabel) inflater.inflate(R.layout.view_order_detail_item_label, (ViewGroup) getView(), false);

                            // One label view is reused: for each item it is refilled with the
                            // item's index j and then captured and printed.
                            for (int j = 0; j < filteredItems.size(); j++) {
                                DBOrderItem item = filteredItems.get(j);
                                mSettings.setPrintIndex(j);
                                label.setReceiptSettings(mSettings);
                                label.fillWithModel(item, mOrder);
                                printer.printImage(ReceiptPrinting.createScreenshot(label, printer), false);
                            }

                            continue;

                        } else if (layoutOption == Printer.KitchenReceiptLayoutOption.OrderBarcode) {
                            LayoutInflater inflater = LayoutInflater.from(getActivity());
                            OrderBarcodeLabel label = (OrderBarcodeLabel) inflater.inflate(R.layout.view_order_barcode_label, (ViewGroup) getView(), false);
                            label.setReceiptSettings(mSettings);
                            label.fillWithModel(mOrder);
                            printer.printImage(ReceiptPrinting.createScreenshot(label, printer), false);

                            continue;
                        } else {
                            // Any other layout option prints nothing on this printer.
                            continue;
                        }
                    }
                }

                // The view is refreshed with the settings for this printer before the screenshot
                // is taken.
                invalidateView();
                // invalidateView runs first so the adapter is rebuilt with the settings just set
                // for this printer before the capture.
                printer.printImage(ReceiptPrinting.createScreenshot(mListView, printer), false);
            }
            // Dismissal happens right after the loop, once all list-view screenshots are taken.
            this.dismiss();
        } else {
            // When there are no printers or no order, the fragment is dismissed without printing.
            this.dismiss();
        }
    }

    /**
     * fieldsVisibility is passed unchanged to the footer's setVisibleTotalFields. itemResId, when
     * non-null, overrides the item layout chosen by compact mode.
     */
    public static class VisibilitySettings {
        public boolean showCompanyInfo = true;
        public int fieldsVisibility = Integer.MAX_VALUE;
        public boolean showInCompactMode;
        public Integer itemResId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        mListView = (ICListView) view.findViewById(R.id.listView);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DBOrderItem selectedItem = ((DBOrderItem) mListView.getItemAtPosition(position));
                if (mItemSelectListener != null) {
                    boolean itemSelected = mItemSelectListener.onOrderItemSelected(selectedItem);
                    // The listener's answer replaces the check state of the clicked row.
                    mListView.setItemChecked(position, itemSelected);
                }
            }
        });

        setUpHeaderAndFooter(inflater);

        return view;
    }

    /**
     * The old header and footer are removed before new ones are added. Without this, calling it
     * again from setVisibilitySettings would stack duplicate headers and footers on the list.
     */
    private void setUpHeaderAndFooter(LayoutInflater inflater) {
        if (mHeaderView != null)
            mListView.removeHeaderView(mHeaderView);

        if (mFooterView != null)
            mListView.removeFooterView(mFooterView);

        mHeaderView = createHeader(inflater);
        mFooterView = createFooter();

        if (mHeaderView != null)
            mListView.addHeaderView(mHeaderView);

        if (mFooterView != null)
            mListView.addFooterView(mFooterView);
    }

    protected OrderDetailsHeader createHeader(LayoutInflater inflater) {
        // Inflated against the list but not attached, so the list's layout parameters apply when
        // addHeaderView adds it.
        return (OrderDetailsHeader) inflater.inflate(mVisibilitySettings.showInCompactMode ? R.layout.view_order_detail_header_compact : R.layout.view_order_detail_header, mListView, false);
    }

    protected OrderDetailsFooter createFooter() {
        return mVisibilitySettings.showInCompactMode
                ? new OrderDetailsFooter(getActivity(), R.layout.view_order_detail_footer_compact)
                : new OrderDetailsFooter(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    private void invalidateHeader() {
        if (mHeaderView == null) {
            return;
        }

        mHeaderView.setShowCompanyInfo(mVisibilitySettings.showCompanyInfo);
        mHeaderView.setReceiptSettings(mSettings);
        mHeaderView.fillWithOrder(mOrder);
    }

    private void invalidateFooter() {
        if (mFooterView == null) {
            return;
        }

        mFooterView.setVisibleTotalFields(mVisibilitySettings.fieldsVisibility);

        // The compact payment row layout is only set in compact mode; otherwise the footer keeps
        // its own default.
        if (mVisibilitySettings.showInCompactMode) {
            mFooterView.setPaymentInfoItemResId(R.layout.order_detail_text_view_form_item_compact);
        }

        mFooterView.setReceiptSettings(mSettings);
        mFooterView.fillWithOrderFooterInfo(createFooterInfo());
    }

    protected void invalidateView() {
        // Both the view and an order are required; setOrder and onViewCreated each call this, so
        // whichever comes last does the drawing.
        if (getView() == null || mOrder == null) {
            return;
        }

        invalidateHeader();
        invalidateFooter();

        // A new adapter is set on every call instead of notifying the old one, so it always holds
        // the current order and settings.
        mListView.setAdapter(createOrderItemsAdapter());
    }

    protected OrderDetailsFooter.OrderFooterInfo createFooterInfo() {
        return OrderDetailsFooter.OrderFooterInfo.create(mOrder);
    }

    protected DetailsOrderItemsAdapter createOrderItemsAdapter() {
        return new DetailsOrderItemsAdapter(this, mOrder, mSettings);
    }

    public interface OrderItemSelectListener {
        boolean onOrderItemSelected(DBOrderItem item);
    }

    /**
     * Uses the fragment's item layout choice and logs the item count whenever its data changes. It
     * also skips the render-mode font sizing in compact mode.
     */
    public class DetailsOrderItemsAdapter extends RegisterMasterContainerFragment.OrderItemsAdapter {

        protected DetailsOrderItemsAdapter(ICFragment fragment, DBOrder order, ReceiptSettings settings) {
            super(fragment, order, settings);
        }

        @Override
        protected int getItemLayoutResId() {
            return OrderDetailsFragment.this.getItemLayoutResId();
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
            logItemCount();
        }

        @Override
        public void notifyDataSetInvalidated() {
            super.notifyDataSetInvalidated();
            logItemCount();
        }

        @Override
        protected void applyFontSizeForRenderMode(View view, ViewHolder holder, ReceiptSettings.RenderMode renderMode) {
            if (mVisibilitySettings.showInCompactMode) {
                return;
            }

            super.applyFontSizeForRenderMode(view, holder, renderMode);
        }

        private void logItemCount() {
            LogManager.log("DetailsOrderItemsAdapter items count: %d", getCount());
        }
    }

    /**
     * An explicit itemResId takes precedence; otherwise compact mode chooses between the compact
     * and full item layouts.
     */
    private int getItemLayoutResId() {
        if (mVisibilitySettings.itemResId != null) {
            return mVisibilitySettings.itemResId.intValue();
        }

        return mVisibilitySettings.showInCompactMode ? R.layout.item_of_order_compact : R.layout.item_of_order;
    }

    protected int getLayoutResId() {
        return R.layout.fragment_order_details;
    }
}
