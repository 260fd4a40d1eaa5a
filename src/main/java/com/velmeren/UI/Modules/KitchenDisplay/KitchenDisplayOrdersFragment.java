/*
 * Shows kitchen orders stored as DBOrder rows in one of three grids: a single grid, a top and
 * bottom pair of one-row grids in split mode, or a recall grid of completed orders. It also
 * handles touch and bump-bar commands against those grids. Incoming updates go through
 * onOrderInfoReceived, which merges them with what the target adapter holds, saves them and
 * refreshes that grid. restoreSavedOrders rebuilds the adapters of the current mode from the
 * database after layout changes, completions and recalls. OrderInfoAdapter binds each order to a
 * cell and ticks its timer once a second; when the device breaks long orders, it measures item
 * rows before drawing and splits an order into numbered pages. Selection, scroll and focus state
 * live in fragment fields that the adapters read while binding, so the grids are reloaded or
 * invalidated after that state changes.
 */
package com.velmeren.UI.Modules.KitchenDisplay;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.DB.Models.DBKitchenDisplayDevice;
import com.velmeren.DB.Models.DBKitchenOrderItem;
import com.velmeren.DB.Models.DBKitchenProductionItem;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.ICAppearanceManager;
import com.velmeren.R;
import com.velmeren.UI.Modules.KitchenDisplay.Order.ItemInfo;
import com.velmeren.UI.Modules.KitchenDisplay.Order.OrderInfo;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.TwoWayView;
import com.velmeren.UI.Shared.Controls.CircleButton;
import com.velmeren.UI.Shared.Controls.ICGridView;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KitchenDisplayOrdersFragment extends ICFragment {

    /**
     * Listener the host supplies through getListener; updateQueueCount receives a queue summary
     * string, or an empty string while recall mode is shown.
     */
    public interface EventListener extends ICFragment.EventListener {
        void updateQueueCount(String status);
    }

    /**
     * Milliseconds between timer ticks posted by each OrderInfoAdapter, so elapsed times and timer
     * colours refresh once a second.
     */
    private static final int TIME_STAMP_UPDATE_INTERVAL = 1000;
    /**
     * Milliseconds between a bump-bar selection and completing the selected order, posted to the
     * main handler.
     */
    private static final int ORDER_COMPLETION_DELAY = 100;
    /**
     * Age in milliseconds (2 h × 60 min × 60 s × 1000 = 7,200,000) after which finalized, deleted
     * orders and their kitchen rows are purged by saveOrders.
     */
    private static final int OLD_ORDERS_REMOVAL_THRESHOLD = 2 * 60 * 60 * 1000;

    /**
     * Cached device settings; getDevice fills it lazily, and updateLayoutSettings reloads it
     * whenever the layout is recomputed.
     */
    private DBKitchenDisplayDevice mDevice;
    private TextView mNoItemsTextView;

    private ICGridView mSingleGridView;
    private ICGridView mRecallsGridView;
    private TextView mRecallInstructionsTextView;

    private View mSplitViewContainer;
    private TwoWayView mTopGridView;
    private TwoWayView mBottomGridView;

    private View mSummaryViewContainer;
    private ListView mProductionItemsListView;

    /**
     * True when the device layout is SplitScreen. It decides whether the top and bottom grids or
     * the single grid hold the live queue.
     */
    private boolean mIsSplitViewMode = false;
    /**
     * Grid targeted by the bump-bar command being processed: 0 is the top grid and 1 the bottom
     * one. It is reset to 0 at the start of each command and only matters in split mode.
     */
    private int mActiveGridViewIndex = 0;
    /**
     * Grid that receives Scroll commands and shows the horizontal scrollbar in split mode; it
     * changes only when the other grid has more orders than it can show.
     */
    private int mLastFocusedGridViewIndex = 0;
    /**
     * Adapter positions of the selected cells in the active grid. A broken order contributes every
     * one of its page positions.
     */
    private ArrayList<Integer> mSelectedPositions = new ArrayList<>();
    /**
     * Items list of the selected cell, captured by OrderInfoAdapter.getView while binding. When
     * set, Scroll and Home move within that list instead of the grid.
     */
    private ListView mSelectedItemsListView = null;

    /**
     * Adapter position the Scroll command last scrolled to. A value above zero means the grid was
     * scrolled, which blocks auto-bump and makes Home in recall mode reload instead of exit.
     */
    private int mLastScrollPosition = 0;

    private boolean mIsRecallMode = false;
    /**
     * Set only after the delayed restore has run; processBumpBarCommand ignores input until then.
     */
    private boolean mIsLayoutReady = false;

    /**
     * Main-thread handler shared by the delayed restore, every adapter timer and the delayed bump
     * and auto-bump completions, so onPause can cancel all of them at once.
     */
    Handler mMainQueueHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted with a delay by restoreSavedOrdersAfterDelay. It rebuilds the adapters and then marks
     * the layout ready for bump-bar input.
     */
    Runnable mRestoreOrdersRunnable = new Runnable() {
        @Override
        public void run() {
            restoreSavedOrders();
            mIsLayoutReady = true;
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        // Clears every pending callback on the shared handler, including adapter timer ticks. The
        // timers start again when onResume's delayed restore creates new adapters.
        mMainQueueHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Orders are loaded half a second after resuming instead of at once, and bump-bar input
        // stays disabled until then.
        restoreSavedOrdersAfterDelay(500);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the device settings before inflating so the split-mode flag is correct for the
        // first invalidateView.
        updateLayoutSettings();
        View view = inflater.inflate(R.layout.fragment_kitchen_display_orders, container, false);

        mNoItemsTextView = (TextView)view.findViewById(R.id.no_items_text_view);
        mRecallsGridView = (ICGridView)view.findViewById(R.id.recalls_grid_view);
        mRecallInstructionsTextView = (TextView)view.findViewById(R.id.recall_mode_instructions_text_view);
        mSingleGridView = (ICGridView)view.findViewById(R.id.single_queue_grid_view);
        mSplitViewContainer = view.findViewById(R.id.split_queue_container);
        mTopGridView = (TwoWayView)view.findViewById(R.id.top_queue_grid_view);
        mBottomGridView = (TwoWayView)view.findViewById(R.id.bottom_queue_grid_view);
        mSummaryViewContainer = view.findViewById(R.id.summary_view_container);
        mProductionItemsListView = (ListView)view.findViewById(R.id.production_items_list_view);

        // The same listener serves all three live grids: it resets the scroll counter on drag and
        // moves split-mode focus to a touched grid.
        mSingleGridView.setOnTouchListener(mOnTouchListener);
        mTopGridView.setOnTouchListener(mOnTouchListener);
        mBottomGridView.setOnTouchListener(mOnTouchListener);

        // Placeholder adapters ensure every grid holds an OrderInfoAdapter, so casts elsewhere
        // succeed before the first restore. hasOrders also counts a placeholder as having orders,
        // which keeps the grids visible until real data arrives.
        mSingleGridView.setAdapter(new EmptyOrderInfoAdapter(mSingleGridView));
        mTopGridView.setAdapter(new EmptyOrderInfoAdapter(mTopGridView));
        mBottomGridView.setAdapter(new EmptyOrderInfoAdapter(mBottomGridView));
        mRecallsGridView.setAdapter(new EmptyOrderInfoAdapter(mRecallsGridView));

        return view;
    }

    /**
     * Cancels any pending restore before posting a new one, so repeated calls within the delay
     * collapse into a single reload; input is blocked until it runs.
     */
    private void restoreSavedOrdersAfterDelay(int delay) {
        mIsLayoutReady = false;
        mMainQueueHandler.removeCallbacks(mRestoreOrdersRunnable);
        mMainQueueHandler.postDelayed(mRestoreOrdersRunnable, delay);
    }

    /**
     * Rebuilds adapters from the database for the current mode. Recall mode lists deleted,
     * non-return orders with the newest finalized first. Otherwise all non-deleted orders are
     * split by queue in split mode, or put into the single grid.
     */
    private void restoreSavedOrders() {
        // Read before updateLayoutSettings refreshes mDevice, so this value comes from the cached
        // device.
        boolean breakLongOrders = getDevice().breakLongOrder;
        updateLayoutSettings();

        Activity activity = getActivity();
        // The restore can run from a handler after the fragment has been detached; with no
        // activity nothing is rebuilt.
        if (activity == null) return;

        if (mIsRecallMode) {
            List<OrderInfo> savedOrderInfos = new ArrayList<>();
            List<DBOrder> dbOrders = new Select().from(DBOrder.class)
                    .where("isDeleted = 1 AND isReturn = 0")
                    .orderBy("finalizedDate DESC")
                    .execute();
            for (DBOrder order : dbOrders) {
                OrderInfo orderInfo = OrderInfo.fromOrder(order);
                if (orderInfo != null) {
                    savedOrderInfos.add(orderInfo);
                }
            }
            OrderInfoAdapter adapter = new OrderInfoAdapter(mRecallsGridView, savedOrderInfos);
            mRecallsGridView.setAdapter(adapter);
            // In recall mode, breaking is triggered only if the device enables it; passing false
            // just refreshes the grid and re-checks split focus.
            adapter.notifyDataSetChanged(breakLongOrders);
            invalidateView();
            return;
        }

        // Returned with the most recently put-on-hold order first, so recalled orders, which get a
        // fresh hold date, lead the queue.
        List<OrderInfo> savedOrderInfos = getSavedOrderInfos();

        if (mIsSplitViewMode) {
            List<OrderInfo> topQueueInfos = new ArrayList<>();
            List<OrderInfo> bottomQueueInfos = new ArrayList<>();
            for (OrderInfo orderInfo : savedOrderInfos) {
                // Each order's own queue flag picks the grid; there is no cap on how many go to
                // either one.
                if (orderInfo.isDisplayedInTopQueue()) {
                    topQueueInfos.add(orderInfo);
                } else {
                    bottomQueueInfos.add(orderInfo);
                }
            }
            mTopGridView.setAdapter(new OrderInfoAdapter(mTopGridView, topQueueInfos));
            mBottomGridView.setAdapter(new OrderInfoAdapter(mBottomGridView, bottomQueueInfos));
        } else {
            mSingleGridView.setAdapter(new OrderInfoAdapter(mSingleGridView, savedOrderInfos));
        }
        
        // New adapters start with unbroken orders. Breaking registers a pre-draw pass on each grid
        // that measures the cells and splits long orders into pages.
        if (breakLongOrders) {
            for (AdapterView<ListAdapter> adapterView : getAdapterViews()) {
                OrderInfoAdapter adapter = (OrderInfoAdapter)adapterView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged(true);
                }
            }
        }
        
        // A new empty production adapter is installed; invalidateView fills it from
        // getGroupedProductionItems when the summary view is shown.
        mProductionItemsListView.setAdapter(
                new ProductionItemAdapter(activity, new ArrayList<DBKitchenProductionItem>()));

        invalidateView();
    }

    /**
     * Sorts production items by totalQuantity from largest to smallest, for example quantities 2,
     * 7, 4 become 7, 4, 2.
     */
    private static Comparator<DBKitchenProductionItem> sProductionItemComparator = new Comparator<DBKitchenProductionItem> () {
        @Override
        public int compare(DBKitchenProductionItem lhs, DBKitchenProductionItem rhs) {
            return rhs.totalQuantity.compareTo(lhs.totalQuantity);
        }
    };

    /**
     * Builds the summary rows. In SKU mode it sums quantities of non-deleted items on screen by
     * SKU. Otherwise it asks the database to sum open production items per production item for
     * orders that are not deleted.
     */
    private List<DBKitchenProductionItem> getGroupedProductionItems() {
        List<DBKitchenProductionItem> orderItems = new ArrayList<>();
        // An empty list is returned in recall mode, when the summary is off, or when no grid has
        // orders.
        if (mIsRecallMode || !getDevice().showSummaryView || !hasOrders()) {
            return orderItems;
        }

        // In SKU mode, grouping uses the adapters' current orders, with broken pages folded back
        // into their parent, so each order is counted once.
        if (getDevice().useSkuCountForSummary) {
            for (AdapterView<ListAdapter> adapterView : getAdapterViews()) {
                OrderInfoAdapter adapter = (OrderInfoAdapter)adapterView.getAdapter();
                if (adapter == null) continue;

                for (final OrderInfo orderInfo : getCurrentOrderInfos(adapter)) {
                    for (final ItemInfo itemInfo : orderInfo.getItemsInfo()) {
                        if (itemInfo.isDeleted()) continue;

                        // Linear search for an existing row with the same SKU; the first item with
                        // a new SKU creates the row.
                        DBKitchenProductionItem orderItem = ListHelper.firstOrDefault(orderItems, new ListHelper.ItemDelegate<DBKitchenProductionItem, Boolean>() {
                            @Override
                            public Boolean getItem(DBKitchenProductionItem item) {
                                return item.orderItemSku.equals(itemInfo.getSKU());
                            }
                        });

                        if (orderItem == null) {
                            orderItem = new DBKitchenProductionItem();
                            orderItem.name = itemInfo.getProductName();
                            orderItem.orderItemSku = itemInfo.getSKU();
                            // The row keeps the id of the first order in which its SKU appeared;
                            // later orders only add to its quantity.
                            orderItem.orderMobileId = Long.parseLong(orderInfo.getOrderId());
                            orderItems.add(orderItem);
                        }

                        // Quantities accumulate across orders, for example 2 burgers in one order
                        // and 3 in another give a row of 5.
                        orderItem.totalQuantity += itemInfo.getQuantity();
                    }
                }
            }
            // SKU rows are ordered by total quantity, largest first, while the database path
            // orders by display order, then name.
            Collections.sort(orderItems, sProductionItemComparator);
        } else {
            // Raw columns plus SUM(totalQuantity) under the same alias, so each grouped row maps
            // back onto a DBKitchenProductionItem carrying the summed quantity.
            orderItems = new Select("KPI._id, KPI.id, KPI.mobileId, KPI.name, KPI.displayOrder, SUM(KPI.totalQuantity) as totalQuantity")
                    .from(DBKitchenProductionItem.class).as("KPI")
                        .innerJoin(DBOrder.class).as("O")
                            .on("KPI.orderMobileId = O.mobileId")
                    .where("KPI.isDeleted = 0 AND KPI.isCompleted = 0")
                    .and("O.isDeleted = 0")
                    .groupBy("KPI.productionItemId")
                    .orderBy("KPI.displayOrder ASC, KPI.name ASC")
                    .execute();
        }

        return orderItems;
    }

    View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            // A manual drag moves the grid away from where the Scroll command left it, so the
            // counter restarts and the next Scroll pages from the beginning.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                mLastScrollPosition = 0;
            }

            // Only the split-mode grids are TwoWayViews; index 0 is the top grid and anything else
            // the bottom.
            if (view instanceof TwoWayView) {
                updateGridFocusIfNeeded(view == mTopGridView ? 0 : 1);
            }

            // Returning false leaves the event to the view's own scrolling and clicks.
            return false;
        }
    };

    private void updateScrollbars() {
        // With a bump bar, scrollbars are hidden while a selection exists; without one, they stay
        // enabled.
        boolean isScrollBarEnabled = !getDevice().bumpBarEnabled || mSelectedPositions.isEmpty();

        if (mIsRecallMode) {
            mRecallsGridView.setVerticalScrollBarEnabled(isScrollBarEnabled);
        } else if (mIsSplitViewMode) {
            // Only the focused split grid shows its horizontal scrollbar, marking which grid
            // Scroll commands will move.
            mTopGridView.setHorizontalScrollBarEnabled(isScrollBarEnabled && mLastFocusedGridViewIndex == 0);
            mBottomGridView.setHorizontalScrollBarEnabled(isScrollBarEnabled && mLastFocusedGridViewIndex != 0);
        } else {
            mSingleGridView.setVerticalScrollBarEnabled(isScrollBarEnabled);
        }
    }

    /**
     * Reports "Queue: N  (M  - off screen)". N counts orders in the live grids, with broken orders
     * counted once. M counts those beyond the cells each grid can show.
     */
    private void updateQueueCount() {
        final EventListener eventListener = (EventListener)getListener();
        if (eventListener == null) return;

        if (mIsRecallMode) {
            eventListener.updateQueueCount("");
        } else {
            int queueSize = 0, onScreenOrderCount = 0;
            for (AdapterView<ListAdapter> adapterView : getAdapterViews()) {
                OrderInfoAdapter adapter = (OrderInfoAdapter) adapterView.getAdapter();
                List<OrderInfo> orderInfos = getCurrentOrderInfos(adapter);
                // Grid size is rows times columns. Split grids have one row, so their size equals
                // the column count.
                int gridSize = adapter.getGridSize();
                queueSize += orderInfos.size();

                // Cells fill in adapter order; a broken order takes one cell per page. For
                // example, a grid of 4 with orders of 1, 3, 2 and 1 cells reaches 4 after the
                // second order, so 2 are on screen and 2 off screen.
                int displayedCellsQty = 0;
                for (OrderInfo orderInfo : orderInfos) {
                    displayedCellsQty += orderInfo.groupedItems != null ? orderInfo.groupedItems.size() : 1;
                    onScreenOrderCount++;
                    if (displayedCellsQty >= gridSize) break;
                }
            }

            // Summed across both grids in split mode, so each grid's own capacity decides which of
            // its orders count as on screen.
            int offScreenCount = queueSize - onScreenOrderCount;
            String status = String.format("Queue: %s  (%s  - off screen)", String.valueOf(queueSize), String.valueOf(offScreenCount));
            eventListener.updateQueueCount(status);
        }
    }

    /**
     * Loads the device lazily and reuses it until updateLayoutSettings reloads it.
     */
    private DBKitchenDisplayDevice getDevice() {
        if (mDevice == null) {
            mDevice = DBKitchenDisplayDevice.currentDisplayDevice();
        }
        return mDevice;
    }

    /**
     * Reloads device settings and drops every selection and scroll state, because positions from
     * the previous layout may not exist in the new one.
     */
    private void updateLayoutSettings() {
        mDevice = DBKitchenDisplayDevice.currentDisplayDevice();
        mIsSplitViewMode = mDevice.getLayoutMode() == DBKitchenDisplayDevice.LayoutMode.SplitScreen;
        mSelectedPositions.clear();
        mSelectedItemsListView = null;
        mLastScrollPosition = 0;
    }

    /**
     * Applies new settings at once, then rebuilds the orders a second later through the delayed
     * restore, blocking bump-bar input until then.
     */
    public void updateLayout() {
        updateLayoutSettings();
        invalidateView();
        restoreSavedOrdersAfterDelay(1000);
    }

    /**
     * Converts every non-deleted DBOrder into an OrderInfo, skipping any for which fromOrder
     * returns null.
     */
    private List<OrderInfo> getSavedOrderInfos() {
        List<DBOrder> dbOrders  = new Select().from(DBOrder.class)
                                      .where("isDeleted = 0")
                                      .orderBy("lastPutOnHoldDate DESC")
                .execute();

        List<OrderInfo> savedOrderInfos = new ArrayList<>();
        for (DBOrder order : dbOrders) {
            OrderInfo orderInfo = OrderInfo.fromOrder(order);
            if (orderInfo != null) {
                savedOrderInfos.add(orderInfo);
            }
        }

        return savedOrderInfos;
    }

    /**
     * Handles a bump-bar key. Numeric keys append to keyInput and select the cell with that
     * number. Bump completes the selected cell. Recall, Scroll, Home and Enter act on modes,
     * scrolling or focus. Input is ignored until the bump bar is enabled and the first restore has
     * run.
     */
    public boolean processBumpBarCommand(DBKitchenDisplay.BumpBarCommand bumpBarCommand, String keyInput) {
        if (!getDevice().bumpBarEnabled || !mIsLayoutReady) {
            // Do nothing
        } else {
            // Numeric commands extend the typed number, for example "1" followed by the 2 key
            // gives "12".
            if (bumpBarCommand.isNumeric()) {
                keyInput += bumpBarCommand.getCommandSymbol();
            }

            // Empty input becomes 0, which the rest of the method treats as the home position and
            // never as a cell.
            if (TextUtils.isEmpty(keyInput)) {
                keyInput = "0"; // home command
            }

            int orderPosition;

            // Input that is not a number also falls back to position 0, after being logged.
            try {
                orderPosition = Integer.parseInt(keyInput);
            } catch (Exception e) {
                LogManager.log("Failed to parse order position from key input: %s", keyInput);
                orderPosition = 0; // home command
            }

            // The previous selection is copied before any reset, because the Recall command in
            // recall mode needs it after setSelections has cleared the field.
            ArrayList<Integer> oldSelections = new ArrayList<>(mSelectedPositions);
            // Captured before the scroll counter is reset below, so the rest of the method still
            // knows whether the grid had been scrolled.
            boolean hasScrolledItems = mLastScrollPosition > 0;

            if (bumpBarCommand != DBKitchenDisplay.BumpBarCommand.Scroll)
                mLastScrollPosition = 0;

            // Numeric positions always resolve against the top grid first and move to the bottom
            // grid only when they exceed its columns.
            mActiveGridViewIndex = 0;
            AdapterView<ListAdapter> activeAdapterView = getActiveAdapterView();
            OrderInfoAdapter orderInfoAdapter = (OrderInfoAdapter)activeAdapterView.getAdapter();

            // Non-numeric, non-Bump commands are handled here and return true, except Scroll and
            // Home within a selected list, which return false.
            if (!bumpBarCommand.isNumeric() && bumpBarCommand != DBKitchenDisplay.BumpBarCommand.Bump) {
                boolean skipSelectionReset = false;

                // Scroll and Home keep the selection when an order's items list is selected, so
                // they can move inside that list.
                if (mSelectedItemsListView != null &&
                        (bumpBarCommand == DBKitchenDisplay.BumpBarCommand.Scroll ||
                         bumpBarCommand == DBKitchenDisplay.BumpBarCommand.Home)) {
                    skipSelectionReset = true;
                }

                if (!skipSelectionReset) {
                    setSelections(null);
                }

                // Recall in recall mode brings back the order that was selected before this
                // command; outside recall mode it opens recall mode.
                if (bumpBarCommand == DBKitchenDisplay.BumpBarCommand.Recall) {
                    if (mIsRecallMode) {
                        recallOrders(oldSelections);
                    } else {
                        toggleRecallMode();
                    }
                } else if (bumpBarCommand == DBKitchenDisplay.BumpBarCommand.Scroll) {
                    // Moves the selected items list to the row just after the last visible one,
                    // capped at the last row. For example, with rows 0 to 3 visible out of 6, it
                    // selects row 4.
                    if (mSelectedItemsListView != null) {
                        int lastVisibleItemPosition = mSelectedItemsListView.getLastVisiblePosition();
                        int lastPosition = mSelectedItemsListView.getAdapter().getCount() - 1;
                        int selectedPosition = lastVisibleItemPosition + 1;
                        if (selectedPosition > lastPosition) {
                            selectedPosition = lastPosition;
                        }
                        selectPosition(mSelectedItemsListView, selectedPosition);
                        return false;
                    } else {
                        // Scrolling applies to the focused grid in split mode; recall mode has
                        // only its own grid.
                        AdapterView<ListAdapter> adapterView = mIsRecallMode ? getActiveAdapterView() : getActiveAdapterView(mLastFocusedGridViewIndex);
                        OrderInfoAdapter adapter = (OrderInfoAdapter)adapterView.getAdapter();

                        // Pages forward by one grid size, capped at the number of items. For
                        // example, with a grid of 8 and 20 items, the counter goes 8, 16, 20, and
                        // the last step does not scroll because scrollToPosition ignores positions
                        // at or beyond the count.
                        mLastScrollPosition = Math.min(mLastScrollPosition + adapter.getGridSize(), adapterView.getCount());
                        scrollToPosition(adapterView, mLastScrollPosition);
                    }
                } else if (bumpBarCommand == DBKitchenDisplay.BumpBarCommand.Home) {
                    // In recall mode, Home first undoes scrolling by reloading; a second Home,
                    // with nothing scrolled, leaves recall mode.
                    if (mIsRecallMode) {
                        if (hasScrolledItems) {
                            reloadGrid(true);
                        } else {
                            toggleRecallMode(); // Home command in recall mode exits the feature
                        }
                    } else {
                        if (mSelectedItemsListView != null) {
                            selectPosition(mSelectedItemsListView, 0);
                            return false;
                        } else {
                            reloadGrid(true);
                        }
                    }
                } else if (bumpBarCommand == DBKitchenDisplay.BumpBarCommand.Enter) {
                    // Enter with no number typed moves split focus to the other grid, which
                    // happens only if that grid has more orders than it can show.
                    if (orderPosition == 0) {
                        updateGridFocusIfNeeded((mLastFocusedGridViewIndex + 1) % 2);
                    }
                }

                return true;
            }

            // In the single or recall grid, any adapter position from 1 to the item count can be
            // typed.
            int orderCount = orderInfoAdapter.getCount();

            // Split grids show their cells numbered on from the top grid. With 4 columns, typing 6
            // is larger than 4, so it selects position 2 of the bottom grid.
            if (mIsSplitViewMode && !mIsRecallMode) {
                if (orderPosition > orderInfoAdapter.getNumberOfColumns()) {
                    mActiveGridViewIndex = 1;

                    AdapterView<ListAdapter> bottomAdapterView = getActiveAdapterView();
                    orderInfoAdapter = (OrderInfoAdapter)bottomAdapterView.getAdapter();
                    orderPosition -= orderInfoAdapter.getNumberOfColumns();
                }
                // Only the first row of a split grid can be selected: positions past the column
                // count are partial cells marked with asterisks.
                orderCount = Math.min(orderInfoAdapter.getCount(), orderInfoAdapter.getNumberOfColumns());

                if (mLastFocusedGridViewIndex != mActiveGridViewIndex) {
                    updateGridFocusIfNeeded(mActiveGridViewIndex);
                }
            }

            // Valid cell numbers are 1 through orderCount; 0 is home and anything else is rejected
            // with an error toast.
            final boolean isSelectionRequest = (orderPosition >= 1 && orderPosition <= orderCount);

            if (!isSelectionRequest) {
                if (orderPosition == 0) { // home command
                    return true;
                } else {
                    setSelections(null);
                    ICAlertDialog.toastError(LocalizationManager.getString(R.string.kitchen_display_cannot_select_position_error_format, keyInput));
                    return true;
                }
            }

            // Cell numbers shown to the user start at 1, adapter positions at 0.
            final int adaptedOrderPosition = orderPosition - 1; // grid positions are 0-indexed
            final OrderInfo orderInfo = orderInfoAdapter.getItem(adaptedOrderPosition);
            final ArrayList<Integer> selectionPositions = new ArrayList<>();

            // Selecting any page of a broken order selects every page of that order in the same
            // grid.
            if (orderInfo != null && orderInfo.groupOrderInfo != null) {
                for (int i = 0; i < orderInfoAdapter.getCount(); i++) {
                    OrderInfo itemInfo = orderInfoAdapter.getItem(i);
                    if (itemInfo != null && itemInfo.groupOrderInfo == orderInfo.groupOrderInfo) {
                        selectionPositions.add(i);
                    }
                }
            } else {
                selectionPositions.add(adaptedOrderPosition);
            }

            setSelections(selectionPositions);

            // When the device breaks long orders, every cell fits its items and counts as not
            // scrollable; otherwise the selected cell's items list is measured.
            boolean isListScrollable = !getDevice().breakLongOrder;

            // The cell view is looked up by adapter position among the grid's children, so it can
            // be null or missing; failures only leave the default scrollability.
            try {
                View orderView = getActiveAdapterView().getChildAt(adaptedOrderPosition);
                if (orderView != null && isListScrollable) {
                    OrderInfoAdapter.ViewHolder viewHolder = (OrderInfoAdapter.ViewHolder)orderView.getTag();
                    isListScrollable = isListScrollable(viewHolder.itemsListView);
                }
            } catch (Exception e) {
                LogManager.log(e);
            }

            int gridSize = orderInfoAdapter.getGridSize();
            // Selection alone never bumps in recall mode, when the device option is off, or on
            // grids larger than 10 cells.
            boolean skipHighlighting = mIsRecallMode || !getDevice().bumpOrdersOnSelection || gridSize > 10;
            // Auto-bump on selection only applies to a single, unbroken order whose items are
            // fully visible and whose grid has not been scrolled; otherwise the user must press
            // Bump.
            boolean bumpNeeded = !skipHighlighting && bumpBarCommand != DBKitchenDisplay.BumpBarCommand.Bump && !isListScrollable && orderInfo != null && orderInfo.groupOrderInfo == null && !hasScrolledItems;

            if (orderInfo != null && (bumpBarCommand == DBKitchenDisplay.BumpBarCommand.Bump || bumpNeeded)) {
                if (mIsRecallMode) {
                    ICAlertDialog.toastError(R.string.kitchen_display_command_not_supported_in_recall_mode);
                    return false;
                }

                if (orderInfo.groupOrderInfo != null) {
                    // Check if the entire group order is visible
                    int firstPosition = ListHelper.minInt(selectionPositions, new ListHelper.ItemDelegate<Integer, Integer>() {
                        @Override
                        public Integer getItem(Integer item) {
                            return item;
                        }
                    });

                    // A broken order can be bumped only if all its pages are on screen. For
                    // example, with a grid of 8, a 3-page order starting at position 6 gives 6 + 3
                    // = 9 > 8, so it is refused.
                    int groupQty = Math.min(orderInfo.groupOrderInfo.groupedItems.size(), gridSize);
                    if (firstPosition + groupQty > gridSize) {
                        setSelections(null);
                        ICAlertDialog.toastError(R.string.kitchen_display_order_not_fully_visible_error);
                        return true;
                    }
                }

                // canBeBumped decides; a refused bump clears the selection and shows an error.
                if (!orderInfo.canBeBumped()) {
                    setSelections(null);
                    ICAlertDialog.toastError(R.string.kitchen_display_bump_order_in_progress_error);
                } else {
                    // The short delay lets the selection redraw before the order is completed and
                    // the grids are rebuilt.
                    mMainQueueHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setSelections(null);
                            completeOrder(orderInfo);
                        }
                    }, ORDER_COMPLETION_DELAY);
                }
                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * A null index means: if the focused split grid shows all its orders, try the other one. An
     * explicit index switches focus only if that grid has more orders than its cells, resetting
     * scroll and scrollbars. For example, if the top grid has 3 of 4 cells used and the bottom has
     * 6, focus moves to the bottom.
     */
    private void updateGridFocusIfNeeded(Integer gridIndex) {
        if (mIsSplitViewMode && !mIsRecallMode) {
            if (gridIndex == null) {
                AdapterView<ListAdapter> activeAdapterView = getActiveAdapterView(mLastFocusedGridViewIndex);
                OrderInfoAdapter orderInfoAdapter = (OrderInfoAdapter)activeAdapterView.getAdapter();
                if (orderInfoAdapter.getCount() <= orderInfoAdapter.getGridSize()) {
                    updateGridFocusIfNeeded((mLastFocusedGridViewIndex + 1) % 2);
                }
            } else {
                AdapterView<ListAdapter> activeAdapterView = getActiveAdapterView(gridIndex);
                OrderInfoAdapter orderInfoAdapter = (OrderInfoAdapter)activeAdapterView.getAdapter();
                if (orderInfoAdapter.getCount() > orderInfoAdapter.getGridSize()) {
                    mLastFocusedGridViewIndex = gridIndex;
                    mLastScrollPosition = 0; // reset scrolling
                    updateScrollbars();
                }
            }
        }
    }

    /**
     * A list counts as scrollable when its last child extends past the list height (allowing for
     * dividers), its first child starts above the top, or some adapter rows have no child view.
     */
    private boolean isListScrollable(ListView listView) {
        int lastItemIndex = listView.getChildCount();
        View firstVisibleChild = listView.getChildAt(0);
        View lastVisibleChild = listView.getChildAt(lastItemIndex - 1);
        return (lastVisibleChild != null && lastVisibleChild.getBottom() - listView.getDividerHeight() > listView.getHeight() + listView.getDividerHeight()) ||
                (firstVisibleChild != null && firstVisibleChild.getTop() < 0) ||
                (listView.getChildCount() != listView.getAdapter().getCount());
    }

    /**
     * Posted so the selection is applied after any pending layout of the list.
     */
    private void selectPosition(final ListView listView, final int position) {
        listView.post(new Runnable() {
            @Override
            public void run() {
                listView.setSelection(position);
            }
        });
    }

    /**
     * Positions at or beyond the adapter count are ignored. Both grid kinds get the selection
     * through a post, after pending layout.
     */
    private void scrollToPosition(final AdapterView adapterView, final int position) {
        if (adapterView.getAdapter() != null && position < adapterView.getAdapter().getCount()) {
            if (adapterView instanceof GridView) {
                final GridView gridView = (GridView)adapterView;
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        gridView.setSelection(position);
                    }
                });
            }
            if (adapterView instanceof TwoWayView) {
                final TwoWayView gridView = (TwoWayView)adapterView;
                gridView.post(new Runnable() {
                    @Override
                    public void run() {
                        gridView.setSelection(position);
                    }
                });
            }
        }
    }

    /**
     * Replaces the selection and reloads the grids so getView redraws the highlight. Passing null
     * clears it. When nothing was selected and null is passed, no reload happens.
     */
    private void setSelections(ArrayList<Integer> positions) {
        // Cleared here and set again by getView while the selected cell is rebound during the
        // reload.
        mSelectedItemsListView = null;

        if (!mSelectedPositions.isEmpty() || positions != null) {
            mSelectedPositions.clear();
            if (positions != null) {
                mSelectedPositions.addAll(positions);
            }
            reloadGrid(false);

            // Only the first selected position is brought into view; the other pages of a broken
            // order follow it in adapter order.
            if (!mSelectedPositions.isEmpty()) {
                int firstPosition = mSelectedPositions.get(0);
                AdapterView<ListAdapter> activeAdapterView = getActiveAdapterView();
                if (firstPosition < activeAdapterView.getFirstVisiblePosition() ||
                    firstPosition > activeAdapterView.getLastVisiblePosition()) {
                    scrollToPosition(activeAdapterView, firstPosition);
                }
            }
        }
    }

    /**
     * Resolves the grid that commands act on: the recall grid in recall mode, the single grid
     * outside split mode, otherwise the grid chosen by mActiveGridViewIndex.
     */
    private AdapterView<ListAdapter> getActiveAdapterView() {
        return getActiveAdapterView(null);
    }

    /**
     * In split mode a non-null index picks the top (0) or bottom (any other) grid directly; in the
     * other modes the index is ignored.
     */
    private AdapterView<ListAdapter> getActiveAdapterView(Integer gridIndex) {
        if (mIsRecallMode) {
            return mRecallsGridView;
        } else if (!mIsSplitViewMode) {
            return mSingleGridView;
        } else {
            return gridIndex != null ? (gridIndex == 0 ? mTopGridView : mBottomGridView) : (mActiveGridViewIndex == 0 ? mTopGridView : mBottomGridView);
        }
    }

    /**
     * Lists the live-queue grids of the current layout; the recall grid is never included.
     */
    private List<AdapterView<ListAdapter>> getAdapterViews() {
        List<AdapterView<ListAdapter>> adapterViews = new ArrayList<>();
        if (mIsSplitViewMode) {
            adapterViews.add(mTopGridView);
            adapterViews.add(mBottomGridView);
        } else {
            adapterViews.add(mSingleGridView);
        }
        return adapterViews;
    }

    /**
     * Refreshes the grids of the current mode without breaking orders again. A full reload also
     * sets the same adapter on each view again so it rebinds from scratch, which Home relies on
     * after scrolling.
     */
    private void reloadGrid(boolean fullReload) {
        Iterable<AdapterView<ListAdapter>> adapterViews = mIsRecallMode
                ? Collections.singletonList(getActiveAdapterView())
                : getAdapterViews();

        for (AdapterView<ListAdapter> adapterView : adapterViews) {
            OrderInfoAdapter adapter = (OrderInfoAdapter)adapterView.getAdapter();
            if (fullReload) {
                adapterView.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged(false);
        }

        invalidateView();
    }

    /**
     * Returns true as soon as one grid has no adapter, still holds its placeholder, or has at
     * least one item, so grids stay visible until real data replaces the placeholders.
     */
    private boolean hasOrders() {
        Iterable<AdapterView<ListAdapter>> adapterViews = mIsRecallMode
                ? Collections.singletonList(getActiveAdapterView())
                : getAdapterViews();

        for (AdapterView adapterView : adapterViews) {
            Adapter adapter = adapterView.getAdapter();
            if (adapter == null || adapter instanceof EmptyOrderInfoAdapter || adapter.getCount() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * A page of a broken order completes its parent order. The grids are always rebuilt from the
     * database afterwards, even when orderInfo is null.
     */
    private void completeOrder(OrderInfo orderInfo) {
        if (orderInfo != null) {
            OrderInfo orderInfoToComplete = orderInfo.groupOrderInfo != null
                                            ? orderInfo.groupOrderInfo
                                            : orderInfo;
            orderInfoToComplete.complete();
        }
        restoreSavedOrders();
    }

    /**
     * Flips the mode and updates visibility first. If the recall grid already has real data it
     * reloads at once; otherwise it reloads after a short delay, with input blocked until then.
     */
    private void toggleRecallMode() {
        mIsRecallMode = !mIsRecallMode;
        invalidateView();

        // The recall grid's adapter is checked regardless of the new mode, so leaving recall mode
        // after recalls have loaded also reloads at once.
        ListAdapter adapter = mRecallsGridView.getAdapter();
        if (adapter != null && !(adapter instanceof EmptyOrderInfoAdapter)) {
            restoreSavedOrders();
        } else {
            restoreSavedOrdersAfterDelay(300);
        }
    }

    public void onRecallModeButtonPressed() {
        toggleRecallMode();
    }

    /**
     * Returns a completed, non-return order to the queue. With an OrderInfo it restricts the query
     * to that order's id; with null it takes the most recently finalized order.
     */
    public void recallOrder(OrderInfo orderInfo) {
        From query = new Select().from(DBOrder.class)
                        .where("isDeleted = 1 AND isReturn = 0");

        // Only one id is placed in the IN list here.
        if (orderInfo != null) {
            List<String> orderMobileIds = new ArrayList<>();
            orderMobileIds.add(orderInfo.getOrderId());
            query.and(String.format("mobileId IN (%s)", ListHelper.join(orderMobileIds, ",")));
        } else {
            query.limit(1); // recall the latest completed order
        }

        List<DBOrder> dbOrders = query.orderBy("finalizedDate DESC").execute();

        if (dbOrders.size() == 0) {
            ICAlertDialog.toastError(R.string.kitchen_display_nothing_to_recall_error);
            restoreSavedOrders();
        } else {
            for (DBOrder order : dbOrders) {
                order.isDeleted = false;
                order.finalizedDate = null;
                // A fresh hold date puts the recalled order first, since saved orders load newest
                // hold date first.
                order.lastPutOnHoldDate = DateUtil.sqlNow();
                order.saveWithoutRelations();

                // Kitchen rows of the order are reopened so its items count again in the
                // production summary, which reads only rows with isCompleted = 0.
                new Update(DBKitchenOrderItem.class)
                        .set("isCompleted = 0")
                        .where("isDeleted = 0 AND orderMobileId = ?", order.mobileId)
                        .execute();

                new Update(DBKitchenProductionItem.class)
                        .set("isCompleted = 0")
                        .where("isDeleted = 0 AND orderMobileId = ?", order.mobileId)
                        .execute();

                restoreSavedOrders();
            }
        }
    }

    /**
     * Outside recall mode it recalls the latest completed order. In recall mode it recalls the
     * order at the first selected position and ignores any other selected positions.
     */
    public void recallOrders(List<Integer> selections) {
        if (!mIsRecallMode) {
            recallOrder(null);
            return;
        }

        if (selections == null || selections.isEmpty()) {
            ICAlertDialog.toastError(R.string.kitchen_display_no_order_selected_to_recall_error);
        } else {
            AdapterView<ListAdapter> adapterView = getActiveAdapterView();
            OrderInfoAdapter adapter = (OrderInfoAdapter)adapterView.getAdapter();
            recallOrder(adapter.getItem(selections.get(0)));
        }
    }

    /**
     * Returns one entry per order: pages of a broken order collapse into their shared parent,
     * added once where its first page appears. Unbroken orders, and null items, are kept as they
     * are.
     */
    private List<OrderInfo> getCurrentOrderInfos(OrderInfoAdapter adapter) {
        List<OrderInfo> orderInfos = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            OrderInfo orderInfo = adapter.getItem(i);
            if (orderInfo != null && orderInfo.groupOrderInfo != null) {
                if (!orderInfos.contains(orderInfo.groupOrderInfo)) {
                    orderInfos.add(orderInfo.groupOrderInfo);
                }
            } else {
                orderInfos.add(orderInfo);
            }
        }
        return orderInfos;
    }

    /**
     * Merges a batch of order updates into the grid chosen by the last order's queue. New orders
     * are added, and existing orders have removed items struck through. The result is saved and
     * the grid is redrawn.
     */
    protected void onOrderInfoReceived(List<OrderInfo> receivedOrderInfos) {
        if (receivedOrderInfos.isEmpty()) return;

        List<OrderInfo> orderInfos = new ArrayList<>();
        boolean displayedInTopQueue = true;

        // Keep only the last received info for each order ID
        for (OrderInfo orderInfo : receivedOrderInfos) {
            int existingIndex = getItemPosition(orderInfo, orderInfos);
            if (existingIndex >= 0) {
                orderInfos.remove(existingIndex);
            }
            orderInfos.add(orderInfo);

            // The queue of the last received order decides the target grid
            displayedInTopQueue = orderInfo.isDisplayedInTopQueue();
        }

        AdapterView<ListAdapter> adapterView;
        ListAdapter listAdapter;

        // Outside split mode every update goes to the single grid whatever its queue.
        if (mIsSplitViewMode) {
            adapterView = displayedInTopQueue ? mTopGridView : mBottomGridView;
            listAdapter = adapterView.getAdapter();
        } else {
            adapterView = mSingleGridView;
            listAdapter = adapterView.getAdapter();
        }

        if (listAdapter == null) {
            LogManager.log("KDS > onOrderInfoReceived error, adapter is null");
            return;
        }

        OrderInfoAdapter adapter = (OrderInfoAdapter)listAdapter;
        // A fresh list of whole orders, with pages folded into parents, so the order-id lookups
        // below compare complete orders.
        final List<OrderInfo> adapterData = getCurrentOrderInfos(adapter);

        for (OrderInfo orderInfo : orderInfos) {
            int existingIndex = getItemPosition(orderInfo, adapterData);
            if (existingIndex < 0) {
                // No order with the same ID - add a new OrderInfo
                if (!orderInfo.isVoided() && !orderInfo.getItemsInfo().isEmpty()) {
                    // Only new orders get the current date, which their elapsed timer counts from;
                    // updates keep the existing date below.
                    orderInfo.setDate(new Date());
                    adapterData.add(orderInfo);
                }
            } else {
                final OrderInfo existingOrderInfo = getItemAtPosition(existingIndex, adapterData);
                if (existingOrderInfo.isVoided()) {
                    // Order was entirely voided, don't need to update
                    continue;
                }

                List<ItemInfo> existingItems = existingOrderInfo.getItemsInfo();
                List<ItemInfo> updatedItems = new ArrayList<>();
                updatedItems.addAll(orderInfo.getItemsInfo());
                boolean orderChanged = false;

                // Existing items that are missing from the update are kept but marked deleted, so
                // they show struck through instead of vanishing.
                for (ItemInfo existingItem : existingItems) {
                    boolean toBeRemoved = true;
                    for (ItemInfo newItem : orderInfo.getItemsInfo()) {
                        if (newItem.equals(existingItem, orderInfo.isItemsGrouping())) {
                            // Once an order is ready for preparation, a quantity change does not
                            // count as a match: the old line is marked deleted and the new one is
                            // shown. For example, 2 x BURGER changing to 3 x BURGER leaves the old
                            // line struck through.
                            if (orderInfo.isReadyForPreparation() && !newItem.getQuantity().equals(existingItem.getQuantity())) {
                                continue;
                            } else {
                                toBeRemoved = false;
                                break;
                            }
                        }
                    }
                    if (toBeRemoved) {
                        existingItem.setIsDeleted(true);
                        updatedItems.add(existingItem);
                    }
                }

                // Check if any of the items has been deleted
                if (ListHelper.firstOrDefault(updatedItems, new ListHelper.ItemDelegate<ItemInfo, Boolean>() {
                    @Override
                    public Boolean getItem(ItemInfo item) {
                        return item.isDeleted();
                    }
                }) != null) {
                    orderChanged = true;
                }

                if (orderInfo.isVoided()) {
                    // The entire order was voided
                    orderChanged = true;

                    for (ItemInfo item : updatedItems) {
                        item.setIsDeleted(true);
                    }
                }

                // Update the list of items
                orderInfo.setItemsInfo(updatedItems);

                // Preserve the date and position of the existing OrderInfo
                if (existingOrderInfo.getDate() != null) {
                    orderInfo.setDate(existingOrderInfo.getDate());
                }

                // The index refers to the collapsed list, so a broken order is replaced by the
                // whole updated order; breaking later splits it again.
                adapterData.set(existingIndex, orderInfo);

                // With auto-bump on, a voided order, or one that lost items, is sent to
                // completeOrder three seconds later.
                if ((orderInfo.isVoided() || orderChanged) && getDevice().autoBumpVoidedOrders) {
                    // Only a voided order is passed to be completed; when items were only removed,
                    // null is passed, so completeOrder just rebuilds the grids.
                    final OrderInfo finalOrderInfo = orderInfo.isVoided() || !orderChanged
                                                     ? orderInfo
                                                     : null;
                    mMainQueueHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            completeOrder(finalOrderInfo);
                        }
                    }, 3000);
                }
            }
        }

        // Saves every order the grid holds, not only the ones in this batch, before the adapter is
        // refreshed.
        saveOrders(adapterData);

        OrderInfoAdapter orderInfoAdapter = (OrderInfoAdapter)adapterView.getAdapter();
        // Replaces the adapter's contents and breaks long orders again if the device enables it.
        orderInfoAdapter.notifyDataSetChanged(adapterData);
        invalidateView();
    }

    /**
     * Runs two separate transactions. A failure while purging old orders is logged and rolled back
     * without stopping the save of the current orders.
     */
    private void saveOrders(List<OrderInfo> orderInfos) {
        ActiveAndroid.beginTransaction();
        try {
            // remove old orders
            String oldOrderCondition = String.format("isDeleted = 1 AND finalizedDate > 0 AND finalizedDate < %s",
                    DateUtil.timeInMillis() - OLD_ORDERS_REMOVAL_THRESHOLD);
            // Collects the mobile ids of orders finalized before the cutoff. The condition
            // finalizedDate > 0 skips orders without a finalized date. For example, the cutoff is
            // the current time in milliseconds minus 7,200,000.
            String orderIdString = ListHelper.join(
                    new Select()
                            .from(DBOrder.class)
                            .where(oldOrderCondition)
                            .execute(),
                    ", ", new ListHelper.ItemDelegate<DBOrder, Object>() {
                        @Override
                        public Object getItem(DBOrder item) {
                            return item.mobileId;
                        }
                    });
            // When no order is old enough, the joined id string is empty and no delete runs.
            if (!TextUtils.isEmpty(orderIdString)) {
                // Kitchen item rows go before their orders so nothing is left pointing at a
                // removed order.
                new Delete().from(DBKitchenOrderItem.class).where(String.format("orderMobileId IN (%s)", orderIdString)).execute();
                new Delete().from(DBKitchenProductionItem.class).where(String.format("orderMobileId IN (%s)", orderIdString)).execute();
                new Delete().from(DBOrder.class).where(String.format("mobileId IN (%s)", orderIdString)).execute();
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            LogManager.log(e);
        } finally {
            ActiveAndroid.endTransaction();
        }

        // Each OrderInfo saves itself; all of them share one transaction.
        ActiveAndroid.beginTransaction();
        try {
            for (OrderInfo orderInfo : orderInfos) {
                orderInfo.save();
            }
            ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
            LogManager.log(e);
        } finally {
            ActiveAndroid.endTransaction();
        }
    }

    /**
     * Matches by order id. An info with a null id never matches, so it is always treated as new.
     */
    private int getItemPosition(OrderInfo orderInfo, List<OrderInfo> orderInfos) {
        for (int i = 0; i < orderInfos.size(); i++) {
            OrderInfo currentOrderInfo = orderInfos.get(i);
            if (orderInfo.getOrderId() != null &&
                    orderInfo.getOrderId().equals(currentOrderInfo.getOrderId())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Pages of a broken order resolve to their parent, so callers always get the whole order.
     */
    private OrderInfo getItemAtPosition(int position, List<OrderInfo> orderInfos) {
        OrderInfo orderInfo = orderInfos.get(position);
        return orderInfo.groupOrderInfo != null ? orderInfo.groupOrderInfo : orderInfo;
    }

    /**
     * Applies visibility for the current mode and data, refreshes the production summary,
     * scrollbars and queue count. It runs after every data or mode change.
     */
    private void invalidateView() {
        boolean hasOrders = hasOrders();
        boolean showSummary = getDevice().showSummaryView;

        mNoItemsTextView.setVisibility(hasOrders ? View.GONE : View.VISIBLE);
        mNoItemsTextView.setText(mIsRecallMode ? R.string.kitchen_display_nothing_to_recall_error : R.string.kds_no_orders);
        mRecallInstructionsTextView.setVisibility(mIsRecallMode ? View.VISIBLE : View.GONE);
        mRecallInstructionsTextView.setText(getDevice().bumpBarEnabled
                ? R.string.kitchen_display_recall_mode_instructions_bumpbar
                : R.string.kitchen_display_recall_mode_instructions);

        // Each grid appears only when there are orders; otherwise the no-orders text is shown in
        // its place.
        mRecallsGridView.setVisibility(hasOrders && mIsRecallMode ? View.VISIBLE : View.GONE);
        mSingleGridView.setVisibility(hasOrders && !mIsRecallMode && !mIsSplitViewMode ? View.VISIBLE : View.GONE);
        mSplitViewContainer.setVisibility(hasOrders && !mIsRecallMode && mIsSplitViewMode ? View.VISIBLE : View.GONE);
        // The summary container is also shown in recall mode, but the production list inside it
        // appears only when the summary is enabled and recall mode is off.
        mSummaryViewContainer.setVisibility(showSummary || mIsRecallMode ? View.VISIBLE : View.GONE);
        mProductionItemsListView.setVisibility(showSummary && !mIsRecallMode ? View.VISIBLE : View.GONE);

        if (showSummary) {
            ArrayAdapter<DBKitchenProductionItem> adapter = (ArrayAdapter<DBKitchenProductionItem>)mProductionItemsListView.getAdapter();
            if (adapter != null) {
                // Change notifications are turned off so clear and addAll do not each redraw; the
                // single notifyDataSetChanged below redraws once.
                adapter.setNotifyOnChange(false);
                adapter.clear();
                adapter.addAll(getGroupedProductionItems());
                adapter.notifyDataSetChanged();
            }
        }

        updateScrollbars();
        updateQueueCount();
    }

    /**
     * Placeholder that binds no orders; its class lets hasOrders and toggleRecallMode tell a grid
     * that has not been loaded yet from one that is loaded but empty.
     */
    private class EmptyOrderInfoAdapter extends OrderInfoAdapter {

        EmptyOrderInfoAdapter(AdapterView adapterView) {
            super(adapterView);
        }

    }

    /**
     * Binds orders to cells of one grid, sizes cells from the grid's rows and columns, ticks
     * timers every second, and splits long orders into pages when breaking is triggered. It holds
     * its grid weakly and stops working once the grid is gone.
     */
    private class OrderInfoAdapter extends ArrayAdapter<OrderInfo> {

        /**
         * Cached views of one order cell; inflateViews stores it as the cell's tag.
         */
        private class ViewHolder {
            public TextView orderTypeTextView;
            public TextView timerTextView;

            public MaterialGlyphView orderStatusIcon;
            public TextView referenceTextView;
            public TextView descriptionTextView;
            public TextView totalTextView;
            public CircleButton cellNumberButton;

            public View headerTopContainer;
            public View headerBottomContainer;

            public ListView itemsListView;
            public Button completeButton;
            public View borderView;
            public View bumpSelectionView;
        }

        /**
         * Colours come from the current theme when the adapter is created, so a theme change takes
         * effect with the next adapters.
         */
        private final int mDefaultBackgroundColor = ICAppearanceManager.colorFromCurrentTheme(R.color.ic_theme_background_color);
        private final int mInactiveColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_kds_timer_inactive_color);
        private final int mNormalColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_kds_timer_normal_color);
        private final int mAlertColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_kds_timer_alert_color);
        private final int mTakeoutHighlightColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_kds_attention_color);
        private final int mOnlineHighlightColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_secondary_color);
        private final int mRecallOrdersColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_kds_recall_item_color);
        private final int mNormalTextColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_kds_text_color);
        private final int mLightTextColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_kds_text_light_color);
        private final int mBottomMargin = (int)getResources().getDimension(R.dimen.ic_forms_form_padding);
        private final int mBorderLayerOffset = (int)getResources().getDimension(R.dimen.kds_border_offset);
        private final int mBumpBorderLayerOffset = (int)getResources().getDimension(R.dimen.kds_bump_border_offset);
        /**
         * Palette for broken orders: each broken order gets one of these four colours on all its
         * pages.
         */
        private final int[] mColors = {
            ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_kds_split_item_color1),
            ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_kds_split_item_color2),
            ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_kds_split_item_color3),
            ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_kds_split_item_color4)
        };

        /**
         * Counts up with every colour handed out; split grids adjust it to keep top grids on odd
         * entries and bottom grids on even ones.
         */
        private int mPositionInPalette = 0;
        /**
         * Remembers the colour given to each broken order id, so its pages keep the same colour
         * across redraws of this adapter.
         */
        private Map<String, Integer> mColorsCache = new HashMap<>();

        private int mNumberOfRows;
        private int mNumberOfColumns;
        private int mGridSize;
        /**
         * Weak, so a timer or pre-draw callback left on the shared handler does not keep a
         * discarded grid alive.
         */
        private WeakReference<AdapterView> mAdapterView;

        int getNumberOfColumns() {
            return mNumberOfColumns;
        }
        int getGridSize() {
            return mGridSize;
        }

        /**
         * Creates an adapter with an empty, modifiable list so orders can be added later.
         */
        OrderInfoAdapter(AdapterView adapterView) {
            this(adapterView, new ArrayList<OrderInfo>());
        }

        /**
         * Sets the grid's columns and sizes, turns off automatic change notifications, and starts
         * this adapter's timer. Callers notify explicitly.
         */
        OrderInfoAdapter(AdapterView adapterView, List<OrderInfo> items) {
            super(adapterView.getContext(), R.layout.item_kitchen_display, items);
            setNotifyOnChange(false);

            mAdapterView = new WeakReference<>(adapterView);
            // The recall grid has 2 rows, the single grid uses the device row count, and each
            // split grid has 1 row.
            mNumberOfRows = adapterView == mRecallsGridView ? 2 : ((adapterView == mSingleGridView) ? getDevice().getNumberOfRows() : 1);
            mNumberOfColumns = getDevice().getNumberOfColumns();
            // Cells per screen, for example 3 rows × 4 columns = 12.
            mGridSize = mNumberOfRows * mNumberOfColumns;

            // Only GridView needs the column count here; TwoWayView cells are sized in
            // inflateViews.
            if (adapterView instanceof GridView) {
                GridView gridView = (GridView)adapterView;
                gridView.setNumColumns(mNumberOfColumns);
            }

            // Each adapter keeps one timer tick, which stops once the adapter leaves its grid.
            mMainQueueHandler.removeCallbacks(mTimerRunnable);
            mMainQueueHandler.postDelayed(mTimerRunnable, TIME_STAMP_UPDATE_INTERVAL);
        }

        /**
         * Returns null when no grid was given or the grid has been collected.
         */
        private AdapterView getAdapterView() {
            return mAdapterView != null ? mAdapterView.get() : null;
        }

        /**
         * Updates the timers and reschedules itself, but only while its grid still uses this
         * adapter; a replaced adapter's timer ends at its next tick.
         */
        Runnable mTimerRunnable = new Runnable() {
            @Override
            public void run() {
                AdapterView timerAdapterView = getAdapterView();
                if (timerAdapterView == null || timerAdapterView.getAdapter() != OrderInfoAdapter.this) {
                    return;
                }

                updateTimers();

                // run the update timer every second
                mMainQueueHandler.removeCallbacks(mTimerRunnable);
                mMainQueueHandler.postDelayed(mTimerRunnable, TIME_STAMP_UPDATE_INTERVAL);
            }
        };

        /**
         * Refreshes only visible cells, reading each cell's order from its complete button tag.
         */
        private void updateTimers() {
            AdapterView adapterView = getAdapterView();

            if (getCount() == 0 || adapterView == null) {
                return;
            }

            // Child views are indexed from the first visible position, so child 0 belongs to
            // adapter position firstPosition.
            int firstPosition = adapterView.getFirstVisiblePosition();
            int lastPosition = adapterView.getLastVisiblePosition();

            for (int position = firstPosition; position <= lastPosition; position++) {
                View view = adapterView.getChildAt(position - firstPosition);
                if (view != null) {
                    ViewHolder holder = (ViewHolder)view.getTag();
                    OrderInfo orderInfo = (OrderInfo)holder.completeButton.getTag();

                    if (orderInfo != null) {
                        holder.timerTextView.setText(orderInfo.getOrderElapsedTime());

                        // Grey-style inactive colour before preparation, alert colour past the
                        // device's completion threshold, normal colour otherwise; getView applies
                        // the same rule.
                        int backgroundColor = !orderInfo.isReadyForPreparation()
                                ? mInactiveColor
                                : (orderInfo.isOrderDelayed(getDevice().getCompletionThresholdInSeconds())
                                    ? mAlertColor
                                    : mNormalColor);
                        holder.timerTextView.setBackgroundColor(backgroundColor);
                    }
                }
            }
        }

        /**
         * Measures each unbroken order in a full cell and packs its item rows into pages of the
         * available height. Orders that need more than one page keep those pages, and the adapter
         * list is then rebuilt with one entry per page.
         */
        private void breakOrdersIfNeeded() {
            AdapterView adapterView = getAdapterView();
            if (adapterView == null) {
                return;
            }

            for (int i = 0; i < getCount(); ++i) {
                View firstView = adapterView.getChildAt(i);
                final OrderInfo orderInfo = getItem(i);
                // Pages already created for a broken order are skipped; only whole orders are
                // measured.
                if (orderInfo != null && orderInfo.groupOrderInfo == null) {
                    // Without a child at that index, the first child's size is used; without any
                    // child, the grid size divided by rows and columns.
                    View referenceView = firstView != null ? firstView : adapterView.getChildAt(0);

                    // Determine the dimensions of item views
                    int parentWidth = referenceView == null
                            ? (int)Math.floor(adapterView.getWidth() / (double)mNumberOfColumns)
                            : referenceView.getWidth();
                    int parentHeight = referenceView == null
                            ? (int)Math.floor(adapterView.getHeight() / (double)mNumberOfRows)
                            : referenceView.getHeight();

                    // Binds the order into a view so its header, items list and button have their
                    // real sizes when measured.
                    View actualOrderView = getView(i, firstView, adapterView);
                    OrderInfoAdapter.ViewHolder viewHolder = (OrderInfoAdapter.ViewHolder)actualOrderView.getTag();

                    // The items have to be measured to find where the order has to be broken
                    ListView orderListView = viewHolder.itemsListView;

                    // Forcing the cell to exactly the grid cell size lets the items list height
                    // below be the space left for items on the first page.
                    int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY);
                    int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.EXACTLY);
                    actualOrderView.measure(widthMeasureSpec, heightMeasureSpec);
                    actualOrderView.layout(0, 0, actualOrderView.getMeasuredWidth(), actualOrderView.getMeasuredHeight());

                    int listHorizontalSpec = orderListView.getWidth();
                    int listVerticalSpecForFirstPage = orderListView.getHeight();

                    int listDividerHeight = orderListView.getDividerHeight();

                    // Pages after the first one also use the space of the hidden header and button
                    int listVerticalSpecForNextPages = listVerticalSpecForFirstPage + viewHolder.headerBottomContainer.getHeight();
                    // With no bump bar the complete button, which continued pages hide, also frees
                    // its height plus the form padding.
                    if (!getDevice().bumpBarEnabled) {
                        listVerticalSpecForNextPages += viewHolder.completeButton.getHeight() + mBottomMargin;
                    }

                    // The items list shows the items for the current mode so each row can be
                    // measured at the list's width.
                    ItemAdapter orderListItemsAdapter = new ItemAdapter(getActivity(), orderInfo.getItemsInfo(mIsRecallMode));
                    orderListView.setAdapter(orderListItemsAdapter);

                    ArrayList<ArrayList<ItemInfo>> groupedItems = new ArrayList<>();

                    int listItemsCount = orderListView.getAdapter().getCount();
                    int listVerticalPadding = 0;
                    ArrayList<ItemInfo> currentList = new ArrayList<>();

                    for (int j = 0; j < listItemsCount; j++) {
                        int itemsListVerticalSpec = groupedItems.size() > 0 ? listVerticalSpecForNextPages : listVerticalSpecForFirstPage;

                        View listItemView = orderListView.getAdapter().getView(j, null, orderListView);

                        // Measure item view
                        int listItemAvailableHorizontalSpec = View.MeasureSpec.makeMeasureSpec(listHorizontalSpec, View.MeasureSpec.AT_MOST);
                        // Rows are measured with unlimited height so wrapped text gives its full
                        // height.
                        int listItemAvailableVerticalSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        listItemView.measure(listItemAvailableHorizontalSpec, listItemAvailableVerticalSpec);
                        listItemView.layout(0, 0, listItemView.getMeasuredWidth(), listItemView.getMeasuredHeight());
                        // Each row uses its measured height plus one divider. For example, if the
                        // first page holds 300 and later pages 360, rows of 120 split as [1, 2],
                        // [3, 4, 5], [6].
                        int listItemActualVerticalSpec = listItemView.getMeasuredHeight() + listDividerHeight;
                        listVerticalPadding += listItemActualVerticalSpec;

                        // grouping items to pages while they are fitting into measured grid cells
                        if (itemsListVerticalSpec - listVerticalPadding >= 0) {
                            // Add all items to the current view until it fits the order grid
                            ItemInfo itemInfo = (ItemInfo)listItemView.getTag();
                            currentList.add(itemInfo);
                        } else {

                            // Once an order item doesn't fit, start a new page with it
                            groupedItems.add(new ArrayList<>(currentList));
                            currentList = new ArrayList<>();

                            ItemInfo itemInfo = (ItemInfo)listItemView.getTag();
                            currentList.add(itemInfo);

                            // The row that overflowed starts the new page, so the running height
                            // restarts at its own height.
                            listVerticalPadding = listItemActualVerticalSpec;
                        }

                        // The last row always closes the current page, so every item lands on some
                        // page.
                        if (j == listItemsCount - 1) {
                            groupedItems.add(currentList);
                        }
                    }

                    // Keep the pages only if the order has to be broken
                    if (groupedItems.size() > 1) {
                        orderInfo.groupedItems = groupedItems;
                    }
                }
            }

            // Rebuilds the adapter list from the pages just found; orders without pages stay as
            // single cells.
            explodeOrderInfos();
        }

        /**
         * Replaces each broken order with one page entry per page, linked to the parent through
         * groupOrderInfo and labelled "n of m". Pages beyond the grid size are merged into the
         * last shown page. Orders without pages stay as they are.
         */
        private void explodeOrderInfos() {
            List<OrderInfo> orderInfos = new ArrayList<>();
            // A broken order never takes more cells than the grid has; for a grid of 4, a 6-page
            // order shows as 4 cells.
            int groupContentLimit = mGridSize;
            int currentGroupColor = mDefaultBackgroundColor;

            for (final OrderInfo orderInfo : getCurrentOrderInfos(this)) {
                String orderId = orderInfo.getOrderId();
                // Orders whose groupedItems hold one page or fewer are not added to the new list.
                if (orderInfo.groupedItems == null || orderInfo.groupedItems.size() <= 1) {
                    if (orderInfo.groupedItems == null) {
                        orderInfos.add(orderInfo);
                    }
                    continue;
                }

                // A cached colour is reused, but if it equals the previous broken order's colour,
                // the next palette colour is taken so neighbouring broken orders differ.
                Integer orderColor = mColorsCache.get(orderId);
                if (orderColor == null) {
                    orderColor = getNextColorInPalette();
                }
                if (currentGroupColor == orderColor) {
                    orderColor = getNextColorInPalette();
                }
                currentGroupColor = orderColor;
                mColorsCache.put(orderId, orderColor);

                // Pages are built from the parent's groupedItems, so breaking the same order again
                // produces the same page entries.
                for (int i = 0; i < orderInfo.groupedItems.size(); i++) {
                    List<ItemInfo> itemInfos = orderInfo.groupedItems.get(i);

                    // Pages past the limit are appended to the last page entry added, for example
                    // pages 5 and 6 of a 6-page order on a grid of 4 join page 4.
                    if (i > groupContentLimit - 1) {
                        OrderInfo lastGroupedOrderInfo = orderInfos.get(orderInfos.size() - 1);

                        // Add the remaining items to the last page
                        List<ItemInfo> mergedItems = new ArrayList<>();
                        mergedItems.addAll(lastGroupedOrderInfo.getItemsInfo(mIsRecallMode));
                        mergedItems.addAll(itemInfos);

                        lastGroupedOrderInfo.setItemsInfo(mergedItems);
                        orderInfos.set(orderInfos.size() - 1, lastGroupedOrderInfo);

                        continue;
                    }

                    // Each page is a copy made from the parent's JSON, given only that page's
                    // items and linked back to the parent for completion and selection.
                    OrderInfo groupedOrderInfo = new OrderInfo(orderInfo.toJson());
                    groupedOrderInfo.setItemsInfo(itemInfos);
                    groupedOrderInfo.groupOrderInfo = orderInfo;
                    // The label's total is capped at the grid size, so the last shown page reads
                    // "4 of 4" even for a 6-page order; getView relies on this "n of m" format.
                    groupedOrderInfo.groupLabel = String.format("%s of %s",
                            String.valueOf(i + 1),
                            String.valueOf(Math.min(orderInfo.groupedItems.size(), groupContentLimit)));

                    orderInfos.add(groupedOrderInfo);
                }
            }

            // Refreshes without triggering breaking again, which would otherwise measure and
            // rebuild in a loop.
            notifyDataSetChanged(orderInfos, null, false);
        }

        /**
         * Advances the palette position and returns its colour; with no grid attached it returns
         * the first colour without advancing.
         */
        private Integer getNextColorInPalette() {
            AdapterView adapterView = getAdapterView();
            if (adapterView == null) {
                return mColors[0];
            }

            // In split mode the top grid moves to the next odd position and the bottom grid to the
            // next even one. For example, the top grid going from 1 to 2 skips to 3, and the
            // bottom grid going from 0 to 1 skips to 2.
            mPositionInPalette++;

            if (mIsSplitViewMode) {
                // Split queue colors (odd on top, even on bottom)
                if (adapterView == mTopGridView && mPositionInPalette % 2 == 0) {
                    mPositionInPalette++;
                }
                if (adapterView == mBottomGridView && mPositionInPalette % 2 != 0) {
                    mPositionInPalette++;
                }
            }

            // Math.abs keeps the index non-negative if the counter ever overflows.
            return mColors[Math.abs(mPositionInPalette) % mColors.length];
        }

        /**
         * One-shot hook run before the grid's next draw, when cells have real sizes to measure.
         */
        private final ViewTreeObserver.OnPreDrawListener mOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            public boolean onPreDraw() {
                AdapterView adapterView = getAdapterView();
                if (adapterView == null) {
                    return false;
                }
                // Removed first so breaking runs once per request, even though it refreshes the
                // grid.
                adapterView.getViewTreeObserver().removeOnPreDrawListener(this);
                breakOrdersIfNeeded();
                // Returning false cancels the current draw pass; the refresh from breaking draws
                // again with the pages.
                return false;
            }
        };

        /**
         * Replaces the contents with orders and places orderToExclude, when given, first ahead of
         * them; then refreshes, with or without breaking.
         */
        public void notifyDataSetChanged(List<OrderInfo> orders, OrderInfo orderToExclude, boolean triggerBreaking) {
            clear();

            if (orderToExclude != null) {
                add(orderToExclude);
            }

            addAll(orders);
            notifyDataSetChanged(triggerBreaking);
        }

        /**
         * Breaking follows the device's breakLongOrder setting.
         */
        public void notifyDataSetChanged(List<OrderInfo> orders) {
            notifyDataSetChanged(orders, null, getDevice().breakLongOrder);
        }

        /**
         * Breaking defers the redraw to the pre-draw pass, which refreshes after splitting.
         * Otherwise the grid refreshes now and split focus is checked, since the grid's order
         * count may have changed.
         */
        public void notifyDataSetChanged(boolean triggerBreaking) {
            AdapterView adapterView = getAdapterView();
            if (adapterView == null) {
                return;
            }

            if (triggerBreaking) {
                adapterView.getViewTreeObserver().addOnPreDrawListener(mOnPreDrawListener);
            } else {
                // force refresh the associated grid
                notifyDataSetChanged();
                updateGridFocusIfNeeded(null);
            }
        }

        /**
         * Binds one order or page to a cell: header, timer, cell number, items list, borders,
         * selection highlight and background colour. Continued pages hide the header details and
         * button.
         */
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            AdapterView adapterView = getAdapterView();
            if (adapterView == null) {
                return convertView;
            }

            // The first cell is not rebound while its ICGridView is not yet measured; the view
            // passed in is returned as it is.
            if (position == 0 && convertView != null && adapterView instanceof ICGridView && !((ICGridView)adapterView).isMeasured()) {
                return convertView;
            }

            View orderView;
            // Position 0 is always inflated anew, so its cell size is computed from the parent's
            // current dimensions.
            if (convertView == null || position == 0) {
                orderView = inflateViews(parent);
            } else {
                orderView = convertView;
            }

            final OrderInfoAdapter.ViewHolder viewHolder = (OrderInfoAdapter.ViewHolder)orderView.getTag();
            final OrderInfo orderInfo = getItem(position);
            if (orderInfo == null) {
                return orderView;
            }

            String orderTypeTitle = orderInfo.getOrderType();
            String orderTypeKey = orderTypeTitle.toLowerCase();

            // Headers are highlighted for online orders or order types containing "take" or "go"
            // in any letter case; online orders use a different colour.
            boolean highlightHeader = orderInfo.getOrderSource().isOnline() || orderTypeKey.contains("take") || orderTypeKey.contains("go");
            boolean showGroupingMark = !TextUtils.isEmpty(orderInfo.groupLabel);

            int backgroundColor;
            int headerColor = orderInfo.getOrderSource().isOnline() ? mOnlineHighlightColor : mTakeoutHighlightColor;

            boolean isFirstNavPage = false;
            boolean isLastNavPage = false;

            // Labels read "n of m": the first page has n equal to "1" and the last has n equal to
            // m. For example, "2 of 3" is neither first nor last.
            if (showGroupingMark) {
                String[] navPageParts = orderInfo.groupLabel.split(" of ");
                isFirstNavPage = navPageParts.length == 2 && navPageParts[0].equals("1");
                isLastNavPage = navPageParts.length == 2 && navPageParts[0].equals(navPageParts[1]);
            }

            // Every page except the first is a continuation that hides the number, timer,
            // description, lower header and complete button.
            boolean isContinuationMark = showGroupingMark && !isFirstNavPage;

            viewHolder.completeButton.setText(mIsRecallMode ? R.string.recall : R.string.complete);
            viewHolder.completeButton.setOnClickListener(mCompleteButtonOnClickListener);
            viewHolder.completeButton.setTag(orderInfo);
            // Cells have no complete button when a bump bar is used; bumping is then done through
            // processBumpBarCommand.
            viewHolder.completeButton.setVisibility(getDevice().bumpBarEnabled || isContinuationMark ? View.GONE : View.VISIBLE);

            viewHolder.orderTypeTextView.setText(isContinuationMark ? "**continued**" : orderTypeTitle);

            viewHolder.timerTextView.setText(orderInfo.getOrderElapsedTime());

            String orderRef = orderInfo.getOrderReferenceWithGroupLabel();
            viewHolder.referenceTextView.setText(orderRef);

            String orderDescription = orderInfo.getDescription();
            viewHolder.descriptionTextView.setText(orderDescription);

            // Bottom-grid cells are numbered on from the top grid's columns. With 4 columns,
            // bottom position 1 shows 6, matching the number typed to select it.
            int orderNumber = position + (parent == mBottomGridView ? mNumberOfColumns : 0) + 1;
            // In split mode, cells past the first row cannot be selected by number, so they show
            // asterisks instead.
            boolean hasPartialCell = !mIsRecallMode && mIsSplitViewMode && position >= mNumberOfColumns;

            // only highlight the selected cell if it belongs to the active grid view
            boolean isSelected = mSelectedPositions.contains(position) && parent == getActiveAdapterView();

            viewHolder.cellNumberButton.setText(hasPartialCell ? "***" : String.valueOf(orderNumber));
            viewHolder.cellNumberButton.setLongClickable(true);
            viewHolder.cellNumberButton.setOnLongClickListener(mCellNumberButtonOnLongClickListener);
            viewHolder.cellNumberButton.setTag(orderInfo);

            // Without breaking, an order's items list may overflow its cell, so it may need to
            // scroll inside the grid.
            if (!getDevice().breakLongOrder) {
                viewHolder.itemsListView.setOnTouchListener(mItemsListOnTouchListener);
                viewHolder.itemsListView.addOnLayoutChangeListener(mItemsListOnLayoutChangeListener);
            }

            ItemAdapter itemAdapter = new ItemAdapter(getActivity(), orderInfo.getItemsInfo(mIsRecallMode));
            viewHolder.itemsListView.setAdapter(itemAdapter);

            // Add surrounding border under the items
            LayerDrawable borderDrawable = (LayerDrawable)getResources().getDrawable(R.drawable.kitchen_display_border);

            // Borders are inset on sides that face a neighbour. The first cell has none; rows
            // after the first in the single or recall grid add a top inset, plus a left inset away
            // from the first column; other cells have a left inset only.
            if (position == 0) {
                borderDrawable.setLayerInset(0, 0, 0, 0, 0);
            } else if (position >= mNumberOfColumns && !mIsSplitViewMode) {
                if (position % mNumberOfColumns == 0) {
                    borderDrawable.setLayerInset(0, 0, mBorderLayerOffset, 0, 0);
                } else {
                    borderDrawable.setLayerInset(0, mBorderLayerOffset, mBorderLayerOffset, 0, 0);
                }
            } else {
                borderDrawable.setLayerInset(0, mBorderLayerOffset, 0, 0, 0);
            }
            viewHolder.borderView.setBackground(borderDrawable);

            // Mark selected ListView for later use
            if (isSelected) {
                // Remembered so Scroll and Home can move within this order's items; with several
                // pages selected, the last one bound wins.
                mSelectedItemsListView = viewHolder.itemsListView;

                LayerDrawable selectionDrawable = (LayerDrawable)getResources().getDrawable(R.drawable.kitchen_display_bump_border);
                selectionDrawable.setLayerInset(0, 0, 0, 0, 0);

                // Pages of a selected broken order inset the selection border on the sides facing
                // neighbouring pages: the first page on its right, the last on its left, middle
                // pages on both.
                if (showGroupingMark) {
                    if (isFirstNavPage) {
                        selectionDrawable.setLayerInset(0, 0, 0, mBumpBorderLayerOffset, 0);
                    } else if (isLastNavPage) {
                        selectionDrawable.setLayerInset(0, mBumpBorderLayerOffset, 0, 0, 0);
                    } else {
                        selectionDrawable.setLayerInset(0, mBumpBorderLayerOffset, 0, mBumpBorderLayerOffset, 0);
                    }
                }

                viewHolder.bumpSelectionView.setBackground(selectionDrawable);
            }

            // Update visibility of additional views
            viewHolder.bumpSelectionView.setVisibility(isSelected ? View.VISIBLE : View.GONE);
            viewHolder.cellNumberButton.setVisibility(isContinuationMark ? View.GONE : View.VISIBLE);
            viewHolder.timerTextView.setVisibility(isContinuationMark ? View.GONE : View.VISIBLE);
            viewHolder.descriptionTextView.setVisibility(isContinuationMark ? View.GONE : View.VISIBLE);
            viewHolder.headerBottomContainer.setVisibility(isContinuationMark ? View.GONE : View.VISIBLE);

            viewHolder.orderStatusIcon.setVisibility(orderInfo.getOrderSource().isOnline() && !isContinuationMark ? View.VISIBLE : View.GONE);
            viewHolder.orderTypeTextView.setBackgroundColor(highlightHeader ? headerColor : 0);
            viewHolder.orderTypeTextView.setTextColor(highlightHeader ? mLightTextColor : mNormalTextColor);
            viewHolder.referenceTextView.setTextColor(showGroupingMark ? mAlertColor : mNormalTextColor);

            int timerColor = !orderInfo.isReadyForPreparation()
                    ? mInactiveColor
                    : (orderInfo.isOrderDelayed(getDevice().getCompletionThresholdInSeconds())
                        ? mAlertColor
                        : mNormalColor);
            viewHolder.timerTextView.setBackgroundColor(timerColor);

            // Pages of a broken order use the colour cached for the order id, and all recall cells
            // use the recall colour; other cells get the default background.
            Integer groupColor = showGroupingMark ? mColorsCache.get(orderInfo.getOrderId()) : null;
            if (mIsRecallMode) {
                groupColor = mRecallOrdersColor;
            }

            backgroundColor = groupColor != null ? groupColor : mDefaultBackgroundColor;
            orderView.setBackgroundColor(backgroundColor);

            return orderView;
        }

        /**
         * Inflates a cell and sizes it to one grid slot, then caches its subviews in a ViewHolder
         * tag.
         */
        private View inflateViews(ViewGroup parent) {
            View orderView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_kitchen_display, parent, false);

            // Cells take an equal share of the parent, rounded down, for example 1000 pixels
            // across 3 columns gives 333.
            int cellWidth = (int)Math.floor(parent.getWidth() / (double)mNumberOfColumns);
            int cellHeight = (int)Math.floor(parent.getHeight() / (double)mNumberOfRows);

            ViewGroup.LayoutParams params = orderView.getLayoutParams();
            params.width = cellWidth;
            params.height = cellHeight;
            orderView.setLayoutParams(params);

            if (parent instanceof GridView) {
                GridView gridView = (GridView)parent;
                gridView.setColumnWidth(cellWidth);
            }

            OrderInfoAdapter.ViewHolder viewHolder = new OrderInfoAdapter.ViewHolder();
            viewHolder.orderTypeTextView = (TextView)orderView.findViewById(R.id.order_type_text_view);
            viewHolder.orderStatusIcon = (MaterialGlyphView)orderView.findViewById(R.id.order_status_icon);
            viewHolder.timerTextView = (TextView)orderView.findViewById(R.id.order_timer_text_view);
            viewHolder.referenceTextView = (TextView)orderView.findViewById(R.id.order_reference_text_view);
            viewHolder.descriptionTextView = (TextView)orderView.findViewById(R.id.order_description_text_view);
            viewHolder.cellNumberButton = (CircleButton)orderView.findViewById(R.id.cell_number_button);
            viewHolder.headerTopContainer = orderView.findViewById(R.id.order_header_top_container);
            viewHolder.headerBottomContainer = orderView.findViewById(R.id.order_header_bottom_container);
            viewHolder.itemsListView = (ListView)orderView.findViewById(R.id.order_items_list_view);
            viewHolder.completeButton = (Button)orderView.findViewById(R.id.complete_button);
            viewHolder.borderView = orderView.findViewById(R.id.border);
            viewHolder.bumpSelectionView = orderView.findViewById(R.id.bump_selection);
            orderView.setTag(viewHolder);

            return orderView;
        }

        /**
         * Stops the grid from taking over a drag that starts in an order's items list, so the list
         * can scroll inside its cell.
         */
        private View.OnTouchListener mItemsListOnTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        };

        /**
         * One-shot check after the first layout: the inner-scroll touch handling is kept only if
         * the list turns out to be scrollable.
         */
        private View.OnLayoutChangeListener mItemsListOnLayoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ListView listView = (ListView)v;
                listView.removeOnLayoutChangeListener(this);
                listView.setOnTouchListener(isListScrollable(listView) ? mItemsListOnTouchListener : null);
            }
        };

        /**
         * The button's tag holds the cell's order or page; it recalls in recall mode and otherwise
         * completes, with pages resolving to their parent order.
         */
        private View.OnClickListener mCompleteButtonOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIsRecallMode) {
                    recallOrder((OrderInfo)view.getTag());
                } else {
                    completeOrder((OrderInfo)view.getTag());
                }
            }
        };

        /**
         * Long-pressing the cell number asks for confirmation and then completes the order. In
         * recall mode the press is consumed and nothing happens.
         */
        private View.OnLongClickListener mCellNumberButtonOnLongClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(final View v) {
                if (mIsRecallMode) {
                    // Orders can't be removed from the queue in the Recall mode
                    return true;
                }

                ICAlertDialog.confirm(R.string.app_general_please_confirm, R.string.kitchen_display_bump_order_in_progress_prompt,
                        R.string.app_general_remove, R.string.app_general_cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                completeOrder((OrderInfo)v.getTag());
                            }
                        }, null);

                return true;
            }
        };

    }

    /**
     * Rows of the production summary: item name in upper case and its total quantity as a whole
     * number, drawn at the device's summary font size.
     */
    private class ProductionItemAdapter extends ArrayAdapter<DBKitchenProductionItem> {

        ProductionItemAdapter(Context context, List<DBKitchenProductionItem> items) {
            super(context, R.layout.item_kitchen_display_order_item, items);
        }

        /**
         * Inflates the production-item row layout on first use, which differs from the layout
         * passed to the superclass constructor.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DBKitchenProductionItem productionItem = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_kitchen_display_production_item, parent, false);
            }

            if (productionItem == null) {
                return convertView;
            }

            TextView titleTextView = (TextView) convertView.findViewById(R.id.title_text_view);
            TextView quantityTextView = (TextView) convertView.findViewById(R.id.quantity_text_view);

            titleTextView.setText(productionItem.name.toUpperCase());
            quantityTextView.setText(String.format("%s", productionItem.totalQuantity.intValue()));
            quantityTextView.setTextSize(getDevice().summaryCountFontSize);

            return convertView;
        }

        /**
         * Every summary row is disabled, so rows cannot be selected or clicked.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }

    }

    /**
     * Rows of an order's items list. Deleted items are struck through and drawn in the alert
     * colour. Colour coding fills the title background from the product or category.
     */
    private class ItemAdapter extends ArrayAdapter<ItemInfo> {

        private final int mDeletedTextColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_kds_alert_color);
        private final int mNormalTextColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_kds_text_dark_color);
        private final int mHighlightedTextColor = ICAppearanceManager.colorFromCurrentTheme(R.attr.ic_theme_kds_highlight_color);

        ItemAdapter(Context context, List<ItemInfo> items) {
            super(context, R.layout.item_kitchen_display_order_item, items);
        }

        /**
         * The row is tagged with its ItemInfo so breakOrdersIfNeeded can read back which item a
         * measured row holds.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemInfo itemInfo = getItem(position);

            if (convertView == null) {
                convertView = LayoutInflater.from(getActivity()).inflate(R.layout.item_kitchen_display_order_item, parent, false);
            }

            if (itemInfo == null) {
                return convertView;
            }

            DBKitchenDisplayDevice device = getDevice();

            TextView titleTextView = (TextView) convertView.findViewById(R.id.title_text_view);
            TextView subtitleTextView = (TextView) convertView.findViewById(R.id.subtitle_text_view);

            int textColor = itemInfo.isDeleted() ? mDeletedTextColor : mNormalTextColor;
            int highlightColor = itemInfo.isDeleted() ? mDeletedTextColor : mHighlightedTextColor;

            // The strike-through flag is set or cleared explicitly because recycled rows keep the
            // paint flags of their previous item.
            int paintFlags = itemInfo.isDeleted()
                    ? titleTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG
                    : titleTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG;

            titleTextView.setTextSize(device.itemsFontSize);
            titleTextView.setTextColor(textColor);
            titleTextView.setPaintFlags(paintFlags);

            subtitleTextView.setTextSize(device.modifiersFontSize);
            subtitleTextView.setTextColor(highlightColor);
            subtitleTextView.setPaintFlags(paintFlags);

            titleTextView.setText(itemInfo.getQuantity().intValue() + " x " + itemInfo.getProductName().toUpperCase());
            // Descriptions are rendered as HTML; an empty description hides the subtitle.
            subtitleTextView.setText(Html.fromHtml(itemInfo.getDescription()), TextView.BufferType.SPANNABLE);
            subtitleTextView.setVisibility(TextUtils.isEmpty(itemInfo.getDescription()) ? View.GONE : View.VISIBLE);

            int backgroundColor = 0;

            // Highlight products or categories with custom colors
            if (!itemInfo.isDeleted() && device.colorCodingEnabled) {
                // A product colour wins over a category colour, and black counts as no colour.
                // Deleted items and devices without colour coding get a transparent background.
                if (itemInfo.getProductColor() != null && itemInfo.getProductColor() != Color.BLACK) {
                    backgroundColor = itemInfo.getProductColor();
                } else if (itemInfo.getCategoryColor() != null && itemInfo.getCategoryColor() != Color.BLACK) {
                    backgroundColor = itemInfo.getCategoryColor();
                }
            }

            titleTextView.setBackgroundColor(backgroundColor);

            // Set on every bind so measuring code always reads the item currently shown.
            convertView.setTag(itemInfo);

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

    }

}
