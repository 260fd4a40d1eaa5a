/*
 * Shows orders in a grid that is either a three-column grid or a single-column list, and reports
 * selection changes to an EventListener. onCreateView makes the grid the base class's listView,
 * wires item clicks and search-text edits, then calls invalidateListMode, which sets columns,
 * padding and adapter and keeps the checked row. On tablets, each cursor swap through
 * TicketsCursorAdapter posts a check that re-selects the first row when the selected order was
 * deleted or a reset is pending. Clicks, search edits and form changes all end in onOrderSelected,
 * and mSelectedOrder and mNeedsSelectionReset hold the selection state between them.
 */
package com.velmeren.UI.Modules.Orders.Subpages;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.BaseOrdersListFragment;
import com.velmeren.UI.Shared.Components.GridViewWithHeaderAndFooter;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.isskit.Helpers.GraphicsHelper;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class TicketsFragment extends BaseOrdersListFragment implements FormItem.EventListener{
    /**
     * These keys are handed to the base class through the getter overrides below, except the
     * list-mode key, which isListMode reads directly from Settings.
     */
    private static final String SETTINGS_TICKETS_SORT_ORDER_KEY = "SETTINGS_TICKETS_SORT_ORDER_KEY";
    public static final String SETTINGS_TICKETS_ORDER_STATUS_KEY = "SETTINGS_TICKETS_ORDER_STATUS_KEY";
    public static final String SETTINGS_TICKETS_DATE_FILTER_KEY = "SETTINGS_TICKETS_DATE_FILTER_KEY";
    public static final String SETTINGS_TICKETS_ON_HOLD_DATE_FILTER_KEY = "SETTINGS_TICKETS_ON_HOLD_DATE_FILTER_KEY";
    public static final String SETTINGS_TICKETS_SEARCH_FILTER_KEY = "SETTINGS_TICKETS_SEARCH_FILTER_KEY";
    public static final String SETTINGS_TICKETS_LIST_MODE_KEY = "SETTINGS_TICKETS_LIST_MODE_KEY";

    public interface EventListener extends ICFragment.EventListener {
        void onOrderSelected(DBOrder selectedOrder);
        void onReloadSearchData();
        /**
         * onShippingProgressRequested below passes its isShipping flag in as cancel.
         */
        void onOrderStatusChanged(DBOrder selectedOrder, boolean cancel);
        void onDataDidChange(final TicketsFragment fragment);
        void onShippingProgressRequested(DBOrder selectedOrder);
    }

    @SuppressWarnings("deprecation")
    public class TicketsCursorAdapter extends CustomCursorAdapter {

        public TicketsCursorAdapter(CursorFragment cursorFragment, Context context, Cursor c) {
            super(cursorFragment, context, c);
        }

        /**
         * The reset check runs only on tablets. It is posted to the list view so it runs on a
         * later UI-thread pass, after the adapter has taken the new cursor.
         */
        @Override
        public void changeCursor(Cursor cursor) {
            super.changeCursor(cursor);

            if (!ICDevice.isTablet()) {
                return;
            }

            listView.post(new Runnable() {
                @Override
                public void run() {
                    // A deleted selected order or a pending reset request both lead to
                    // re-selecting row 0.
                    boolean shouldResetSelection = (mSelectedOrder != null && mSelectedOrder.isDeleted) || mNeedsSelectionReset;

                    if (shouldResetSelection) {
                        resetSelection();
                    }
                }
            });
        }
    }

    /**
     * Pixels added to the item root's height and to its inner grid layout's height when a status
     * filter is set, so 100 becomes 125.
     */
    private static final int HEIGHT_INCREASE_VALUE = 25;

    protected GridViewWithHeaderAndFooter mGridView;
    protected View mSearchView;

    /**
     * Null means nothing is selected. onOrderItemClick compares it by reference to decide whether
     * a tablet click toggles the selection off.
     */
    private DBOrder mSelectedOrder;

    private Boolean mNeedsSelectionReset;

    public void setNeedsSelectionReset(boolean needsSelectionReset) {
        mNeedsSelectionReset = needsSelectionReset;
    }

    /**
     * Flag and order are cleared before the posted click on row 0, so that click counts as a new
     * selection rather than a repeat of the old one.
     */
    public void resetSelection() {
        mNeedsSelectionReset = false;
        mSelectedOrder = null;
        selectOrderAtPosition(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mSearchView = view.findViewById(R.id.search_view);
        // The search view shows only in the unfiltered list.
        mSearchView.setVisibility(mStatusFilter == null ? View.VISIBLE : View.GONE);

        mGridView = (GridViewWithHeaderAndFooter) view.findViewById(R.id.listView);

        // The status-filtered variant gets a 1-pixel light-grey border instead.
        if(mStatusFilter != null) {
            GradientDrawable gd = new GradientDrawable();

            gd.setStroke(1, Color.LTGRAY);
            mGridView.setBackground(gd);
        }

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onOrderItemClick(parent, position);
            }
        });

        // Any change to the search text drops the current selection and notifies the listener with
        // null.
        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                clearListSelection();
            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The grid becomes the base listView before invalidateListMode runs, so the selection
        // helpers and posted runnables act on it.
        listView = mGridView;
        invalidateListMode();

        // This makes the first tablet cursor change select row 0.
        mNeedsSelectionReset = true;

        return view;
    }

    /**
     * Once a header or footer is added, the grid's adapter is a HeaderViewGridAdapter, so it is
     * unwrapped to reach the cursor adapter. Returns null before any adapter view exists.
     */
    @Override
    protected CursorFragment.CustomCursorAdapter getCursorAdapter() {
        AdapterView adapterView = getAdapterView();
        if (adapterView == null) {
            return null;
        }

        Adapter listAdapter = adapterView.getAdapter();
        if (listAdapter instanceof GridViewWithHeaderAndFooter.HeaderViewGridAdapter) {
            return (CursorFragment.CustomCursorAdapter) ((GridViewWithHeaderAndFooter.HeaderViewGridAdapter) listAdapter).getWrappedAdapter();
        }
        return (CursorFragment.CustomCursorAdapter) listAdapter;
    }

    @Override
    protected void createAndSetFooterView() {
        super.createAndSetFooterView();
        // searchFooter is created by the base call just above, so it must run first.
        mGridView.addFooterView(searchFooter);
    }

    /**
     * Reads the checked position before setAdapter and checks it again afterward, so switching
     * modes keeps the selected row.
     */
    public void invalidateListMode() {
        if(mGridView == null)
            return;
        int selection = mGridView.getCheckedItemPosition();

        // Example: a tablet with the list-mode setting off and no status filter gets 3 columns.
        // Phones always get 1, because isListMode is true off tablets.
        mGridView.setNumColumns(!isListMode() && mStatusFilter == null ? 3 : 1);
        if(isListMode()) {
            mGridView.setPadding(0, 0, 0, 0);
        } else {
            int padding = getActivity().getResources().getDimensionPixelSize(R.dimen.small_content_padding);
            int paddingVertical = GraphicsHelper.dpToPx(getActivity(), 8f);
            mGridView.setPadding(padding, paddingVertical, padding, 0);
        }

        mGridView.setAdapter(getCursorAdapter());
        if(mStatusFilter != null) {
            // The filtered variant allows no checked rows.
            mGridView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
        }

        mGridView.setItemChecked(selection, true);
    }

    /**
     * The list item at a position is the adapter's cursor. It is moved to that position, and its
     * mobileId column loads the order from the database. Returns null when there is no list, the
     * cursor is closed, the position is out of range, or the column is absent.
     */
    private DBOrder getOrderAtPosition(int position) {
        if(listView == null) {
            return null;
        }
        Cursor cursor = (Cursor)listView.getItemAtPosition(position);

        if (cursor == null || cursor.isClosed() || !cursor.moveToPosition(position)) {
            return null;
        }

        int columnIndex = cursor.getColumnIndex("mobileId");
        if(columnIndex < 0)
            return null;

        return DBOrder.findByMobileId(DBOrder.class, cursor.getLong(columnIndex));
    }

    @Override
    protected void onOrderItemClick(AdapterView<?> parent, int position) {
        DBOrder selectedOrder = getOrderAtPosition(position);

        if (ICDevice.isTablet()) {
            // On a tablet, clicking the already-selected order object again deselects it, and the
            // row's checked state follows. On a phone the row is never left checked.
            mSelectedOrder = mSelectedOrder == selectedOrder ? null : selectedOrder;
            mGridView.setItemChecked(position, mSelectedOrder != null);
        } else {
            mSelectedOrder = selectedOrder;
            mGridView.setItemChecked(position, false);
        }

        if (getListener() != null) {
            getListener().onOrderSelected(mSelectedOrder);
        }
    }

    /**
     * Builds the row view now, then posts the scroll and click so they run after pending layout.
     * Returns early for position 0 on an empty list, since getCount is 0. The posted step does
     * nothing if the cursor has become invalid or empty by then.
     */
    private void selectOrderAtPosition(final int position) {
        if (getActivity() == null || listView == null || position >= listView.getCount()) {
            return;
        }

        final ListAdapter adapter = listView.getAdapter();
        final View selectedView = adapter.getView(position, null, listView);

        listView.post(new Runnable() {
            @Override
            public void run() {
                if (DBManager.isCursorInvalidOrEmpty(getCursor())) {
                    return;
                }

                listView.setSelection(position);
                listView.performItemClick(selectedView, position, adapter.getItemId(position));
            }
        });
    }

    @Override
    protected android.widget.CursorAdapter createCursorAdapter() {
        // Starts with no cursor; changeCursor supplies one later.
        return new TicketsCursorAdapter(this, getActivity(), null);
    }

    @Override
    public void setSearchButtonTitle(String searchButtonTitle){
        super.setSearchButtonTitle(searchButtonTitle);
        if(mGridView != null) {
            // Redraws the visible grid rows so they reflect the new title.
            mGridView.invalidateViews();
        }
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {
        int layoutId = isListMode() ? R.layout.item_order_list : R.layout.item_order_grid;
        // Inflating against the parent without attaching supplies the layout params that
        // increaseHeight changes.
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        if(mStatusFilter != null) {
            LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.layout_item_order_grid);
            increaseHeight(view);
            if (linearLayout != null){
                increaseHeight(linearLayout);
            }
        }

        // The holder is stored in the view's tag for later reuse.
        OrderViewHolder holder = new OrderViewHolder(view);
        view.setTag(holder);
        return view;
    }

    /**
     * Adds to whatever height the layout params hold. This only makes sense when the layout gives
     * a fixed pixel height.
     */
    private void increaseHeight(View view){
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height += HEIGHT_INCREASE_VALUE;
        view.setLayoutParams(layoutParams);
    }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object newValue) {
        // The base class handles the form change first, and then the selection is cleared.
        super.onFormItemValueChanged(formItem, newValue);
        clearListSelection();
    }

    /**
     * Notifies the listener with null even when nothing was selected.
     */
    public void clearListSelection() {
        if(mGridView != null) {
            mGridView.clearChoices();
        }

        mSelectedOrder = null;

        if (getListener() != null) {
            getListener().onOrderSelected(null);
        }
    }

    @Override
    public EventListener getListener() {
        // This assumes the listener set on the base class implements
        // TicketsFragment.EventListener; any other listener fails the cast.
        return (EventListener) super.getListener();
    }

    @Override
    protected String getOrdersSortSettingsKey() {
        return SETTINGS_TICKETS_SORT_ORDER_KEY;
    }

    @Override
    public String getOrderStatusSettingsKey() {
        return SETTINGS_TICKETS_ORDER_STATUS_KEY;
    }

    @Override
    protected String getDateFilterSettingsKey() {
        return SETTINGS_TICKETS_DATE_FILTER_KEY;
    }

    @Override
    protected String getOnHoldDateFilterSettingsKey() {
        return SETTINGS_TICKETS_ON_HOLD_DATE_FILTER_KEY;
    }

    @Override
    protected String getOrderSearchFilterSettingsKey() {
        return SETTINGS_TICKETS_SEARCH_FILTER_KEY;
    }

    public boolean isListMode() {
        // Phones are always in list mode, and tablets follow the stored setting.
        return !ICDevice.isTablet() || Settings.getBool(SETTINGS_TICKETS_LIST_MODE_KEY);
    }

    @Override
    protected void onShippingProgressRequested(DBOrder order, boolean isShipping) {
        TicketsFragment.EventListener listener = getListener();
        if (listener != null) {
            // isShipping is passed as cancel, and then the listener is asked to reload search
            // data.
            listener.onOrderStatusChanged(order, isShipping);
            listener.onReloadSearchData();
        }
    }

    @Override
    protected void onDataDidChange() {
        // The base class reacts first, then the listener receives this fragment.
        super.onDataDidChange();
        EventListener listener = getListener();
        if (listener != null) {
            listener.onDataDidChange(this);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_tickets;
    }
}
