/*
 * Shows orders from the local SQLite database as a searchable, filterable list, and can also ask
 * the server for matching orders. In onViewCreated the sort control, order status picker, search
 * type picker (with its cashier, register, order type and sub-contact pickers) and the two date
 * filters are restored from the saved Bundle or from Settings. Each later change goes through
 * onFormItemValueChanged into reloadSearchResults. That call re-enters the base search, which
 * reaches searchCursorFromRequest to build one SQL statement from company, date, status and
 * search-type clauses; bindView then draws each row. A server search runs as a sync scenario on a
 * per-fragment sync manager, and its finish event resets the loading state and reloads the list.
 */
package com.velmeren.UI.Shared.Components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.util.Pair;

import com.activeandroid.ActiveAndroid;
import com.velmeren.DB.DBManager;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBEntityLock;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBPayment;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.LocaleHelper;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.NameFormatter;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Shipping;
import com.velmeren.R;
import com.velmeren.Syncronization.ICSyncScenario;
import com.velmeren.Syncronization.Managers.ICSyncManager;
import com.velmeren.UI.Modules.Orders.Subpages.RefundDialog;
import com.velmeren.UI.Modules.Register.Subpages.Orders.Detail.OrderDetailsDialog;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterFragment.DateFilter;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterFragment.DateFilterType;
import com.velmeren.UI.Shared.Components.DateFilter.DateFilterPopup;
import com.velmeren.UI.Shared.Components.RemoteSearch.RemoteSearchCursorFragment;
import com.velmeren.UI.Shared.Controls.ClearableEditText;
import com.velmeren.UI.Shared.Controls.MaterialExtendedGlyphView;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.UserSession;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Synchronization.SyncManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Subclasses supply the layout, item clicks, shipping progress actions and the Settings keys.
 * onCreateView and invalidateView use the clear-filter button, calendar button, search field,
 * list, filter message views and search layout without null checks, so the layout must contain
 * them.
 */
public abstract class BaseOrdersListFragment extends RemoteSearchCursorFragment implements FormItem.EventListener, DateFilterPopup.EventListener {
    /**
     * Event name handed to the orders search sync scenario; mOrderSearchFinishedObserver listens
     * for it, so a finished server search reloads the local list.
     */
    protected static final String ORDER_SEARCH_FINISHED = "ORDER_SEARCH_FINISHED";
    /**
     * Bundle keys that hold the JSON of the general and on-hold date filters; onSaveInstanceState
     * writes them and setupDateFilter reads them back.
     */
    protected static final String DATE_FILTER_KEY = "DATE_FILTER_KEY";
    protected static final String ON_HOLD_DATE_FILTER_KEY = "ON_HOLD_DATE_FILTER_KEY";

    public static final int ORDER_ID_DIGITS_TO_DISPLAY = 8;
    
    /**
     * Search criteria offered in the search type picker. Each carries a stable id, which Settings
     * and the Bundle store; a title, which toString returns for display; the parameter name sent
     * to the server search; and the keyboard input type. Entries built with the custom-filter
     * input type are searched through a picker instead of typed text.
     */
    public enum SearchType {
        OrderId(0, R.string.order_id, "orderId"),
        CCLast4(1, R.string.cc_last_4, "ccLast4"),
        TransactionId(2, R.string.transaction_id, "transactionId", SEARCH_INPUT_TYPE_TEXT_FILTER),
        CustomerInfo(3, R.string.customer_info, "customerInfo", SEARCH_INPUT_TYPE_TEXT_FILTER),
        Cashier(4, R.string.order_list_search_cashier, "employeeId", SEARCH_INPUT_TYPE_CUSTOM_FILTER),
        Register(5, R.string.order_list_search_register, "deviceId", SEARCH_INPUT_TYPE_CUSTOM_FILTER),
        OrderType(6, R.string.order_type, "orderTypeId", SEARCH_INPUT_TYPE_CUSTOM_FILTER),
        SubContact(7, R.string.family_member, "customerId", SEARCH_INPUT_TYPE_CUSTOM_FILTER),
        ;

        private int mId;
        private int mTitleId;
        private String mRemoteSearchParameterName;
        private int mInputType;

        /**
         * Two-argument form used by OrderId and CCLast4, which get a number-only keyboard.
         */
        SearchType(int id, int titleId, String remoteSearchParameterName) {
            this(id, titleId, remoteSearchParameterName, InputType.TYPE_CLASS_NUMBER);
        }

        SearchType(int id, int titleId, String remoteSearchParameterName, int inputType) {
            mId = id;
            mTitleId = titleId;
            mRemoteSearchParameterName = remoteSearchParameterName;
            mInputType = inputType;
        }

        public String getRemoteSearchParameterName() {
            return mRemoteSearchParameterName;
        }

        public int getInputType() {
            return mInputType;
        }

        public int getId() {
            return mId;
        }

        @Override
        public String toString() {
            // The localized title is the only text the enum produces, so wherever it is turned
            // into a string, such as in a picker, this title is shown.
            return LocalizationManager.getString(mTitleId);
        }

        /**
         * Unknown ids fall back to OrderId rather than null. This covers the -1 written by
         * onSaveInstanceState for no selection and the 0 that Bundle.getInt returns for a missing
         * key.
         */
        public static SearchType fromId(int id) {
            for (SearchType type : SearchType.values()) {
                if (id == type.getId()) {
                    return type;
                }
            }
            return SearchType.OrderId;
        }
    }

    /**
     * True for the four typed-text types (OrderId, CCLast4, TransactionId, CustomerInfo). The
     * other four hide the search field, show a picker, and get their own query branch even when no
     * text is typed.
     */
    protected boolean isStandardFilter(SearchType searchType) {
        return searchType != SearchType.Cashier && searchType != SearchType.Register && searchType != SearchType.OrderType && searchType != SearchType.SubContact;
    }

    /**
     * Sort choices for the list. The string given to each constant serves as the glyph text of its
     * tab in the segmented control and as toString; the id is what Settings and the Bundle store.
     */
    protected enum SortOrder {
        OnHold_ASC_Complete_DESC(1, LocalizationManager.getString(R.string.orders_sort_onhold_asc_complete_desc)),
        OnHold_DESC_Complete_ASC(2, LocalizationManager.getString(R.string.orders_sort_onhold_desc_complete_asc)),
        OnHold_ASC_Complete_ASC(3, LocalizationManager.getString(R.string.orders_sort_onhold_asc_complete_asc)),
        OnHold_DESC_Complete_DESC(4, LocalizationManager.getString(R.string.orders_sort_onhold_desc_complete_desc)),
        ;

        private final int mId;
        private final String mIcon;

        SortOrder(int id, String icon) {
            mId = id;
            mIcon = icon;
        }

        public String getIcon() {
            return mIcon;
        }

        public int getId() {
            return mId;
        }

        public String toString() {
            return mIcon;
        }

        /**
         * Returns null when no constant has the id, which lets load and setupSortOrder detect a
         * missing value and pick a default.
         */
        public static SortOrder fromId(int id) {
            for (SortOrder sortOrder : SortOrder.values()) {
                if (sortOrder.getId() == id) {
                    return sortOrder;
                }
            }
            return null;
        }

        /**
         * A null key or a stored id that matches no constant gives OnHold_ASC_Complete_DESC. So a
         * screen that never saved a sort, or saved 0, starts with on-hold orders oldest first and
         * the others newest first.
         */
        public static SortOrder load(String storageKey) {
            SortOrder value = null;
            if (storageKey != null) {
                value = fromId(Settings.getInt(storageKey));
            }

            if (value == null) {
                value = SortOrder.OnHold_ASC_Complete_DESC;
            }

            return value;
        }

        /**
         * A null key does nothing, so screens without a sort key never persist the choice. A null
         * order is stored as 0, which load turns back into the default.
         */
        public static void save(String storageKey, SortOrder sortOrder) {
            if (storageKey == null) {
                return;
            }

            int value = sortOrder == null ? 0 : sortOrder.getId();
            Settings.putInt(storageKey, value);
        }
    }

    /**
     * State specs for the ColorStateList built in bindView, paired by index with its colors array.
     * Android uses the first spec that matches, so a pressed, activated or selected row gets the
     * first colors, and any other non-pressed row gets the status color.
     */
    public static final int[][] STATES = new int[][]{
            new int[]{android.R.attr.state_pressed},
            new int[]{android.R.attr.state_activated},
            new int[]{android.R.attr.state_selected},
            new int[]{-android.R.attr.state_pressed},
    };

    /**
     * Marks a picker-driven search type. The value is still applied to the hidden search field by
     * invalidateInputType, but isStandardFilter decides whether that field is shown.
     */
    private static final int SEARCH_INPUT_TYPE_CUSTOM_FILTER = 0;
    /**
     * Text keyboard with suggestions turned off, used by the transaction id and customer info
     * searches where the input is an identifier or a name.
     */
    private static final int SEARCH_INPUT_TYPE_TEXT_FILTER = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;

    protected OptionFormItem mOrderStatusOptionItem;

    protected OptionFormItem mFilterTypeOptionItem;
    protected ClearableEditText mSearchEditText;

    protected OptionFormItem mEmployeeItem;
    protected OptionFormItem mRegisterItem;
    protected OptionFormItem mOrderTypeItem;
    protected OptionFormItem mSubContactsItem;

    protected Button mClearFilterButton;
    protected Button mCalendarButton;

    protected View mFilterMessageContainer;
    protected TextView mFilterMessageTextView;

    /**
     * True only while reloadSearchResults runs (or a caller further up was already reloading), so
     * shouldLoadSearchResults lets a programmatic reload through even when the keyboard is hidden.
     */
    private boolean mShouldReloadSearchResults;
    /**
     * Refreshed by checkKeyboard on every global layout pass; while it is true,
     * shouldLoadSearchResults lets typing-driven searches through.
     */
    private boolean mIsSoftwareKeyboardVisible;

    private View mSearchLayout;
    private SegmentedControlFormItem mSortOptionsItem;
    private Button mSortOptionsButton;

    /**
     * Toggled by the sort button. When true, invalidateView hides the search layout and shows the
     * sort segmented control in its place.
     */
    private boolean mShowSortOptions = false;

    /**
     * When set, the list works as a board for one shipping status. getSearchSelection ignores the
     * status picker, getOrderBySql sorts by dates, and rows show the shipping date, the total
     * inside the header button and the shipping progress buttons. invalidateSearchView then leaves
     * the status picker alone.
     */
    protected StatusFilter mStatusFilter;

    /**
     * Date filter used for every order status except OnHold. Null means no date restriction: the
     * SQL gets no date clause and the filter message is hidden.
     */
    private DateFilter mDateFilter;
    /**
     * Separate filter for the OnHold status, starting at Today. Switching between OnHold and other
     * statuses keeps each range, because getDateFilter picks one of the two by status.
     */
    private DateFilter mOnHoldDateFilter = new DateFilter(DateFilterType.Today);

    protected abstract int getLayoutResId();
    /**
     * Settings keys for persisting choices. With a null key the status, search type and sort order
     * are not stored, and invalidateSearchView selects AllOrders.
     */
    protected String getOrderStatusSettingsKey() { return null; }
    protected String getOrderSearchFilterSettingsKey() { return null; }
    protected String getOrdersSortSettingsKey() { return null; }
    protected String getDateFilterSettingsKey() { return null; }
    protected String getOnHoldDateFilterSettingsKey() { return null; }
    protected abstract void onOrderItemClick(AdapterView<?> parent, int position);
    protected abstract void onShippingProgressRequested(DBOrder order, boolean withRefresh);

    private boolean mCanPerformSearch = false;

    /**
     * Per-fragment manager for server searches, replaced by onSearchButtonPressed when it is
     * paused. OrderSyncManager compares itself with this field so events from a replaced manager
     * are dropped.
     */
    private SyncManager mSyncManager = new OrderSyncManager();
    public synchronized SyncManager getSyncManager() {
        return mSyncManager;
    }
    public void setSyncManager(SyncManager syncManager) {
        mSyncManager = syncManager;
    }

    @Override
    protected AdapterView getAdapterView() {
        return this.listView;
    }

    private class OrderSyncManager extends ICSyncManager {
        @Override
        protected void postIntent(Intent intent) {
            // no broadcasts are sent; only the sync-stop event is forwarded to this fragment
            if (isAborted() || this != BaseOrdersListFragment.this.getSyncManager()) {
                return;
            }
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            switch (action) {
                case SyncManager.SYNC_DID_STOP: {
                    // Calls the receiver directly instead of through a broadcast. It only sets the
                    // state back to Default, undoing the Loading state set when the search
                    // started.
                    mSyncDidFinishObserver.onReceive(BaseOrdersListFragment.this.getActivity(), intent);
                    break;
                }
            }
        }
    }

    @Override
    public TextView getSearchTextView() {
        return mSearchEditText;
    }

    public DateFilter getDateFilter() {
        // Every user of the date range (local SQL, server parameters, filter message, popup and
        // clear button) follows the selected status through this choice. For example, with OnHold
        // selected the list uses the Today filter even while the general filter holds a custom
        // range.
        return getSelectedOrderStatus() == DBOrder.OrderStatus.OnHold ? mOnHoldDateFilter : mDateFilter;
    }

    public void setDateFilter(DateFilter dateFilter, boolean save) {
        // reloadSearchResults returns at once until onActivityCreated has run, so a call during
        // first view setup only stores the field. save is false when restoring, so the restored
        // value is not written back to Settings.
        mDateFilter = dateFilter;
        reloadSearchResults();
        if (save) {
            DateFilter.save(getDateFilterSettingsKey(), dateFilter);
        }
    }

    public void setOnHoldDateFilter(DateFilter dateFilter, boolean save) {
        mOnHoldDateFilter = dateFilter;
        reloadSearchResults();
        if (save) {
            DateFilter.save(getOnHoldDateFilterSettingsKey(), dateFilter);
        }
    }

    /**
     * With no active filter the range falls back to the start and end of the current month, as
     * given by DateUtil.
     */
    public Pair<Date, Date> getDefaultFilterDateRange() {
        DateFilter sd = getDateFilter();
        Pair<Date, Date> range;
        if (sd != null) {
            range = sd.getDateRange();
        } else {
            range = new Pair<>(DateUtil.beginningOfMonth(new Date()), DateUtil.endOfMonth(new Date()));
        }

        return range;
    }

    protected SearchType getSelectedFilter() {
        // Casts the picker value. It needs mFilterTypeOptionItem from the layout, and it stays
        // null until setupFilterTypeItem gives the picker a value.
        return (SearchType)mFilterTypeOptionItem.getValue();
    }

    /**
     * Not registered for broadcasts; OrderSyncManager.postIntent calls it directly when a sync
     * stops.
     */
    private BroadcastReceiver mSyncDidFinishObserver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setState(State.Default);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The observer belongs to the window's root view, so every layout pass, including the
        // keyboard sliding in or out, refreshes mIsSoftwareKeyboardVisible through checkKeyboard.
        View view = inflater.inflate(getLayoutResId(), container, false);
        ViewTreeObserver observer = view.getRootView().getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkKeyboard();
            }
        });
        mSortOptionsButton = view.findViewById(R.id.sort_options_button);
        mSortOptionsItem = view.findViewById(R.id.sort_options_item);

        mSearchLayout = view.findViewById(R.id.search_layout);
        mOrderStatusOptionItem = view.findViewById(R.id.order_status_option_item);

        mFilterTypeOptionItem = (OptionFormItem)view.findViewById(R.id.search_type_option_item);
        mSearchEditText = (ClearableEditText)view.findViewById(R.id.searchEditText);

        mEmployeeItem = (OptionFormItem)view.findViewById(R.id.employee_option_item);
        mRegisterItem = (OptionFormItem)view.findViewById(R.id.register_option_item);
        mOrderTypeItem = (OptionFormItem)view.findViewById(R.id.order_type_item);
        mSubContactsItem = (OptionFormItem)view.findViewById(R.id.sub_contacts_option_item);
        mCalendarButton = (Button)view.findViewById(R.id.calendarButton);

        listView = (AbsListView)view.findViewById(R.id.listView);

        mFilterMessageContainer = view.findViewById(R.id.filterMessageContainer);
        mFilterMessageTextView = view.findViewById(R.id.filterMessageTextView);
        mClearFilterButton = view.findViewById(R.id.clearFilterButton);
        // Clears only the filter that belongs to the selected status and stores the null, so the
        // cleared state survives the next launch.
        mClearFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getSelectedOrderStatus() == DBOrder.OrderStatus.OnHold) {
                    setOnHoldDateFilter(null, true);
                } else {
                    setDateFilter(null, true);
                }
            }
        });

        mSearchEditText.setSingleLine();
        mSearchEditText.setShowClearIconWhenNotInFocus(true);
        mSearchEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Returning true marks the action as handled, so the default IME handling is
                // skipped.
                receivedEditorAction(actionId, keyEvent);
                return true;
            }
        });

        mSearchEditText.setListener(new ClearableEditText.Listener() {
            @Override
            public void didClearText() {
                // Reloads as soon as the clear icon empties the field, even with the keyboard
                // closed, because reloadSearchResults forces the load.
                reloadSearchResults();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                onOrderItemClick(parent, position);
            }
        });

        mCalendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSettingsPopup();
            }
        });

        // Stores the current on-hold filter (Today on a new instance) under the on-hold key before
        // setupDateFilter in onViewCreated reads that key. On the first view creation its reload
        // is skipped, since mCanPerformSearch is still false.
        setOnHoldDateFilter(mOnHoldDateFilter, true);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Searches are allowed from here on, after onViewCreated has given the pickers their
        // values, because every query reads them.
        mCanPerformSearch = true;
        reloadSearchResults();
    }

    protected void setupSortOrder(Bundle savedInstances) {
        // Screens without a sort control skip this entirely; getOrderBySql then uses its fixed
        // on-hold-first, newest-first ordering.
        if (mSortOptionsItem == null) {
            return;
        }
        if (mSortOptionsButton != null) {
            mSortOptionsButton.setOnClickListener(mSortOptionsButtonClickListener);
        }
        SegmentedControlFormItem.TabsAdapter tabsAdapter = new SegmentedControlFormItem.TabsAdapter() {
            @Override
            public View createView(int position, Object item) {
                SortOrder order = (SortOrder) item;
                LayoutInflater inflater = LayoutInflater.from(mSortOptionsItem.getContext());
                View tabView = inflater.inflate(R.layout.item_segment_orders_sort, null);
                MaterialGlyphView icon = tabView.findViewById(R.id.icon);
                icon.setText(order.getIcon());
                return tabView;
            }
        };
        mSortOptionsItem.setTabsAdapter(tabsAdapter);

        mSortOptionsItem.setOptionsModels(Arrays.asList(SortOrder.values()));
        SortOrder storedOrder = null;

        if (savedInstances != null) {
            // A missing key reads as 0, and -1 is saved for no selection. fromId maps both to
            // null, so Settings is used instead.
            int id = savedInstances.getInt(String.valueOf(mSortOptionsItem.getId()));
            storedOrder = SortOrder.fromId(id);
        }
        if (storedOrder == null) {
            storedOrder = SortOrder.load(getOrdersSortSettingsKey());
        }

        mSortOptionsItem.setValue(storedOrder);
        // The fragment becomes the listener only after the restored value is in place.
        mSortOptionsItem.setListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // setupFilterTypeItem must run before invalidateRemoteSearchView, which reads the selected
        // search type and the sub-contact picker.
        setupSortOrder(savedInstanceState);
        setupOrderStatusItem(savedInstanceState);
        setupFilterTypeItem(savedInstanceState);
        setupDateFilter(savedInstanceState);

        invalidateRemoteSearchView();

        // The sync manager lives on the fragment, not the view. A server search still running when
        // the view is rebuilt shows the Loading state again.
        if (getSyncManager().getState() == com.velmeren.isskit.Synchronization.SyncManager.State.IN_PROGRESS) {
            setState(State.Loading);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Each picker saves a stable id under its view id as the key. -1 or null is stored when
        // nothing is selected; the picker restore methods below then find no match and choose
        // their usual default.
        if (mOrderStatusOptionItem != null) {
            DBOrder.OrderStatus status = getSelectedOrderStatus();
            int value = status == null ? -1 : status.id;
            outState.putInt(String.valueOf(mOrderStatusOptionItem.getId()), value);
        }

        if (mFilterTypeOptionItem != null) {
            SearchType filterType = (SearchType) mFilterTypeOptionItem.getValue();
            outState.putInt(String.valueOf(mFilterTypeOptionItem.getId()), filterType == null ? -1 : filterType.getId());
        }

        if (mEmployeeItem != null) {
            DBEmployee employee = (DBEmployee) mEmployeeItem.getValue();
            outState.putLong(String.valueOf(mEmployeeItem.getId()), employee == null ? -1 : employee.mobileId);
        }

        if (mRegisterItem != null) {
            DBOrder.OrderRegisterInfo register = (DBOrder.OrderRegisterInfo) mRegisterItem.getValue();
            outState.putString(String.valueOf(mRegisterItem.getId()), register == null ? null : register._id);
        }

        if (mOrderTypeItem != null) {
            DBOrderType orderType = (DBOrderType) mOrderTypeItem.getValue();
            outState.putLong(String.valueOf(mOrderTypeItem.getId()), orderType == null ? -1 : orderType.mobileId);
        }

        if (mSubContactsItem != null) {
            DBCustomer.SubContactInfo subContact = (DBCustomer.SubContactInfo)mSubContactsItem.getValue();
            outState.putLong(String.valueOf(mSubContactsItem.getId()), subContact != null ? subContact.mobileId : -1);
        }

        if (mSortOptionsItem != null) {
            SortOrder sortOrder = (SortOrder) mSortOptionsItem.getValue();
            outState.putInt(String.valueOf(mSortOptionsItem.getId()), sortOrder != null ? sortOrder.getId() : -1);
        }

        // Filters are saved as JSON, or null when absent. A null entry makes setupDateFilter fall
        // back to Settings for that filter.
        String filterJson = mDateFilter == null ? null : mDateFilter.toJson();
        String onHoldFilterJson = mOnHoldDateFilter == null ? null : mOnHoldDateFilter.toJson();

        outState.putString(DATE_FILTER_KEY, filterJson);
        outState.putString(ON_HOLD_DATE_FILTER_KEY, onHoldFilterJson);
    }

    @Override
    protected void onDataDidChange() {
        super.onDataDidChange();

        // The cursor may have become empty or filled, which changes the "no records" prefix and
        // the button title.
        invalidateRemoteSearchView();
    }

    @Override
    protected void onSearchQueryChanged(final String searchText) {
        // Refreshes the server search button first, so its enabled state and title match the new
        // text length before the base class handles the query.
        invalidateRemoteSearchView();

        super.onSearchQueryChanged(searchText);
    }

    @Override
    public void onSearchButtonPressed() {
        // abort a paused search sync and start with a fresh manager
        if (getSyncManager().getState() == com.velmeren.isskit.Synchronization.SyncManager.State.PAUSED) {
            getSyncManager().abort();
            setSyncManager(new OrderSyncManager());
        }

        // Nothing reaches the server until the user confirms. getSearchParams runs inside the
        // confirm handler, so it captures the pickers and text as they are at that moment.
        ICAlertDialog.confirm(R.string.app_general_please_confirm,
                R.string.search_on_server_confirmation,
                R.string.app_general_search, R.string.app_general_cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setState(State.Loading);

                        // The scenario receives ORDER_SEARCH_FINISHED as its completion event
                        // name, the one mOrderSearchFinishedObserver listens for.
                        ICSyncScenario scenario = ICSyncScenario.ordersSearchSyncScenario(getSearchParams(), ORDER_SEARCH_FINISHED);
                        getSyncManager().addSyncScenario(scenario);
                    }
                }, null);
    }

    /**
     * Builds the server query from the same UI state the local SQL uses. Picker types replace the
     * typed text with the picked entity's id; for example, Cashier with no employee picked sends
     * the signed-in user's id under employeeId. The chosen type's parameter name receives the
     * value last.
     */
    protected Map<String, Object> getSearchParams() {
        String searchText = getSearchText();

        SearchType filter = getSelectedFilter();
        Map<String, Object> parameters = new HashMap<>();

        if (filter == SearchType.Cashier) {
            DBEmployee employee = (DBEmployee) mEmployeeItem.getValue();
            searchText = String.valueOf(employee != null ? employee.id : UserSession.getInstance().getCurrentUserId());
        }

        if (filter == SearchType.OrderType) {
            DBOrderType orderType = (DBOrderType)mOrderTypeItem.getValue();
            searchText = String.valueOf(orderType != null ? orderType.id : null);
        }

        if (filter == SearchType.SubContact) {
            DBCustomer.SubContactInfo subContact = (DBCustomer.SubContactInfo) mSubContactsItem.getValue();
            searchText = String.valueOf(subContact != null && subContact.id != null ? subContact.id : null);
        }

        DBOrder.OrderStatus status = getSelectedOrderStatus();
        // The status picker becomes server flags only for WithBalance and Unfulfilled; other
        // statuses are not sent.
        if (status == DBOrder.OrderStatus.WithBalance) {
            parameters.put("withBalance", true);
        }

        if (status == DBOrder.OrderStatus.Unfulfilled) {
            parameters.put("futureOrders", true);
        }

        DateFilter dateFilter = getDateFilter();
        // The date range is sent for every type except OrderId and TransactionId, so an id search
        // can reach orders outside the range.
        if (dateFilter != null && (filter != SearchType.OrderId && filter != SearchType.TransactionId)) {
            Pair<Date, Date> dateRange = dateFilter.getDateRange();

            // Both ends use the entity send formatter, so the range is sent in the same date
            // format as synced records.
            String startDate = SyncableEntity.sSendDateFormatter.format(dateRange.first);
            String endDate = SyncableEntity.sSendDateFormatter.format(dateRange.second);

            parameters.put("startDate", startDate);
            parameters.put("endDate", endDate);
        }

        parameters.put(filter.getRemoteSearchParameterName(), searchText);
        return parameters;
    }

    private BroadcastReceiver mOrderSearchFinishedObserver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The state reset and the reload happen even when the search failed. An error extra,
            // if present, is logged and its message shown.
            setState(State.Default);

            reloadSearchResults();

            Exception error = (Exception)intent.getSerializableExtra("error");

            if (error != null) {
                LogManager.log("Error in the order list: %s", error.getMessage());
                setErrorMessage(error.getMessage());
            }
        }
    };

    private BroadcastReceiver mEmployeeDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null Bundle makes the picker reselect the signed-in user or the first sales person
            // after the employee table changes.
            invalidateEmployeesItem(null);
        }
    };

    /**
     * A change to locks, orders or payments changes what rows show (lock icon, status, totals,
     * offline marker), so any of these reloads the list.
     */
    private BroadcastReceiver mOrderRelatedDataChangeReceiver = new ICFragment.UiThreadBroadcastReceiver() {
        @Override
        public void handleIntent(Context context, Intent intent) {
            reloadSearchResults();
        }
    };

    private BroadcastReceiver mOrderTypeDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateOrderTypesItem(null);
        }
    };

    private BroadcastReceiver mCompanyDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The business type decides whether OrderType is offered, so a company change rebuilds
            // the search type picker and every dependent picker.
            setupFilterTypeItem(null);
        }
    };

    @Override
    protected void observeBroadcasts(boolean observe) {
        // Called by the base class with true to register and false to unregister, so each receiver
        // here is added and removed together.
        BroadcastManager.observeBroadcast(observe, ORDER_SEARCH_FINISHED, mOrderSearchFinishedObserver);
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBEmployee.class), mEmployeeDataDidChangeReceiver);
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBOrderType.class), mOrderTypeDataDidChangeReceiver);
        BroadcastManager.observeBroadcasts(observe, mOrderRelatedDataChangeReceiver,
                SyncableEntity.getDataDidChangeEventName(DBEntityLock.class),
                SyncableEntity.getDataDidChangeEventName(DBOrder.class),
                SyncableEntity.getDataDidChangeEventName(DBPayment.class)
        );
        BroadcastManager.observeBroadcast(observe, SyncableEntity.getDataDidChangeEventName(DBCompany.class), mCompanyDataDidChangeReceiver);
    }

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object value) {
        // The picked status is remembered per screen only when a screen key exists and
        // DBOrder.OrderStatus.getDefault() gives null or a status with id -1. A null status is
        // stored as -1.
        if (formItem == mOrderStatusOptionItem && getOrderStatusSettingsKey() != null) {
            DBOrder.OrderStatus defaultStatus = DBOrder.OrderStatus.getDefault();

            if (defaultStatus == null || defaultStatus.id == -1) {
                DBOrder.OrderStatus status = (DBOrder.OrderStatus)value;
                Settings.putInt(getOrderStatusSettingsKey(), status != null ? status.id : -1);
            }
        }

        // A new search type refreshes the picker that is about to appear, with a null Bundle so it
        // picks its default, then swaps the visible input and stores the type's id.
        if (formItem == mFilterTypeOptionItem) {
            invalidateRemoteSearchView();

            SearchType filterType = (SearchType) value;

            if (filterType == SearchType.Cashier) {
                invalidateEmployeesItem(null);
            }

            if (filterType == SearchType.Register) {
                invalidateRegistersItem(null);
            }

            if (filterType == SearchType.OrderType) {
                invalidateOrderTypesItem(null);
            }

            if (filterType == SearchType.SubContact) {
                invalidateSubContactsItem(null);
            }

            invalidateInputType(filterType);

            String settingsKey = getOrderSearchFilterSettingsKey();
            if (settingsKey != null) {
                Settings.putInt(settingsKey, filterType.getId());
            }
        }

        // The sort choice is stored; the ORDER BY picks it up on the reload below.
        if (formItem == mSortOptionsItem) {
            SortOrder sortOrder = (SortOrder) value;
            SortOrder.save(getOrdersSortSettingsKey(), sortOrder);
        }

        // Every value change, from any picker, ends in a forced reload.
        reloadSearchResults();
    }

    @Override
    public void onFormItemStartEditing(FormItem formItem) {}

    @Override
    public void onFormItemEndEditing(FormItem formItem) {}

    @Override
    public void onFormItemVisibilityChanged(FormItem formItem, boolean isVisible) {}

    /**
     * Treats the keyboard as open when the visible window frame is shorter than the root view by
     * more than 100 times the screen density. For example, at density 2 the threshold is 200 px; a
     * 1920 px root with a 1200 px visible frame differs by 720, so the keyboard counts as visible.
     */
    private void checkKeyboard() {
        View view = getView();

        if (view == null) {
            return;
        }

        Rect r = new Rect();

        view.getRootView().getWindowVisibleDisplayFrame(r);

        int screenHeight = view.getRootView().getHeight();

        int heightDiff = screenHeight - (r.bottom - r.top);

        mIsSoftwareKeyboardVisible = heightDiff > 100 * ICDevice.getScreenDensity();
    }

    public void reloadSearchResults() {
        if (!mCanPerformSearch) {
            return;
        }

        // Saving and restoring the flag, instead of clearing it, keeps an outer reload's true
        // value when this is called from inside another reload.
        boolean previousState = mShouldReloadSearchResults;
        mShouldReloadSearchResults = true;

        // Re-runs the current text through the base search path; shouldLoadSearchResults sees the
        // flag set and does not filter the call out.
        onSearchQueryChanged(getSearchText());

        mShouldReloadSearchResults = previousState;

        invalidateView();
    }

    @Override
    protected String adjustSearchQuery(String searchQuery) {
        // A null query passes through unchanged.
        if (searchQuery == null) {
            return null;
        }

        SearchType filter = getSelectedFilter();

        // remove leading zeros from orderId
        if (filter == SearchType.OrderId) {
            // For example, "00120" becomes "120", keeping inner zeros, and "000" becomes empty,
            // which then lists all orders.
            searchQuery = searchQuery.replaceFirst("^0+", "");
        }

        return searchQuery;
    }

    /**
     * Done only hides the keyboard. A hardware Enter key press, on its down event, forces a
     * reload.
     */
    private void receivedEditorAction(int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard();
        } else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
            reloadSearchResults();
        }
    }

    /**
     * Fills the status picker with the company's statuses and restores the Bundle value; without a
     * Bundle, invalidateSearchView applies the default. The draw listener treats drop-down
     * position 0 as having no status and maps position n to statuses[n - 1], so row 0 gets no
     * icon.
     */
    protected void setupOrderStatusItem(Bundle savedState) {
        if (mOrderStatusOptionItem == null) {
            return;
        }

        final List<DBOrder.OrderStatus> statuses = DBOrder.OrderStatus.getForCompany();
        mOrderStatusOptionItem.setOptionsModels(statuses);

        if (savedState != null) {
            int status = savedState.getInt(String.valueOf(mOrderStatusOptionItem.getId()));
            mOrderStatusOptionItem.setValue(DBOrder.OrderStatus.fromId(status));
        } else {
            invalidateSearchView();
        }

        OptionFormItem.DropDownItemDrawListener drawListener = new OptionFormItem.DropDownItemDrawListener() {
            @Override
            public void onDropDownItemDraw(View convertView, int position) {
                final MaterialGlyphView icon = convertView.findViewById(R.id.icon);
                if (icon == null) {
                    return;
                }
                DBOrder.OrderStatus status = position == 0 ? null : statuses.get(position - 1);
                if (status == null) {
                    icon.setText(null);
                    return;
                }
                icon.setText(status.iconResId);
                // Each status has its own glyph and color resource.
                icon.setTextColor(getResources().getColor(status.iconColorResId));
            }
        };

        mOrderStatusOptionItem.setDropDownItemDrawListener(drawListener);
        mOrderStatusOptionItem.setListener(this);
    }

    /**
     * The Bundle type comes first. Without a Bundle, the type stored in Settings is used only if
     * it is still offered. For example, OrderType saved before the company stopped being a
     * restaurant falls back to the first offered type, OrderId.
     */
    protected void setupFilterTypeItem(Bundle savedState) {
        if (mFilterTypeOptionItem == null) {
            return;
        }

        Pair<SearchType, ArrayList<SearchType>> savedSearchTypes = getSavedSearchTypes();
        ArrayList<SearchType> filtersSearchTypes = savedSearchTypes.second;

        SearchType searchType = null;

        if (savedState != null) {
            int id = savedState.getInt(String.valueOf(mFilterTypeOptionItem.getId()), -1);
            searchType = SearchType.fromId(id);
        }

        if (searchType == null) {
            searchType = savedSearchTypes.first != null && filtersSearchTypes.contains(savedSearchTypes.first) ? savedSearchTypes.first : filtersSearchTypes.get(0);
        }

        if (mFilterTypeOptionItem != null) {
            mFilterTypeOptionItem.setOptionsModels(filtersSearchTypes);
            mFilterTypeOptionItem.setValue(searchType);

            mFilterTypeOptionItem.setListener(this);
        }

        // Every picker is rebuilt, each restoring its own Bundle entry, before the input type
        // decides which one is visible.
        invalidateEmployeesItem(savedState);
        invalidateRegistersItem(savedState);
        invalidateOrderTypesItem(savedState);
        invalidateSubContactsItem(savedState);
        invalidateInputType(searchType);
    }

    /**
     * Returns the stored type (null without a settings key, OrderId when nothing was stored)
     * together with the offered list. That list is every type except SubContact, and also without
     * OrderType unless the business is a restaurant; SubContact appears only if an override adds
     * it.
     */
    protected Pair<SearchType, ArrayList<SearchType>> getSavedSearchTypes() {
        DBCompany.BusinessType businessType = DBCompany.getCurrentBusinessType();

        ArrayList<SearchType> filtersSearchTypes = new ArrayList<>(Arrays.asList(SearchType.values()));

        filtersSearchTypes.remove(SearchType.SubContact);

        if (!businessType.isRestaurant()) {
            filtersSearchTypes.remove(SearchType.OrderType);
        }

        String settingsKey = getOrderSearchFilterSettingsKey();
        // OrderId's id is the read default, so a screen with a key but no stored value starts on
        // OrderId.
        SearchType savedSearchtype = settingsKey != null ? SearchType.fromId(Settings.getInt(settingsKey, SearchType.OrderId.getId())) : null;

        return new Pair<>(savedSearchtype, filtersSearchTypes);
    }

    /**
     * Enables the server search when at least three characters are typed for any type but
     * Register, for Cashier or OrderType at any time, or for SubContact once a contact with a
     * server id is picked. For example, OrderId with "12" stays disabled and "123" enables it.
     * Register never enables it by text and shows an empty title.
     */
    protected void invalidateRemoteSearchView() {
        SearchType filter = getSelectedFilter();
        int length = getSearchTextView().getText().length();
        boolean subContactIsSelected = filter == SearchType.SubContact &&
            mSubContactsItem != null &&
            mSubContactsItem.getValue() != null &&
            ((DBCustomer.SubContactInfo)mSubContactsItem.getValue()).id != null;
        boolean enabled = (filter != SearchType.Register && length >= 3) || filter == SearchType.Cashier || filter == SearchType.OrderType || subContactIsSelected;
        // With a status filter the title is empty. Otherwise it is the search-on-server text when
        // enabled, or the minimum-characters hint.
        String notFound = mStatusFilter == null ? (enabled ? LocaleHelper.SEARCH_ON_SERVER : LocaleHelper.SEARCH_ON_SERVER_MIN_CHAR) : "";
        Cursor cursor = getCursor();

        // "No records found" is put in front only when the cursor is valid but empty and the typed
        // text is too short to enable the server search.
        String message = DBManager.isCursorInvalidOrEmpty(cursor) ? String.format("%s%s", DBManager.isValidCursor(cursor) && length > 0 && !enabled ? LocaleHelper.NO_RECORDS_FOUND : "", notFound) : notFound;

        // Logs the row count for the new-orders board only.
        if (mStatusFilter == StatusFilter.NotPrepared) {
            LogManager.log("StatusFilter: New, cursor count: %s", cursor != null ? cursor.getCount() : "null");
        }

        setSearchButtonEnabled(enabled);
        setSearchButtonTitle(filter == SearchType.Register ? "" : message);
    }

    /**
     * Shows either the text field or exactly one picker, matching the type. Picker types close the
     * keyboard first, since their text field is about to disappear.
     */
    protected void invalidateInputType(SearchType searchType) {
        if (!isStandardFilter(searchType)) {
            hideKeyboard();
        }
        if (mSearchEditText != null) {
            mSearchEditText.setHint(searchType == SearchType.CustomerInfo ? R.string.hint_orders_search_customer_info : R.string.hint_orders_search);
            mSearchEditText.setInputType(searchType.getInputType());
            mSearchEditText.setVisibility(isStandardFilter(searchType) ? View.VISIBLE : View.GONE);
        }
        if (mEmployeeItem != null) {
            mEmployeeItem.setVisibility(searchType == SearchType.Cashier ? View.VISIBLE : View.GONE);
        }
        if (mRegisterItem != null) {
            mRegisterItem.setVisibility(searchType == SearchType.Register ? View.VISIBLE : View.GONE);
        }
        if (mOrderTypeItem != null) {
            mOrderTypeItem.setVisibility(searchType == SearchType.OrderType ? View.VISIBLE : View.GONE);
        }
        if (mSubContactsItem != null) {
            mSubContactsItem.setVisibility(searchType == SearchType.SubContact ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The listener is detached while options are replaced and the value cleared, so these resets
     * do not reach onFormItemValueChanged. With an empty list the picker is left with no value and
     * no listener. Otherwise it selects the Bundle's mobile id, then the signed-in user's id, then
     * the first entry.
     */
    private void invalidateEmployeesItem(Bundle savedState) {
        if (mEmployeeItem == null) {
            return;
        }

        final List<DBEmployee> salesPersons = DBEmployee.getSalesPersons();

        mEmployeeItem.setListener(null);
        mEmployeeItem.setOptionsModels(salesPersons);
        mEmployeeItem.setValue(null);

        if (salesPersons.isEmpty()) {
            return;
        }

        DBEmployee employee = null;

        if (savedState != null) {
            final long salesPersonId = savedState.getLong(String.valueOf(mEmployeeItem.getId()));

            employee = ListHelper.firstOrDefault(salesPersons, new ListHelper.ItemDelegate<DBEmployee, Boolean>() {
                @Override
                public Boolean getItem(DBEmployee item) {
                    return item.mobileId == salesPersonId;
                }
            });
        }

        if (employee == null && !salesPersons.isEmpty() && mEmployeeItem.getValue() == null) {
            final Integer currentSalesPersonId = UserSession.getInstance().getCurrentUserId();

            employee = ListHelper.firstOrDefault(salesPersons, new ListHelper.ItemDelegate<DBEmployee, Boolean>() {
                @Override
                public Boolean getItem(DBEmployee item) {
                    return item.id.equals(currentSalesPersonId);
                }
            });
        }

        mEmployeeItem.setListener(this);
        mEmployeeItem.setValue(employee != null ? employee : salesPersons.get(0));
    }

    /**
     * Same pattern as the employee picker. The Bundle's _id is matched first, then the entry whose
     * name equals this device's user-defined name, then the first register.
     */
    private void invalidateRegistersItem(Bundle savedState) {
        if (mRegisterItem == null) {
            return;
        }

        final List<DBOrder.OrderRegisterInfo> registers = DBOrder.getAvailableRegisters();

        mRegisterItem.setListener(null);
        mRegisterItem.setOptionsModels(registers);
        mRegisterItem.setValue(null);

        if (registers.isEmpty()) {
            return;
        }

        DBOrder.OrderRegisterInfo register = null;

        if (savedState != null) {
            final String savedRegisterId = savedState.getString(String.valueOf(mRegisterItem.getId()));

            if (savedRegisterId != null) {
                register = ListHelper.firstOrDefault(registers, new ListHelper.ItemDelegate<DBOrder.OrderRegisterInfo, Boolean>() {
                    @Override
                    public Boolean getItem(DBOrder.OrderRegisterInfo item) {
                        return Objects.equals(item._id, savedRegisterId);
                    }
                });
            }
        }

        if (register == null && !registers.isEmpty() && mRegisterItem.getValue() == null) {
            final String currentRegisterUserDefinedId = ICDevice.getUserDefinedName();

            register = ListHelper.firstOrDefault(registers, new ListHelper.ItemDelegate<DBOrder.OrderRegisterInfo, Boolean>() {
                @Override
                public Boolean getItem(DBOrder.OrderRegisterInfo item) {
                    return item.name.equals(currentRegisterUserDefinedId);
                }
            });
        }

        mRegisterItem.setListener(this);
        mRegisterItem.setValue(register != null ? register : registers.get(0));
    }

    /**
     * Same pattern as the employee picker. The Bundle's mobile id wins, then
     * getDefaultOrderTypeFilter (which subclasses may override), then the company's default type,
     * then the first in the list, so a non-empty list leaves a value selected.
     */
    private void invalidateOrderTypesItem(Bundle savedState) {
        if (mOrderTypeItem == null) {
            return;
        }

        final List<DBOrderType> orderTypes = DBOrderType.getAllOrderTypes();

        mOrderTypeItem.setListener(null);
        mOrderTypeItem.setOptionsModels(orderTypes);
        mOrderTypeItem.setValue(null);

        if (orderTypes.isEmpty()) {
            return;
        }

        DBOrderType orderType = null;

        if (savedState != null) {
            final long savedOrderTypeMobileId = savedState.getLong(String.valueOf(mOrderTypeItem.getId()));

            orderType = ListHelper.firstOrDefault(orderTypes, new ListHelper.ItemDelegate<DBOrderType, Boolean>() {
                @Override
                public Boolean getItem(DBOrderType item) {
                    return item.mobileId == savedOrderTypeMobileId;
                }
            });
        }

        if (orderType == null && !orderTypes.isEmpty() && mOrderTypeItem.getValue() == null) {
            orderType = getDefaultOrderTypeFilter();
            if (orderType == null) {
                final DBOrderType defaultOrderTypeForCompany = DBOrderType.getDefaultOrderTypeForCompany();
                orderType = defaultOrderTypeForCompany != null ? defaultOrderTypeForCompany : orderTypes.get(0);
            }
        }

        mOrderTypeItem.setListener(this);
        mOrderTypeItem.setValue(orderType);
    }

    protected DBOrderType getDefaultOrderTypeFilter() {
        return DBOrderType.getDefaultOrderType();
    }

    /**
     * Options come from getSubContactFilterModels, which is empty here, so the picker stays empty
     * unless a subclass overrides it. The Bundle's mobile id is matched, otherwise the first
     * contact is selected.
     */
    private void invalidateSubContactsItem(Bundle savedState) {
        if (mSubContactsItem == null) {
            return;
        }

        final List<DBCustomer.SubContactInfo> subContactModels = getSubContactFilterModels();

        mSubContactsItem.setListener(null);
        mSubContactsItem.setOptionsModels(subContactModels);
        mSubContactsItem.setValue(null);

        if (subContactModels.isEmpty()) {
            return;
        }

        DBCustomer.SubContactInfo subContact = null;

        if (savedState != null) {
            final long savedSubContactMobileId = savedState.getLong(String.valueOf(mSubContactsItem.getId()));

            subContact = ListHelper.firstOrDefault(subContactModels, new ListHelper.ItemDelegate<DBCustomer.SubContactInfo, Boolean>() {
                @Override
                public Boolean getItem(DBCustomer.SubContactInfo item) {
                    return item.mobileId.equals(savedSubContactMobileId);
                }
            });
        }

        mSubContactsItem.setListener(this);
        mSubContactsItem.setValue(subContact != null ? subContact : subContactModels.get(0));
    }

    /**
     * Each filter is restored on its own: Bundle JSON first, then Settings. Both setters get
     * save=false, so restoring does not rewrite Settings.
     */
    private void setupDateFilter(@Nullable Bundle savedState) {
        DateFilter dateFilter = null;
        DateFilter onHoldDateFilter = null;

        if (savedState != null) {
            String dateFilterJson = savedState.getString(DATE_FILTER_KEY);
            String onHoldDateFilterJson = savedState.getString(ON_HOLD_DATE_FILTER_KEY);

            dateFilter = DateFilter.fromJson(dateFilterJson);
            onHoldDateFilter = DateFilter.fromJson(onHoldDateFilterJson);
        }

        if (dateFilter == null) {
            dateFilter = DateFilter.load(getDateFilterSettingsKey());
        }

        if (onHoldDateFilter == null) {
            onHoldDateFilter = DateFilter.load(getOnHoldDateFilterSettingsKey());
        }

        setOnHoldDateFilter(onHoldDateFilter, false);
        setDateFilter(dateFilter, false);
    }

    /**
     * Returns a clause beginning with " AND " for appending after the company WHERE, or an empty
     * string with no filter. Both bounds are exclusive and compared as epoch milliseconds;
     * Locale.US keeps the %d digits ASCII for SQLite.
     */
    protected String getDateFilterSql() {
        DateFilter dateFilter = getDateFilter();

        if (dateFilter == null) {
            return "";
        }

        Pair<Date, Date> dateRange = dateFilter.getDateRange();
        String sql;

        // future orders are filtered by shipping date
        if (getSelectedOrderStatus() == DBOrder.OrderStatus.Unfulfilled) {
            sql = String.format(Locale.US,
                    " AND DBOrder.shippingDate > %d AND DBOrder.shippingDate < %d",
                    dateRange.first.getTime(), dateRange.second.getTime());
        } else {
            sql = String.format(Locale.US,
                    " AND DBOrder.createdOn > %d AND DBOrder.createdOn < %d",
                    dateRange.first.getTime(), dateRange.second.getTime());
        }

        return sql;
    }

    public DBOrder.OrderStatus getSelectedOrderStatus() {
        // Used by many methods, including getDateFilter, without a null check, so the layout must
        // provide the status picker.
        return (DBOrder.OrderStatus)mOrderStatusOptionItem.getValue();
    }

    /**
     * Override this method to fill the list data with another objects
     * @return - list of {@linkplain com.velmeren.DB.Models.DBCustomer.SubContactInfo SubContactInfo} models
     */
    protected List<DBCustomer.SubContactInfo> getSubContactFilterModels() {
        return new ArrayList<>();
    }

    @Override
    protected String searchSelectionFromSearchString(String searchString) {
        // The fragment builds its full SQL in searchCursorFromRequest, so no selection is derived
        // from the search string here.
        return null;
    }

    /**
     * @return - the query to filter an incoming data
     */
    protected String getSearchSelection() {
        // A status filter replaces the status picker entirely. Rows must be store pickups, or
        // deliveries through one specific delivery provider; they must have a shipping date
        // between the start and end of today and the board's shipping status.
        if (mStatusFilter != null) {
            return String.format(" AND %s AND DBOrder.shippingDate > '%s' AND DBOrder.shippingDate < '%s' AND DBOrder.shippingStatusId = %s",
                    String.format("(DBOrder.shippingOptionId = %s OR (DBOrder.shippingOptionId = %s AND deliveryProviderId = %s))",
                            Shipping.Type.StorePickup.id,
                            Shipping.Type.Deliver.id,
                            Shipping.DeliveryProvider.Uber.getId()),
                    DateUtil.beginningOfDay().getTime(),
                    DateUtil.endOfDay().getTime(),
                    mStatusFilter.getStatus().getId());
        }

        String styleWhereClause = "";

        DBOrder.OrderStatus selectedStatus = getSelectedOrderStatus();

        // No status picked means no status restriction.
        if (selectedStatus == null) {
            return styleWhereClause;
        }

        int shippingNone = Shipping.Type.None.id;

        int shippingNoShippingNotRequired = Shipping.Status.ShippingNotRequired.getId();
        int shippingStatusShipped = Shipping.Status.Shipped.getId();
        int shippingStatusDelivered = Shipping.Status.Delivered.getId();
        int shippingStatusCanceled = Shipping.Status.Canceled.getId();
        int shippingStatusUndeliverable = Shipping.Status.Undeliverable.getId();

        // Complete and Unfulfilled split on the same five finished shipping statuses. Complete
        // requires one of them plus no hold, no return and zero balance; Unfulfilled requires a
        // shipping option and none of them. AllOrders and any other status not listed add no
        // clause.
        switch (selectedStatus) {
            case WithBalance:
                styleWhereClause = " AND DBOrder.balance > 0";
                break;
            case Complete:
                styleWhereClause = String.format(" AND DBOrder.isOnHold = 0 AND DBOrder.isReturn = 0 AND DBOrder.balance = 0 AND DBOrder.shippingStatusId IN (%s)",
                        ListHelper.join(Arrays.asList(
                                shippingNoShippingNotRequired,
                                shippingStatusShipped,
                                shippingStatusDelivered,
                                shippingStatusCanceled,
                                shippingStatusUndeliverable
                        )));
                break;
            case Unfulfilled:
                String queryPrefix = String.format(" AND DBOrder.shippingOptionId > %s", shippingNone);
                String statuses = ListHelper.join(Arrays.asList(
                        shippingNoShippingNotRequired,
                        shippingStatusShipped,
                        shippingStatusDelivered,
                        shippingStatusCanceled,
                        shippingStatusUndeliverable
                ));
                styleWhereClause = String.format("%s AND DBOrder.shippingStatusId NOT IN (%s)", queryPrefix, statuses);
                break;
            case Refunded:
                styleWhereClause = " AND DBOrder.isOnHold = 0 AND DBOrder.isReturn = 1";
                break;
            case Online:
                styleWhereClause = String.format(" AND DBOrder.orderSourceId in (%s)", DBOrder.OrderSource.ONLINE_IDS);
                break;
            case OnHold:
                styleWhereClause = " AND DBOrder.isOnHold = 1";
                break;
        }

        return styleWhereClause;
    }

    protected String getOrderBySql() {
        // The new-orders board sorts by processing start, then shipping date, then creation. The
        // other boards and the Unfulfilled status sort by shipping date, then creation. Otherwise
        // the chosen SortOrder applies, and the last line is used when the screen has no sort
        // control.
        boolean preparedByClerk = mStatusFilter == StatusFilter.NotPrepared;
        if (preparedByClerk) {
            return " DBOrder.processingStartDate, DBOrder.shippingDate, DBOrder.createdOn";
        }
        boolean isUnfulfilledOrder = getSelectedOrderStatus() == DBOrder.OrderStatus.Unfulfilled || (mStatusFilter != null && !preparedByClerk);
        if (isUnfulfilledOrder) {
            return " DBOrder.shippingDate, DBOrder.createdOn";
        }
        if (mSortOptionsItem != null) {
            SortOrder sortOrder = (SortOrder) mSortOptionsItem.getValue();
            switch (sortOrder) {
                case OnHold_ASC_Complete_DESC:
                    // isOnHold DESC puts on-hold rows (1) above the rest (0). The next keys order
                    // the on-hold group by when it was put on hold, and the others by creation
                    // time.
                    return " DBOrder.isOnHold DESC, DBOrder.lastPutOnHoldDate ASC, DBOrder.createdOn DESC";
                case OnHold_DESC_Complete_ASC:
                    return " DBOrder.isOnHold DESC, DBOrder.lastPutOnHoldDate DESC, DBOrder.createdOn ASC";
                case OnHold_ASC_Complete_ASC:
                    return " DBOrder.isOnHold DESC, DBOrder.createdOn ASC";
                case OnHold_DESC_Complete_DESC:
                    return " DBOrder.isOnHold DESC, DBOrder.createdOn DESC";
            }
        }
        return "DBOrder.isOnHold DESC, DBOrder.createdOn DESC";
    }

    @Override
    protected Cursor searchCursorFromRequest(CursorFragment.CursorRequest request, String searchQuery) {
        searchQuery = getSafeSearchString(searchQuery);

        String sql = "";
        // Deleted orders are excluded. Without cross-company access the list is limited to the
        // current company; if there is no current company, no company limit is added.
        String sqlWhereCompanyClause = " WHERE DBOrder.isDeleted == 0";

        if (!areOrdersFromOtherCompaniesAllowed()) {
            DBCompany company = DBCompany.currentCompany();
            if (company != null) {
                sqlWhereCompanyClause = String.format(Locale.US,
                        "%s AND DBOrder.companyId = %d",
                        sqlWhereCompanyClause, company.id
                );
            }
        }

        // Both clauses start with " AND " or are empty, so they can be chained after any branch's
        // own conditions.
        String searchSelection = getDateFilterSql();
        String styleWhereClause = getSearchSelection();
        String orderBy = String.format(" ORDER BY %s", getOrderBySql());
        SearchType filter = getSelectedFilter();

        // An empty text search on a text type lists everything that passes the company, date and
        // status clauses. Picker types skip this and go to their own branch.
        if (TextUtils.isEmpty(searchQuery) && isStandardFilter(filter)) {
            String query = "SELECT" +
                    " DBOrder.*," +
                    " DBCustomer.firstName," +
                    " DBCustomer.lastName," +
                    " DBCustomer.isGuest," +
                    " DBCustomer.cellPhone," +
                    " ifnull(DBCompany.name, 'CID: ' || DBOrder.companyId) companyName" +
                    " FROM DBOrder" +
                    " INNER JOIN DBCustomer ON (DBOrder.customerId == DBCustomer.id OR DBOrder.customerMobileId == DBCustomer.mobileId)" +
                    " LEFT JOIN DBCompany ON DBOrder.companyId == DBCompany.id" +
                    sqlWhereCompanyClause + searchSelection + styleWhereClause + orderBy;

            SQLiteDatabase db = ActiveAndroid.getDatabase();
            return db.rawQuery(query, null);
        }

        switch (filter) {
            case OrderId: {
                // Prefix match on the server id or the mobile id; "%%" is format syntax for a
                // literal "%". For example, "123" matches 1234 and 12300 but not 5123.
                String searchStringWhereClause = " AND (DBOrder.id LIKE '%s%%' OR DBOrder.mobileId LIKE '%s%%')";
                sql = String.format("SELECT" +
                    " DBOrder.*," +
                    " DBCustomer.firstName," +
                    " DBCustomer.lastName," +
                    " DBCustomer.isGuest," +
                    " DBCustomer.cellPhone," +
                    " ifnull(DBCompany.name, 'CID: ' || DBOrder.companyId) companyName" +
                    " FROM DBOrder" +
                    " INNER JOIN DBCustomer ON (DBOrder.customerId == DBCustomer.id OR DBOrder.customerMobileId == DBCustomer.mobileId)" +
                    " LEFT JOIN DBCompany ON DBOrder.companyId == DBCompany.id" +
                    sqlWhereCompanyClause + searchStringWhereClause + searchSelection + styleWhereClause + orderBy, searchQuery, searchQuery);
                break;
            }

            case TransactionId: {
                // The LIKE sits in the join, so only orders with a matching payment remain, and an
                // order with two matching payments appears twice.
                String paymentJoinClause = " INNER JOIN DBPayment ON" +
                        " (DBPayment.orderId == DBOrder.id OR DBPayment.orderMobileId == DBOrder.mobileId) AND" +
                        " (DBPayment.authorizationTransactionId LIKE '%s%%' OR DBPayment.authorizationTransactionCode LIKE '%s%%')";

                sql = String.format("SELECT" +
                    " DBOrder.*," +
                    " DBCustomer.firstName," +
                    " DBCustomer.lastName," +
                    " DBCustomer.isGuest," +
                    " DBCustomer.cellPhone," +
                    " ifnull(DBCompany.name, 'CID: ' || DBOrder.companyId) companyName" +
                    " FROM DBOrder" +
                    " INNER JOIN DBCustomer ON (DBOrder.customerId == DBCustomer.id OR DBOrder.customerMobileId == DBCustomer.mobileId)" +
                    " LEFT JOIN DBCompany ON DBOrder.companyId == DBCompany.id" +
                    paymentJoinClause +
                    sqlWhereCompanyClause + searchSelection + styleWhereClause + orderBy, searchQuery, searchQuery);
                break;
            }

            case CCLast4: {
                // Matches the typed digits right after "xxxx" in either payment field. For
                // example, "1234" matches a masked number that contains xxxx1234.
                String paymentWhereClause = " AND (DBPayment.externalTransactionData LIKE '%%xxxx%s%%' OR DBPayment.maskedCardNumber LIKE '%%xxxx%s%%')";
                String paymentJoinClause = " INNER JOIN DBPayment ON (DBPayment.orderId == DBOrder.id OR DBPayment.orderMobileId == DBOrder.mobileId)" + paymentWhereClause;

                sql = String.format("SELECT" +
                    " DBOrder.*," +
                    " DBCustomer.firstName," +
                    " DBCustomer.lastName," +
                    " DBCustomer.isGuest," +
                    " DBCustomer.cellPhone," +
                    " ifnull(DBCompany.name, 'CID: ' || DBOrder.companyId) companyName" +
                    " FROM DBOrder" +
                    " INNER JOIN DBCustomer ON (DBOrder.customerId == DBCustomer.id OR DBOrder.customerMobileId == DBCustomer.mobileId)" +
                    " LEFT JOIN DBCompany ON DBOrder.companyId == DBCompany.id" +
                    paymentJoinClause +
                    sqlWhereCompanyClause + searchSelection + styleWhereClause + orderBy, searchQuery, searchQuery);
                break;
            }

            case Cashier: {
                DBEmployee employee = (DBEmployee) mEmployeeItem.getValue();

                // With no employee picked, the signed-in user's orders are shown, matching the
                // server parameter built in getSearchParams.
                int cashierId = employee != null ? employee.id : UserSession.getInstance().getCurrentUserId();

                String salesPersonWhereClause = String.format(Locale.US, " AND DBOrder.salesPersonId == %d", cashierId);

                sql = String.format("SELECT" +
                        " DBOrder.*," +
                        " DBCustomer.firstName," +
                        " DBCustomer.lastName," +
                        " DBCustomer.isGuest," +
                        " DBCustomer.cellPhone," +
                        " ifnull(DBCompany.name, 'CID: ' || DBOrder.companyId) companyName" +
                        " FROM DBOrder" +
                        " INNER JOIN DBCustomer ON (DBOrder.customerId == DBCustomer.id OR DBOrder.customerMobileId == DBCustomer.mobileId)" +
                        " LEFT JOIN DBCompany ON DBOrder.companyId == DBCompany.id" +
                        sqlWhereCompanyClause + salesPersonWhereClause + searchSelection + styleWhereClause + orderBy);
                break;
            }

            case Register: {
                DBOrder.OrderRegisterInfo register = (DBOrder.OrderRegisterInfo) mRegisterItem.getValue();
                String registerId = register != null ? register._id : null;

                if (registerId != null) {
                    // Doubling quotes keeps a name with an apostrophe inside one SQL string
                    // literal; for example, Bar's becomes Bar''s.
                    registerId = registerId.replace("'", "''");
                }

                // A missing or empty register id selects orders whose registerName is null or
                // empty.
                String registerWhereClause = TextUtils.isEmpty(registerId)
                        ? " AND IFNULL(DBOrder.registerName, '') == ''"
                        : String.format(" AND DBOrder.registerName == '%s'", registerId);

                sql = "SELECT" +
                    " DBOrder.*," +
                    " DBCustomer.firstName," +
                    " DBCustomer.lastName," +
                    " DBCustomer.isGuest," +
                    " DBCustomer.cellPhone," +
                    " ifnull(DBCompany.name, 'CID: ' || DBOrder.companyId) companyName" +
                    " FROM DBOrder" +
                    " INNER JOIN DBCustomer ON (DBOrder.customerId == DBCustomer.id OR DBOrder.customerMobileId == DBCustomer.mobileId)" +
                    " LEFT JOIN DBCompany ON DBOrder.companyId == DBCompany.id" +
                    sqlWhereCompanyClause + registerWhereClause + searchSelection + styleWhereClause + orderBy;
                break;
            }

            case CustomerInfo: {
                String numericString = LocalizationManager.getNumericString(searchQuery);
                // Dashes, parentheses, spaces and dots are removed; for example, "(12) 34-5"
                // becomes "12345". The phone check below compares the length of this result with
                // the numeric string.
                String strippedQuery = searchQuery.replaceAll("[-( ).]", "");

                // Prefix match on email, first, last or full name. Guest customers are excluded
                // further down by isGuest = 0.
                String customerWhereClause = String.format("DBCustomer.email LIKE '%s%%' OR DBCustomer.firstName LIKE '%s%%' OR DBCustomer.lastName LIKE '%s%%' OR DBCustomer.fullName LIKE '%s%%'",
                        searchQuery, searchQuery, searchQuery, searchQuery);

                // a query made of phone digits and separators only is also matched against the cell phone
                if (!TextUtils.isEmpty(numericString) && numericString.length() == strippedQuery.length()) {
                    // Matches the phone as typed against the stored value, and the numeric string
                    // against the stored value with its formatting stripped in SQL, so either form
                    // of the number finds the order.
                    customerWhereClause = customerWhereClause + String.format(" OR DBCustomer.cellPhone LIKE '%s%%' OR " + DBCustomer.stripPhoneFormatting("DBCustomer.cellPhone") + " LIKE '%s%%'",
                            searchQuery, numericString);
                }

                sql = "SELECT" +
                    " DBOrder.*," +
                    " DBCustomer.firstName," +
                    " DBCustomer.lastName," +
                    " DBCustomer.isGuest," +
                    " DBCustomer.cellPhone," +
                    " ifnull(DBCompany.name, 'CID: ' || DBOrder.companyId) companyName" +
                    " FROM DBOrder" +
                    " INNER JOIN DBCustomer ON (DBOrder.customerId == DBCustomer.id OR DBOrder.customerMobileId == DBCustomer.mobileId)" +
                    " LEFT JOIN DBCompany ON DBOrder.companyId == DBCompany.id" +
                    sqlWhereCompanyClause + " AND DBCustomer.isGuest = 0" + String.format(" AND (%s)", customerWhereClause) +
                    searchSelection + styleWhereClause + orderBy;
                break;
            }

            case OrderType: {
                DBOrderType orderType = (DBOrderType)mOrderTypeItem.getValue();
                // With no type picked, no type condition is added and all types pass.
                String orderTypeWhereClause = orderType != null ? String.format(" AND DBOrder.orderTypeId == %s", orderType.id) : "";

                sql = "SELECT" +
                    " DBOrder.*," +
                    " DBCustomer.firstName," +
                    " DBCustomer.lastName," +
                    " DBCustomer.isGuest," +
                    " DBCustomer.cellPhone," +
                    " ifnull(DBCompany.name, 'CID: ' || DBOrder.companyId) companyName" +
                    " FROM DBOrder" +
                    " INNER JOIN DBCustomer ON (DBOrder.customerId == DBCustomer.id OR DBOrder.customerMobileId == DBCustomer.mobileId)" +
                    " LEFT JOIN DBCompany ON DBOrder.companyId == DBCompany.id" +
                    sqlWhereCompanyClause + orderTypeWhereClause + searchSelection + styleWhereClause + orderBy;
                break;
            }

            case SubContact: {
                DBCustomer.SubContactInfo subContact = (DBCustomer.SubContactInfo)mSubContactsItem.getValue();

                // Matches orders of the picked sub contact by its server id or its mobile id.
                String orderTypeWhereClause = String.format(" AND (DBOrder.customerId == %s OR DBOrder.customerMobileId == %s)",
                        subContact != null ? subContact.id : null, subContact != null ? subContact.mobileId : null);

                sql = String.format("SELECT" +
                    " DBOrder.*," +
                    " DBCustomer.firstName," +
                    " DBCustomer.lastName," +
                    " DBCustomer.isGuest," +
                    " DBCustomer.cellPhone," +
                    " ifnull(DBCompany.name, 'CID: ' || DBOrder.companyId) companyName" +
                    " FROM DBOrder" +
                    " INNER JOIN DBCustomer ON (DBOrder.customerId == DBCustomer.id OR DBOrder.customerMobileId == DBCustomer.mobileId)" +
                    " LEFT JOIN DBCompany ON DBOrder.companyId == DBCompany.id" +
                    sqlWhereCompanyClause + orderTypeWhereClause + searchSelection + styleWhereClause + orderBy);
                break;
            }
        }

        SQLiteDatabase db = ActiveAndroid.getDatabase();
        return db.rawQuery(sql, null);
    }

    /**
     * True only when a current company exists and has cross refund enabled. In that case the list
     * spans companies and bindView labels foreign rows.
     */
    protected boolean areOrdersFromOtherCompaniesAllowed() {
        DBCompany company = DBCompany.currentCompany();
        return company != null && company.isCrossRefundEnabled();
    }

    public void showRefundDialogForOrder(final DBOrder order) {
        // an order that is not synced yet is not checked with the server
        if (!order.isSynced()) {
            new RefundDialog().show(getFragmentManager(), order);
            return;
        }

        // A synced order first has its items refreshed from the server through the app-wide
        // SyncManager, not this fragment's. The dialog opens only on success; on failure the
        // progress is dismissed and the error message shown when there is one.
        ICProgressDialog.loading(R.string.checking_refunded_items);

        SyncManager syncManager = com.velmeren.isskit.Synchronization.SyncManager.getInstance();
        syncManager.addSyncScenario(ICSyncScenario.orderItemsSyncScenario(Collections.singletonList(order.id), new Callback<Object>() {
            @Override
            public void onSuccess(Object data) {
                ICProgressDialog.dismiss();
                new RefundDialog().show(getFragmentManager(), order);
            }

            @Override
            public void onError(Exception e) {
                ICProgressDialog.dismiss();
                if (e != null) {
                    ICAlertDialog.error(e.getMessage());
                }
            }
        }));
    }

    @Override
    protected boolean shouldLoadSearchResults() {
        // A typing-driven search loads only while the keyboard is up; every other reload passes
        // because reloadSearchResults raises the flag.
        return mIsSoftwareKeyboardVisible || mShouldReloadSearchResults;
    }

    /**
     * Pre-fills the popup with the active filter. With OnHold and no filter it starts from Today;
     * otherwise the popup keeps its own default. The choice comes back through
     * onOrdersDateFilterSelected.
     */
    public void showSettingsPopup() {
        DateFilterPopup popup = new DateFilterPopup();
        popup.setListener(this);

        DateFilter filter = getDateFilter();

        if (filter != null) {
            popup.setDateFilter(filter);
        } else if (getSelectedOrderStatus() == DBOrder.OrderStatus.OnHold) {
            popup.setDateFilter(new DateFilter(DateFilterType.Today));
        }

        popup.show(getFragmentManager(), "orderListSettings");
    }

    @Override
    public void onOrdersDateFilterSelected(DateFilter dateFilter) {
        // The selection goes to the filter of the current status and is persisted under that
        // filter's key.
        if (getSelectedOrderStatus() == DBOrder.OrderStatus.OnHold) {
            setOnHoldDateFilter(dateFilter, true);
        } else {
            setDateFilter(dateFilter, true);
        }
    }

    @Override
    protected void invalidateView() {
        super.invalidateView();

        // The base update may run before the view exists or after it is gone; the views below
        // would then be missing.
        if (getView() == null) {
            return;
        }

        DateFilter dateFilter = getDateFilter();
        boolean hasFilter = dateFilter != null;

        if (hasFilter) {
            String filterTypeString;

            // A custom range shows its formatted start and end dates; a preset type shows its own
            // title.
            if (dateFilter.getDateType() == DateFilterType.Custom) {
                Pair<Date, Date> dateRange = dateFilter.getDateRange();

                String start = LocalizationManager.formatDate(dateRange.first, DateUtils.FORMAT_ABBREV_ALL);
                String end = LocalizationManager.formatDate(dateRange.second, DateUtils.FORMAT_ABBREV_ALL);

                filterTypeString = LocalizationManager.getString(R.string.orders_filter_date_range, start, end);
            } else {
                filterTypeString = LocalizationManager.getString(dateFilter.getDateType().titleId);
            }

            String message = LocalizationManager.getString(R.string.orders_filter_by_date_message, filterTypeString);

            mFilterMessageTextView.setText(message);
        }

        mFilterMessageContainer.setVisibility(hasFilter ? View.VISIBLE : View.GONE);

        // The search layout and the sort control occupy the same place and are shown one at a
        // time, depending on mShowSortOptions.
        mSearchLayout.setVisibility(mShowSortOptions ? View.GONE : View.VISIBLE);

        if (mSortOptionsItem != null) {
            mSortOptionsItem.setHidden(!mShowSortOptions);
        }
    }

    /**
     * Flips between the search inputs and the sort control without reloading the list.
     */
    private View.OnClickListener mSortOptionsButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mShowSortOptions = !mShowSortOptions;
            invalidateView();
        }
    };

    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        return null;
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        OrderViewHolder holder = (OrderViewHolder)view.getTag();

        final int orderId = cursor.getInt(cursor.getColumnIndex("id"));
        final int companyId = cursor.getInt(cursor.getColumnIndex("companyId"));
        final String companyName = cursor.getString(cursor.getColumnIndex("companyName"));
        final long orderMobileId = cursor.getLong(cursor.getColumnIndex("mobileId"));

        double total = cursor.getDouble(cursor.getColumnIndex("total"));
        boolean hasStatus = mStatusFilter != null;

        // The shown time is the shipping date for the Unfulfilled status or a status board, and
        // the creation time otherwise.
        long createdOn = getSelectedOrderStatus() == DBOrder.OrderStatus.Unfulfilled || hasStatus ? cursor.getLong(cursor.getColumnIndex("shippingDate")) : cursor.getLong(cursor.getColumnIndex("createdOn"));
        int isGuest = cursor.getInt(cursor.getColumnIndex("isGuest"));

        String tableName = cursor.getString(cursor.getColumnIndex("tableNumber"));
        String firstName = cursor.getString(cursor.getColumnIndex("firstName"));
        String lastName = cursor.getString(cursor.getColumnIndex("lastName"));
        String cellPhone = cursor.getString(cursor.getColumnIndex("cellPhone"));

        final int shippingOptionId = cursor.getInt(cursor.getColumnIndex("shippingOptionId"));
        final int shippingStatusId = cursor.getInt(cursor.getColumnIndex("shippingStatusId"));

        boolean hasOfflinePayments = cursor.getInt(cursor.getColumnIndex("hasOfflinePayments")) == 1;

        boolean isRegistered = isGuest == 0;

        // Unsynced orders have an id of 0 or less and show their mobile id instead; for example,
        // id 0 with mobile id 57 shows "#57". The text is passed through
        // LocalizationManager.ellipsize with a limit of 9.
        String orderIdValue = String.valueOf(orderId > 0 ? orderId : orderMobileId);
        String ellipsized = LocalizationManager.ellipsize(orderIdValue, 9);
        String orderIdString = "#".concat(ellipsized);

        // On a status board the total joins the id in the header button, and the separate total
        // and icon views are hidden.
        if (hasStatus) {
            orderIdString = orderIdString.concat(" - ").concat(Money.formatCurrency(total));
        }

        holder.orderIdTextView.setText(orderIdString);
        holder.headerButton.setText(orderIdString);

        holder.orderIdTextView.setVisibility(hasStatus ? View.GONE : View.VISIBLE);
        holder.headerButton.setVisibility(hasStatus ? View.VISIBLE : View.GONE);

        if (hasStatus) {
            // The order is looked up again at click time by id or mobile id, and a missing order
            // is ignored. The listener is attached on every bind because rows are reused.
            holder.headerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DBOrder order = DBOrder.findByIdOrMobileId(DBOrder.class, orderId, orderMobileId);
                    if (order == null) return;

                    OrderDetailsDialog dialog = new OrderDetailsDialog();
                    dialog.setOrder(order);
                    dialog.setCancelable(true);
                    dialog.showActionButton(false);
                    dialog.show(getFragmentManager(), "orderDetailsShow");
                }
            });
        }

        // The reference is the table number when present; otherwise the first name with last
        // initial for a registered customer, or the guest label.
        String reference = TextUtils.isEmpty(tableName) ? (isRegistered ? NameFormatter.formatFirstNameWithLastInitial(firstName, lastName) : LocaleHelper.CUSTOMER_GUEST) : tableName;

        if (hasStatus && isRegistered) {
            String formattedPhone = LocalizationManager.formatPhoneNumber(cellPhone);

            if (!TextUtils.isEmpty(formattedPhone)) {
                reference = reference.concat("\n").concat(formattedPhone);
            }
        }

        DBCompany currentCompany = DBCompany.currentCompany();
        // The company label appears only for orders of another company, which are listed only when
        // cross-company access is on.
        boolean orderFromAnotherCompany = currentCompany != null && currentCompany.id != companyId;

        if (holder.orderCompanyTextView != null) {
            holder.orderCompanyTextView.setText(companyName);
            holder.orderCompanyTextView.setVisibility(orderFromAnotherCompany ? View.VISIBLE : View.GONE);
        }

        holder.orderReferenceTextView.setText(reference);

        Date date = new Date(createdOn);
        String day = LocalizationManager.formatDate(date, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
        String time = LocalizationManager.formatDate(date, DateUtils.FORMAT_SHOW_TIME);
        holder.orderDateTextView.setText(String.format("%s, ", day));
        holder.orderTimeTextView.setText(time);

        holder.orderTotal.setText(Money.formatCurrency(total));
        holder.orderTotal.setVisibility(mStatusFilter == null ? View.VISIBLE : View.GONE);

        DBOrder.OrderStatus orderStatus = DBOrder.OrderStatus.fromOrderCursor(cursor);
        int iconRes = R.string.empty;

        if (orderStatus != null) {
            iconRes = orderStatus.iconResId;
            // -1 is opaque white as an ARGB int, used for the pressed, activated and selected
            // specs in STATES; other non-pressed rows use the status color.
            final int[] colors = new int[] {-1, -1, -1, getActivity().getResources().getColor(orderStatus.iconColorResId)};
            final ColorStateList colorStateList = new ColorStateList(STATES, colors);
            holder.iconTextView.setTextColor(colorStateList);
        } else {
            // The empty string resource assigned below replaces this text anyway; a lock can still
            // set the lock glyph.
            holder.iconTextView.setText(null);
        }

        // A locked order shows the lock glyph in place of its status glyph, keeping the color
        // state list set above.
        if (DBEntityLock.isEntityLocked(orderMobileId)) {
            iconRes = R.string.ic_lock;
        }

        holder.iconTextView.setText(iconRes);
        holder.iconTextView.setVisibility(mStatusFilter == null ? View.VISIBLE : View.GONE);

        boolean isUnfulfilledOrder = DBOrder.isUnfulfilled(shippingOptionId, shippingStatusId);
        boolean isPendingOnlineOrder = orderStatus == DBOrder.OrderStatus.Online && Shipping.Type.withId(shippingOptionId).isPreparable() && Shipping.Status.withId(shippingStatusId) == Shipping.Status.NotYetShipped;

        boolean hasId = orderId > 0;

        // An unfulfilled order outside a status board gets the online-order header. Otherwise
        // synced orders get the normal header and unsynced ones (id 0 or less) the attention
        // header.
        int headerBg = isUnfulfilledOrder && mStatusFilter == null ? R.drawable.selector_online_order_header : (hasId ? R.drawable.selector_order_list : R.drawable.selector_attention);
        holder.headerLayout.setBackgroundResource(headerBg);

        holder.offlineIndicatorView.setVisibility(hasOfflinePayments ? View.VISIBLE : View.GONE);

        if (holder.shippingStatusProgressButton != null) {
            // Shown on every board except PickedUp. The label is the action name of the next
            // shipping status for this order's shipping type.
            holder.shippingStatusProgressButton.setVisibility(mStatusFilter != null && mStatusFilter != StatusFilter.PickedUp ? View.VISIBLE : View.GONE);
            Shipping.Type type = Shipping.Type.withId(shippingOptionId);
            Shipping.Status status = Shipping.Status.withId(shippingStatusId).getNext(type);
            holder.shippingStatusProgressButton.setText(status.getActionName(type));
            holder.shippingStatusProgressButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DBOrder order = DBOrder.findByIdOrMobileId(DBOrder.class, orderId, orderMobileId);
                    if (order == null) return;

                    // true asks the subclass to advance the order with a refresh; the
                    // previous-status button below passes false.
                    onShippingProgressRequested(order, true);
                    invalidateView();
                }
            });
        }

        if (holder.previousStatusButton != null) {
            // Hidden outside boards and on the new-orders board, where there is no earlier stage.
            holder.previousStatusButton.setVisibility(mStatusFilter == null || mStatusFilter == StatusFilter.NotPrepared ? View.GONE : View.VISIBLE);
            holder.previousStatusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DBOrder order = DBOrder.findByIdOrMobileId(DBOrder.class, orderId, orderMobileId);
                    if (order == null) return;

                    onShippingProgressRequested(order, false);
                }
            });
        }
    }

    public StatusFilter getStatusFilter() {
        return mStatusFilter;
    }

    public void setStatusFilter(StatusFilter statusFilter) {
        // Only stores the board. The caller must reload or invalidate for queries and rows to
        // change.
        mStatusFilter = statusFilter;
    }

    /**
     * Does nothing on a status board. Otherwise the app-wide default status wins. A screen without
     * a key gets AllOrders; a screen with a key falls back to its stored status, or AllOrders,
     * only when the default is -1. For example, a default of -1 and a stored Complete selects
     * Complete.
     */
    public void invalidateSearchView() {
        if (mStatusFilter != null) {
            return;
        }

        int orderStatusId = Settings.getInt(Settings.DEFAULT_ORDER_STATUS_FILTER, -1);

        if (getOrderStatusSettingsKey() == null) {
            orderStatusId = DBOrder.OrderStatus.AllOrders.id;
        } else {
            if (orderStatusId == -1) {
                orderStatusId = Settings.getInt(getOrderStatusSettingsKey(), DBOrder.OrderStatus.AllOrders.id);
            }
        }
        if (mOrderStatusOptionItem != null) {
            mOrderStatusOptionItem.setValue(DBOrder.OrderStatus.fromId(orderStatusId));
        }
    }

    /**
     * Boards for store pickup work. Each pairs a count-format title with the one shipping status
     * its rows must have, as used by getSearchSelection.
     */
    public enum StatusFilter {
        NotPrepared(R.string.new_orders_count_format, Shipping.Status.NotYetShipped),
        Preparing(R.string.prepared_orders_count_format, Shipping.Status.Preparing),
        ReadyToPickup(R.string.ready_to_pickup_orders_count_format, Shipping.Status.ReadyToDeliver),
        PickedUp(R.string.picked_up_orders_count_format, Shipping.Status.Delivered);

        private int mTitleResourceId;
        private Shipping.Status mStatus;

        StatusFilter(int titleResourceId, Shipping.Status status) {
            mTitleResourceId = titleResourceId;
            mStatus = status;
        }

        public int getTitleResourceId() {
            return mTitleResourceId;
        }

        public Shipping.Status getStatus() {
            return mStatus;
        }
    }

    /**
     * Finds each row view once for reuse in bindView. bindView checks orderCompanyTextView,
     * shippingStatusProgressButton and previousStatusButton for null, so row layouts may leave
     * those out.
     */
    public static class OrderViewHolder {
        public final View headerLayout;
        public final TextView orderIdTextView;
        public final TextView orderCompanyTextView;
        public final TextView orderDateTextView;
        public final TextView orderTimeTextView;
        public final TextView orderReferenceTextView;
        public final TextView orderTotal;
        public final MaterialGlyphView iconTextView;
        public final MaterialExtendedGlyphView actionTextView;
        public final ViewGroup offlineIndicatorView;
        public final Button shippingStatusProgressButton;
        public final Button previousStatusButton;
        public final Button headerButton;

        public OrderViewHolder(View view) {
            headerLayout = view.findViewById(R.id.header_layout);
            orderIdTextView = view.findViewById(R.id.order_id);
            orderCompanyTextView = view.findViewById(R.id.order_company);
            orderDateTextView = view.findViewById(R.id.order_date);
            orderTimeTextView = view.findViewById(R.id.order_time);
            orderReferenceTextView = view.findViewById(R.id.order_reference_text_view);
            orderTotal = view.findViewById(R.id.order_total);
            iconTextView = view.findViewById(R.id.order_status_icon);
            actionTextView = view.findViewById(R.id.order_action_icon);
            offlineIndicatorView = view.findViewById(R.id.offline_indicator);
            shippingStatusProgressButton = view.findViewById(R.id.order_status_button);
            previousStatusButton = view.findViewById(R.id.previous_stage_icon);
            headerButton = view.findViewById(R.id.header_button);
        }
    }
}
