/*
 * Shows the register's products and services from a database cursor as a grid or one-column list,
 * and turns typed, scanned or camera-read codes into a product selection passed to the
 * EventListener. getDataCursor builds the WHERE clause from the search selection, category,
 * service type, gift-card setting and caller-supplied filters, and bindView fills each cell from
 * the current row. processScannerInput first handles special barcodes and marked-card prefixes,
 * then looks up sku, product code or tag and either selects a single match, offers a remote
 * search, reports not found or opens a picker for several matches. View mode, item size and sort
 * order live in SmartShelves rather than in this fragment, and broadcast receivers reload or
 * resize the list when products, company settings, layout settings or scanner devices change.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory.Items;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.Devices.KeyEventScanner;
import com.velmeren.Helpers.AudioManager;
import com.velmeren.Helpers.Money;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.ProductsSearchTask;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.MultipleMatchesFoundPopupFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.SmartShelves;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.SmartShelves.SortOption;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.SmartShelves.ViewMode;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Components.ScannerSearchView;
import com.velmeren.UI.Shared.Controls.BarcodeScanner;
import com.velmeren.UI.Shared.Controls.FranposCamera;
import com.velmeren.UI.Shared.Controls.ScannerSearchBar;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.SegmentedControlFormItem;
import com.velmeren.UI.Shared.Forms.Specific.ServicePickerItem;
import com.velmeren.UI.Shared.Forms.Specific.ServicePickerItem.ServiceType;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.SearchableCursorFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Acts as listener for the sort selector, for camera-read text and for the search bar. The grid
 * and search bar are only bound in onCreateView, so methods that use them without a null check
 * expect the view to have been created.
 */
public class InventoryItemsFragment extends SearchableCursorFragment implements FormItem.EventListener, FranposCamera.CameraCallback, ScannerSearchBar.ScannerSearchBarListener {
    protected GridView mGridView;
    protected ScannerSearchBar mScannerSearchBar;

    private Button mListModeButton;
    private Button mGridModeButton;
    private SegmentedControlFormItem mSortOptionsItem;
    private Button mSortOptionsButton;

    /**
     * Toggled by the sort button; invalidateView forces it to false while SmartShelves is
     * disabled, so the options stay closed after re-enabling until tapped again.
     */
    private boolean mSortOptionsShown;
    /**
     * Recomputed on each global layout pass from getGlobalVisibleRect; the product-change receiver
     * refocuses search only when this is true, so a hidden fragment does not take focus.
     */
    private boolean mIsFragmentVisible;
    private ViewTreeObserver.OnGlobalLayoutListener mGlobalLayoutListener;

    private boolean mMarkedCardSearchingEnabled;
    private MarkedCardSearchTextEnteredEventListener mMarkedCardSearchTextEnteredEventListener;

    /**
     * When set, getDataCursor compares serviceTypeId with this enum's ordinal, so the filter
     * depends on the declaration order of ServiceType matching the stored ids.
     */
    private ServiceType mServiceTypeFilter;

    /**
     * Defaults to true; when false, invalidateView hides the search container and focusOnSearch
     * does nothing.
     */
    private boolean mShowSearch = true;
    private ViewGroup mSearchContainer;

    /**
     * Raw SQL fragments from the caller: the scan filter is ANDed onto barcode lookups, the
     * display filter onto the browse list and onto text searches when no search filter is set, and
     * the search filter onto text searches. The prefixes are a comma-separated list tested against
     * scanned text.
     */
    private String mAdditionalScanFilter, mAdditionalDisplayFilter, mAdditionalSearchFilter, mMarkedCardPrefixes;

    /**
     * isLongPress is true only from the grid's long-click handler; scans, picker choices and plain
     * taps pass false.
     */
    public interface EventListener extends ICFragment.EventListener {
        void onProductServiceSelected(InventoryItemsFragment fragment, DBProductService product, boolean isLongPress);
    }

    /**
     * Receives scanned text that starts with one of the marked-card prefixes, in place of a
     * product lookup.
     */
    public interface MarkedCardSearchTextEnteredEventListener {
        void onMarkedCardSearchTextEntered(String searchText);
    }

    /**
     * Casts whatever listener the base class holds, so an attached listener that does not
     * implement this interface causes a ClassCastException here.
     */
    public InventoryItemsFragment.EventListener getListener() {
        return (InventoryItemsFragment.EventListener)super.getListener();
    }

    private int getSelectedColor() {
        return getResources().getColor(R.color.ic_theme_selected_color);
    }

    private int getPrimaryColor() {
        return getResources().getColor(R.color.ic_theme_primary_color);
    }

    /**
     * Paints the button for the given mode in the selected colour and the other one in the primary
     * colour.
     */
    private void setupViewModeButtons(ViewMode viewMode) {
        int selectedColor = getSelectedColor();
        int normalColor = getPrimaryColor();

        mListModeButton.setTextColor(viewMode == ViewMode.List ? selectedColor : normalColor);
        mGridModeButton.setTextColor(viewMode == ViewMode.Grid ? selectedColor : normalColor);
    }

    /**
     * Returns early when the mode is unchanged. Otherwise it saves the mode, then recomputes
     * mShowImages (list mode always shows images) and column width before invalidateView, because
     * createItemView reads both when the re-set adapter rebuilds the cells.
     */
    private void setViewMode(ViewMode viewMode) {
        if (viewMode.equals(SmartShelves.getViewMode())) {
            return;
        }

        SmartShelves.setViewMode(viewMode);
        setupViewModeButtons(viewMode);
        setupItemsImagesVisibility();
        setupInventoryItemSize();
        invalidateView();
    }

    /**
     * Used by processScannerInput only when enabled is true and prefixes is non-empty; prefixes
     * are split on commas without trimming, so " A" and "A" are different prefixes.
     */
    public void enabledMarkedCardSearching(boolean enabled, String prefixes){
        this.mMarkedCardSearchingEnabled = enabled;
        this.mMarkedCardPrefixes = prefixes;
    }
    public void setAdditionalScanFilter(String scanFilter) {
        this.mAdditionalScanFilter = scanFilter;
    }

    public void setAdditionalDisplayFilter(String displayFilter) {
        this.mAdditionalDisplayFilter = displayFilter;
    }

    public void setServiceTypeFilter(ServiceType serviceType) {
        this.mServiceTypeFilter = serviceType;
    }

    public void setAdditionalSearchFilter(String searchFilter) {
        this.mAdditionalSearchFilter = searchFilter;
    }

    /**
     * The reload, adapter refresh and refocus touch views, so they are posted to the UI thread.
     */
    private final BroadcastReceiver mProductServicesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    reloadData();
                    getCursorAdapter().notifyDataSetChanged();
                    if (mIsFragmentVisible)
                        focusOnSearch(true);
                }
            });
        }
    };

    private Integer mCategoryId;

    /**
     * Null means no category. An equal value, including null followed by null, returns without
     * work; otherwise the search text is cleared so the new category's browse list is loaded
     * instead of leftover search results. Example: 5 then 5 does nothing; 5 then null clears and
     * reloads.
     */
    public void setCategoryId(Integer value) {
        if ((mCategoryId != null && mCategoryId.equals(value)) || (mCategoryId == null && value == null)) {
            return;
        }
        mCategoryId = value;

        mScannerSearchBar.clear();
        reloadData();
    }

    /**
     * With unobserve true the same five receivers are removed that false registers, so both
     * directions stay in step. The permission result is observed as a sticky broadcast, which
     * permissionGrantedReceiver clears once it has handled a camera result.
     */
    @Override
    protected void observeBroadcasts(boolean unobserve) {
        super.observeBroadcasts(unobserve);
        BroadcastManager.observeBroadcast(unobserve, SyncableEntity.getDataDidChangeEventName(DBProductService.class), mProductServicesChangedReceiver);
        BroadcastManager.observeBroadcast(unobserve, Settings.APP_ITEMS_LAYOUT_CHANGED, mItemsLayoutSettingsChangedReceiver);
        BroadcastManager.observeBroadcast(unobserve, SyncableEntity.getDataDidChangeEventName(DBCompany.class), mCompanyChangedReceiver);
        BroadcastManager.observeStickyBroadcast(unobserve, "RUNTIME_PERMISSION_GRANTED", permissionGrantedReceiver);
        BroadcastManager.observeBroadcasts(unobserve, mScannerDeviceRegistered, KeyEventScanner.DEVICE_CHANGED);
    }

    /**
     * Set up correct inventory item's size
     */
    public void setupInventoryItemSize() {
        // Re-setting the adapter after the column width change makes the grid rebuild its cells,
        // so createItemView applies the new item size. Before onCreateView the grid is null and
        // nothing happens.
        if (mGridView != null) {
            mGridView.setColumnWidth(getResources().getDimensionPixelSize(SmartShelves.getItemSize().getSize()));
            mGridView.setAdapter(getCursorAdapter());
        }
    }

    /** Give or take focus from search field, depending on given parameter
     *
     * @param onOff If true, focus is given to search field.
     */
    public void focusOnSearch(boolean onOff) {
        // Ignored before the view exists, while detached from an activity, or after
        // setShowSearch(false).
        if (mScannerSearchBar != null && getActivity() != null && mShowSearch) {
            mScannerSearchBar.focusOnSearch(onOff);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerSearchBar.focusOnSearchWithDelay();
        // Needed because onPause detached the cursor from the adapter.
        reloadData();
    }

    @Override
    public void onPause() {
        super.onPause();
        focusOnSearch(false);
        // Releases the cursor while the fragment is paused; onResume loads a fresh one.
        getCursorAdapter().changeCursor(null);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_inventory_items, container, false);
        mGridView = (GridView)rootView.findViewById(R.id.inventoryItemsGrid);

        // These only need mGridView and SmartShelves, so they run before the other views are
        // found; setupInventoryItemSize also attaches the adapter to the grid.
        setupItemsImagesVisibility();
        setupInventoryItemSize();

        mScannerSearchBar = (ScannerSearchBar)rootView.findViewById(R.id.scannerSearchBar);
        mSortOptionsButton = (Button)rootView.findViewById(R.id.sort_options_button);
        mSortOptionsItem = (SegmentedControlFormItem) rootView.findViewById(R.id.sort_options_item);
        mListModeButton = (Button)rootView.findViewById(R.id.list_mode_button);
        mGridModeButton = (Button)rootView.findViewById(R.id.grid_mode_button);
        mSearchContainer = (ViewGroup)rootView.findViewById(R.id.search_container);

        mGridView.setLongClickable(true);
        mGridView.setOnItemClickListener(mOnItemClickListener);
        mGridView.setOnItemLongClickListener(mOnItemLongClickListener);

        mSortOptionsButton.setOnClickListener(mSortOptionsButtonClickListener);
        mListModeButton.setOnClickListener(mListModeButtonClickListener);
        mGridModeButton.setOnClickListener(mGridModeButtonClickListener);

        // Offers every SortOption and starts on the stored one; changes come back through
        // onFormItemValueChanged.
        mSortOptionsItem.setOptionsModels(Arrays.asList(SortOption.values()));
        mSortOptionsItem.setValue(SmartShelves.getSortOption());
        mSortOptionsItem.setListener(this);
        mScannerSearchBar.setScannerSearchBarListener(this);

        // Tracks whether any part of the fragment is on screen after each layout pass; the
        // receivers use mIsFragmentVisible to decide whether to refocus search.
        mGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            public void onGlobalLayout() {
                mIsFragmentVisible = rootView.getGlobalVisibleRect(new Rect());
            }
        };
        rootView.getRootView().getViewTreeObserver().addOnGlobalLayoutListener(mGlobalLayoutListener);

        setupViewModeButtons(SmartShelves.getViewMode());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Unregisters the layout listener while the view still exists, then drops the reference
        // before the base class tears the view down.
        View view = getView();
        if (view != null && mGlobalLayoutListener != null) {
            view.getViewTreeObserver().removeOnGlobalLayoutListener(mGlobalLayoutListener);
        }
        mGlobalLayoutListener = null;
        super.onDestroyView();
    }

    @Override
    public void onSearchQueryChanged(String text) {
        // Clears the grid selection before the base class applies the new query, so a highlighted
        // position from the old results is not kept.
        final AdapterView adapterView = getAdapterView();
        if (adapterView != null) {
            adapterView.setSelection(-1);
        }
        super.onSearchQueryChanged(text);
    }

    private final BroadcastReceiver mCompanyChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Image visibility is recomputed before the reload, so rebuilt cells follow the
            // company's image setting.
            setupItemsImagesVisibility();
            reloadData();
        }
    };

    private boolean mShowImages;

    /**
     * Show or hide items images
     */
    public void setupItemsImagesVisibility() {
        // && binds tighter than ||: images show when the current company enables category and
        // product images, or in list mode regardless of the company. Example: with no current
        // company, grid mode gives false and list mode gives true.
        DBCompany company = DBCompany.currentCompany();
        mShowImages = company != null
                && company.showCategoryAndProductImagesOnRegister
                || (SmartShelves.getViewMode() == ViewMode.List);
    }

    private final BroadcastReceiver mItemsLayoutSettingsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A layout setting change only needs a new column width and rebuilt cells, not a data
            // reload.
            setupInventoryItemSize();
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        invalidateView();
    }

    public void invalidateView() {
        // Returns without work before the view exists, so setShowSearch and setViewMode can be
        // called early; onViewCreated applies the state later.
        if (getView() == null) {
            return;
        }

        if (!SmartShelves.isEnabled()) {
            mSortOptionsShown = false;
        }

        boolean enabled = SmartShelves.isEnabled();
        boolean showOptions = mSortOptionsShown && enabled;
        // In the self-checkout app configuration the sort and view-mode buttons stay hidden even
        // when SmartShelves is enabled.
        boolean isSelfCheckoutConfig = Settings.isAppConfig(Settings.APP_CONFIG_SELFCHECKOUT);

        mGridView.setVisibility(enabled ? View.VISIBLE : View.GONE);
        // Grid mode fits as many columns of the configured width as the grid allows; list mode
        // uses exactly one column.
        mGridView.setNumColumns(SmartShelves.getViewMode() == ViewMode.Grid ? GridView.AUTO_FIT : 1);
        // INVISIBLE rather than GONE keeps the search bar's space in the layout while the sort
        // options are open.
        mScannerSearchBar.setVisibility(showOptions ? View.INVISIBLE : View.VISIBLE);
        mSortOptionsItem.setHidden(!showOptions);
        mSortOptionsButton.setTextColor(showOptions ? getSelectedColor() : getPrimaryColor());
        mSortOptionsButton.setVisibility(enabled && !isSelfCheckoutConfig ? View.VISIBLE : View.GONE);
        mListModeButton.setVisibility(enabled && !isSelfCheckoutConfig ? View.VISIBLE : View.GONE);
        mGridModeButton.setVisibility(enabled && !isSelfCheckoutConfig ? View.VISIBLE : View.GONE);
        mSearchContainer.setVisibility(mShowSearch ? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean shouldLoadSearchResults() {
        return mScannerSearchBar.shouldLoadSearchResults();
    }

    @Override
    public void processScannerInput(String text, final boolean useRemoteServer, boolean cameraScan) {
        // Text that is empty after trimming is ignored.
        text = text.trim();
        if (text.length() == 0) {
            return;
        }

        // When either parser recognises the text as a marketing campaign barcode or customer QR
        // code, the search text is cleared and no product lookup runs.
        if (ScannerSearchView.parseMarketingCampaignBarcode(text)) {
            mScannerSearchBar.setText("");
            return;
        }

        if (ScannerSearchView.parseCustomerQrCode(text)) {
            mScannerSearchBar.setText("");
            return;
        }

        // The first matching prefix wins: the text is cleared and handed to the marked-card
        // listener, and no product lookup follows even when that listener is null.
        if (mMarkedCardSearchingEnabled && !TextUtils.isEmpty(mMarkedCardPrefixes)) {
            final String[] prefixes = mMarkedCardPrefixes.split(",");
            for (String prefix : prefixes) {
                if (text.startsWith(prefix)) {
                    mScannerSearchBar.setText("");
                    if (mMarkedCardSearchTextEnteredEventListener != null) {
                        mMarkedCardSearchTextEnteredEventListener.onMarkedCardSearchTextEntered(text);
                    }
                    return;
                }
            }
        }

        // parseSearchString splits the text into the code to look up and an optional price; a null
        // or NaN price is treated as none.
        final Pair<String, Double> skuAndPrice = ScannerSearchView.parseSearchString(text);
        final String finalInputValue = skuAndPrice.first;
        final Double predefinedPriceForSelectedProduct = skuAndPrice.second;

        // Matches the exact sku, the exact product code, or one whole entry of the comma-separated
        // tags column; wrapping tags in commas lets the first and last tags match too. Example:
        // code AB with tags "x,AB,y" becomes ",x,AB,y," LIKE "%,AB,%".
        final String productCodeFilters = "(sku = ? OR productCode = ? OR (',' || tags || ',') LIKE ?)";
        String filter = productCodeFilters;
        if (!TextUtils.isEmpty(mAdditionalScanFilter)) {
            filter += " AND " + mAdditionalScanFilter;
        }

        // The three placeholders bind the same code, the third as %,code,% because %% is a literal
        // percent in String.format.
        String[] params = { finalInputValue, finalInputValue, String.format("%%,%s,%%", finalInputValue) };

        List<DBProductService.SearchItem> searchItems = DBProductService.searchProductsWithCombinations(filter, params);
        boolean searchFailed = searchItems == null || searchItems.size() == 0;

        // Exactly one match is selected directly; zero matches never reach get(0) because
        // searchFailed covers that case.
        if (!searchFailed && searchItems.size() <= 1) {
            final DBProductService matchingProduct = DBProductService.createFromSearchItem(searchItems.get(0));

            // The parsed price overrides the product's price only when present and a real number.
            if (predefinedPriceForSelectedProduct != null && !predefinedPriceForSelectedProduct.isNaN()) {
                matchingProduct.predefinedPrice = predefinedPriceForSelectedProduct;
            }

            addProductToOrder(matchingProduct);
            return;
        }

        // The error sound plays for both no match and several matches.
        AudioManager.scanError();

        // Remote search is offered only when nothing matched, the caller allowed it and
        // ProductsSearchTask reports it is needed for this code; the retry after the remote search
        // passes false, so it cannot prompt again.
        if (searchFailed && useRemoteServer && ProductsSearchTask.isRemoteSearchNeeded(finalInputValue)) {
            ICAlertDialog.confirm(String.format("Item with code '%s' not found", finalInputValue),
                    LocalizationManager.getString(R.string.register_inventory_remote_search_confirm),
                    R.string.search_on_server, R.string.app_general_cancel,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ICProgressDialog.show(R.string.please_wait,
                                    R.string.register_inventory_remote_searching);

                            // On completion the local data is reloaded and the same code is
                            // processed again with remote lookup off, so a product the task stored
                            // locally is now found, or the local not-found path runs.
                            new ProductsSearchTask(finalInputValue, new ProductsSearchTask.ProductsSearchCompletionListener() {
                                @Override
                                public void onProductsSearchCompleted(boolean success, String errorMessage) {
                                    reloadData();
                                    getCursorAdapter().notifyDataSetChanged();
                                    ICProgressDialog.dismiss();
                                    processScannerInput(finalInputValue, false, false);
                                    focusOnSearch(true);
                                    if (!success) {
                                        ICAlertDialog.toastError(errorMessage);
                                    }
                                }
                            }).execute();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling clears the code and returns focus for the next scan.
                            mScannerSearchBar.clear();
                            focusOnSearch(true);
                        }
                    }
            );
        }
        else {
            getCursorAdapter().notifyDataSetChanged();

            // The shake plays only when nothing matched, not for several matches.
            if (searchFailed) {
                mScannerSearchBar.getSearchTextView().startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.default_shake));
            }
            
            // No matches show an error whose dismissal clears and refocuses the search; two or
            // more matches open the picker instead.
            if (searchItems == null || searchItems.size() == 0) {
                ICAlertDialog.error(String.format("Item with code '%s' not found", finalInputValue))
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                mScannerSearchBar.clear();
                                focusOnSearch(true);
                            }
                        });
            } else {
                // The picker's choice goes through addProductToOrder like a single match, so the
                // search is cleared and refocused after choosing.
                MultipleMatchesFoundPopupFragment popupFragment = new MultipleMatchesFoundPopupFragment();
                popupFragment.setMessage(String.format("'%s'", finalInputValue));
                popupFragment.setItems(searchItems);
                popupFragment.setListener(new MultipleMatchesFoundPopupFragment.EventListener() {
                    @Override
                    public void onProductServiceSelected(DBProductService product) {
                        addProductToOrder(product);
                    }
                });
                popupFragment.show(getFragmentManager(), "ProductPicker");
            }
        }
    }

    /**
     * Without a listener nothing happens and the search text stays; otherwise the product is
     * reported as a plain press, then the search is cleared and refocused for the next scan.
     */
    private void addProductToOrder(DBProductService matchingProduct) {
        if (getListener() == null) {
            return;
        }

        getListener().onProductServiceSelected(this, matchingProduct, false);
        mScannerSearchBar.clear();
        mScannerSearchBar.focusOnSearchWithDelay();
    }

    private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            if (getListener() == null) {
                return;
            }

            // Converts the cursor row at the tapped position through a SearchItem, the same
            // conversion the scan path uses.
            DBProductService selectedProduct = DBProductService.createFromSearchItem(new DBProductService.SearchItem().mapFromCursor((Cursor)parent.getItemAtPosition(position)));
            getListener().onProductServiceSelected(InventoryItemsFragment.this, selectedProduct, false);
        }
    };

    private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
            // Returning false without a listener leaves the long press unconsumed; returning true
            // consumes it so no click follows.
            if (getListener() == null) {
                return false;
            }

            DBProductService selectedProduct = DBProductService.createFromSearchItem(new DBProductService.SearchItem().mapFromCursor((Cursor)parent.getItemAtPosition(position)));
            getListener().onProductServiceSelected(InventoryItemsFragment.this, selectedProduct, true);

            return true;
        }
    };

    private Button.OnClickListener mSortOptionsButtonClickListener = new Button.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Only the flag flips here; invalidateView decides what is actually shown, since
            // disabled SmartShelves forces the options closed.
            mSortOptionsShown = !mSortOptionsShown;
            invalidateView();
        }
    };

    private final Button.OnClickListener mListModeButtonClickListener = new Button.OnClickListener() {
        @Override
        public void onClick(View view) {
            setViewMode(ViewMode.List);
        }
    };

    private final Button.OnClickListener mGridModeButtonClickListener = new Button.OnClickListener() {
        @Override
        public void onClick(View view) {
            setViewMode(ViewMode.Grid);
        }
    };

    @Override
    protected Cursor getDataCursor(String selection) {
        List<String> conditions = new ArrayList<>();
        // A search selection replaces browsing: the search filter is used if set, otherwise the
        // display filter, and the quick-checkout and category conditions are not applied.
        if (!TextUtils.isEmpty(selection)) {
            conditions.add(selection);
            if (!TextUtils.isEmpty(mAdditionalSearchFilter)) {
                conditions.add(mAdditionalSearchFilter);
            }
            else if (!TextUtils.isEmpty(mAdditionalDisplayFilter)) {
                conditions.add(mAdditionalDisplayFilter);
            }
        }
        else {
            // Without search text only quick-checkout items are listed, narrowed by the display
            // filter and the current category.
            conditions.add("quickCheckout = 1");
            if (!TextUtils.isEmpty(mAdditionalDisplayFilter)) {
                conditions.add(mAdditionalDisplayFilter);
            }
            if (mCategoryId != null) {
                // The pattern expects ids between slashes in categoryPath, so category 1 does not
                // match 12. Example: id 7 gives categoryPath LIKE '%/7/%'.
                conditions.add(String.format("categoryPath LIKE '%%/%s/%%'", String.valueOf(mCategoryId)));
            }
        }

        if (mServiceTypeFilter != null) {
            conditions.add(String.format("serviceTypeId = %s", mServiceTypeFilter.ordinal()));
        }

        final DBCompany company = DBCompany.currentCompany();
        // Gift cards are hidden only when a current company exists and has gift-card processing
        // disabled.
        if (company != null && !company.isGiftCardProcessingEnabled()) {
            conditions.add("isGiftCard = 0");
        }

        // Conditions are joined with AND; each branch adds at least one, so the clause is never
        // empty. Rows are ordered by the stored sort option.
        return DBProductService.getSearchProductsCursor(
                ListHelper.join(conditions, " AND ", new ListHelper.ItemDelegate<String, Object>() {
                    @Override
                    public Object getItem(String value) {
                        return value;
                    }
                }),
                SmartShelves.getSortOption().orderBy
        );
    }

    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        return null;
    }

    @Override
    protected AdapterView getAdapterView() {
        return mGridView;
    }

    /**
     * Set when getBarcodeFromCamera has to ask for camera permission; permissionGrantedReceiver
     * acts only while it is set and clears it after opening the scanner.
     */
    boolean isCameraOpenRequested = false;

    private final BroadcastReceiver permissionGrantedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            View view = getView();
            // The permission result is only used when a camera open was requested from this
            // fragment and the view is showing. The request id must be the camera one, so results for other
            // permission requests are ignored.
            if (view == null || !isVisible() || !isCameraOpenRequested) {
                return;
            }
            // A missing intent or extra reads as 0.
            int requestId = intent != null ? intent.getIntExtra("EXTRA_RUNTIME_PERMISSION_REQUEST_ID", 0) : 0;
            if (requestId != FranposCamera.REQUEST_CAMERA_PERMISSION_ID) {
                return;
            }

            // Cleared only after confirming a camera result while this fragment is showing, so
            // results meant for other requests or other screens stay available.
            BroadcastManager.clearStickyBroadcast("RUNTIME_PERMISSION_GRANTED");
            int[] responseResult = intent.getIntArrayExtra("EXTRA_RUNTIME_PERMISSIONS_GRANT_RESULTS");
            if (responseResult == null) {
                return;
            }

            // Check if any of permissions was granted
            boolean permissionGranted = false;
            // One granted entry is enough to open the camera.
            for (int grantResult : responseResult) {
                if (grantResult == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                    break;
                }
            }

            if (!permissionGranted) {
                ICAlertDialog.toastMessage(R.string.camera_permission_not_granted);
                return;
            }

            mBarcodeScanner = new BarcodeScanner(view.getContext(), InventoryItemsFragment.this, InventoryItemsFragment.this);
            mBarcodeScanner.scanBarcode(getActivity());
            // Reset only after the scanner opens; a denial or missing results leave it set.
            isCameraOpenRequested = false;
        }
    };

    private BarcodeScanner mBarcodeScanner;


    @Override
    public boolean getBarcodeFromCamera() {
        final View view = getView();
        if (view == null || !FranposCamera.isAvailable(getActivity())) {
            return false;
        }

        // Check permissions before opening camera
        if (FranposCamera.hasCameraPermission(getActivity())) {
            mBarcodeScanner = new BarcodeScanner(view.getContext(), InventoryItemsFragment.this, InventoryItemsFragment.this);
            mBarcodeScanner.scanBarcode(getActivity());
        }
        else {
            FranposCamera.requestCameraPermission(getActivity());
            isCameraOpenRequested = true;
        }

        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result to the scanner created by getBarcodeFromCamera or by the permission
        // receiver.
        mBarcodeScanner.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPhotoTaken(Bitmap image, String text) {
        // Camera-read text takes the same path as scanner input, with remote search allowed.
        processScannerInput(text, true, false);
    }

    /**
     * Holds a cell's child views, found once per inflated cell and stored as the view's tag for
     * bindView. The description and price views may be absent from a layout, and bindView checks
     * them for null.
     */
    public static class ViewHolder {
        public final View mView;
        public final NetworkImageView mImageView;
        public final TextView mTitleTextView;
        public final TextView mSaleLabelTextView;
        public final TextView mImageOverlayText;
        public final TextView mDescriptionTextView;
        public final TextView mPriceTextView;
        public final View mCategoryColorView;

        public ViewHolder(View view) {
            mView = view;
            mImageView = (NetworkImageView)view.findViewById(R.id.itemImageView);
            mTitleTextView = (TextView)view.findViewById(R.id.titleTextView);
            mSaleLabelTextView = (TextView)view.findViewById(R.id.saleLabelTextView);
            mImageOverlayText = (TextView)view.findViewById(R.id.imageTextOverlay);
            mDescriptionTextView = (TextView)view.findViewById(R.id.descriptionTextView);
            mPriceTextView = (TextView)view.findViewById(R.id.priceTextView);
            mCategoryColorView = view.findViewById(R.id.categoryColorView);
        }
    }

    @Override
    protected View createItemView(Context context, Cursor cursor, ViewGroup parent) {

        // Grid and list use separate layouts, so the stored view mode at inflation time decides
        // the layout.
        boolean isGridMode = SmartShelves.getViewMode() == ViewMode.Grid;
        int layoutId = isGridMode ? R.layout.item_inventory_product_grid : R.layout.item_inventory_product_list;
        View view = LayoutInflater.from(context).inflate(layoutId, parent, false);

        if (isGridMode) {
            int itemSize = getResources().getDimensionPixelSize(SmartShelves.getItemSize().getSize());

            // With images only the square image border takes the item size; without images the
            // whole cell takes the item width, with height capped at the Medium size. Example: a
            // Large item size gives Large width and Medium height.
            if (mShowImages) {
                View categoryImageBorder = view.findViewById(R.id.categoryImageBorder);
                ViewGroup.LayoutParams imageBorderParams = categoryImageBorder.getLayoutParams();
                imageBorderParams.width = itemSize;
                imageBorderParams.height = itemSize;
                categoryImageBorder.setLayoutParams(imageBorderParams);
            } else {
                int maxItemHeight = getResources().getDimensionPixelSize(SmartShelves.GridItemSize.Medium.getSize());
                ViewGroup.LayoutParams viewParams = view.getLayoutParams();
                viewParams.width = itemSize;
                viewParams.height = Math.min(itemSize, maxItemHeight);
                view.setLayoutParams(viewParams);
            }
        }

        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);

        return view;
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        // The category colour comes from the cursor's categoryButtonColor column and is used only
        // when the product has no usable colour of its own.
        int colorColumnIndex = cursor.getColumnIndex("categoryButtonColor");
        ViewHolder holder = (ViewHolder)view.getTag();
        DBProductService item = new DBProductService();
        item.loadFromCursor(cursor);

        if (mShowImages) {
            holder.mTitleTextView.setText(item.name);

            // Clearing the URL first stops a recycled cell from keeping the previous row's image.
            holder.mImageView.setImageUrl(null, null);
            if (item.imageUrl != null) {
                ImageLoader imageLoader = ImageLoadingManager.getImageLoader();
                holder.mImageView.setImageUrl(item.imageUrl, imageLoader);
                holder.mImageView.setVisibility(View.VISIBLE);
                holder.mImageOverlayText.setText(null);
            } else {
                holder.mImageView.setVisibility(View.GONE);
                // Without an image URL the overlay shows a placeholder built from the name.
                holder.mImageOverlayText.setText(DBProductService.placeholderFromName(item.name));
            }
        }
        else {
            holder.mImageView.setVisibility(View.GONE);
            // Without images the name is shown in the overlay, in a smaller font for Small items
            // than for the other sizes.
            int overlayFontSize = SmartShelves.getItemSize() == SmartShelves.GridItemSize.Small ? R.dimen.fixed_medium_font_size : R.dimen.fixed_medium_font_size_2;
            holder.mImageOverlayText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(overlayFontSize));
            holder.mImageOverlayText.setText(item.name);
        }

        holder.mSaleLabelTextView.setVisibility(item.isActiveSale() ? View.VISIBLE : View.GONE);
        holder.mTitleTextView.setVisibility(mShowImages ? View.VISIBLE : View.GONE);

        if (holder.mDescriptionTextView != null) {
            holder.mDescriptionTextView.setText(item.getDetailedDescription());
        }

        if (holder.mPriceTextView != null) {
            holder.mPriceTextView.setText(Money.formatCurrency(item.getPrice().doubleValue()));
        }

        // A shown product image gets no colour; otherwise the product's own button colour is used
        // unless null or -1, then the category colour if the column is not null.
        Integer rgbColor = null;
        if (mShowImages && item.imageUrl != null) {
            rgbColor = null;
        } else if (item.buttonColor != null && item.buttonColor != -1) {
            rgbColor = item.buttonColor;
        } else if (!cursor.isNull(colorColumnIndex)) {
            rgbColor = cursor.getInt(colorColumnIndex);
        }

        // -1 is treated as no colour. The value is masked to 24 bits and given alpha B3, 179 of
        // 255, about 70 percent opacity. Example: 0x00FF8800 becomes #FF8800, then #B3FF8800.
        if (rgbColor != null && rgbColor != -1) {
            String colorHexString = String.format("#%06X", (0xFFFFFF & rgbColor));
            // add some transparency
            colorHexString = colorHexString.replace("#", "#B3");
            holder.mCategoryColorView.setBackgroundColor(Color.parseColor(colorHexString));
        }
        else {
            holder.mCategoryColorView.setBackground(null);
        }
    }

    @Override
    public TextView getSearchTextView() {
        return mScannerSearchBar.getSearchTextView();
    }

    @Override
    protected String searchSelectionFromSearchString(String searchText) {
        // An empty search gives a null selection, so getDataCursor takes the browse branch.
        if (TextUtils.isEmpty(searchText)) {
            return null;
        }

        // escape single quotes for the SQL literals
        String escapedText = searchText.replace("'", "''");

        String searchLongWordString      = escapedText;
        // Each run of non-word characters becomes %, so the words match in order with anything
        // between; doubled quotes also become %. Example: "red  shirt" gives '%red%shirt%'.
        String searchWordContainsString  = escapedText.replaceAll("[\\W]+", "%");
        String searchFirstWordString     = escapedText;

        searchLongWordString      = "'%"  + searchLongWordString + "%'";
        searchWordContainsString  = "'%"  + searchWordContainsString + "%'";
        // This pattern matches values that begin with the text.
        searchFirstWordString     =  "'"  + searchFirstWordString + "%'";

        String whereText =  "(name LIKE %s " +
                "OR keywords LIKE %s " +
                "OR tags LIKE %s " +
                "OR sku LIKE %s " +
                "OR productCode LIKE %s)";

        // name uses the word-by-word pattern, keywords and tags the whole-text contains pattern,
        // and sku and productCode the prefix pattern.
        return String.format(whereText,
                searchWordContainsString,
                searchLongWordString,
                searchLongWordString,
                searchFirstWordString,
                searchFirstWordString);
    }

    @Override
    public void onFormItemStartEditing(FormItem item) {

    }

    @Override
    public void onFormItemEndEditing(FormItem item) {

    }

    @Override
    public void onFormItemValueChanged(FormItem item, Object newValue) {
        // Only the sort selector is handled; saving the option before the reload makes the new
        // query use its ORDER BY.
        if (item == mSortOptionsItem) {
            SmartShelves.setSortOption((SortOption)newValue);
            reloadData();
        }
    }

    @Override
    public void onFormItemVisibilityChanged(FormItem item, boolean isHidden) {
        // Search focus returns when any form item handled here becomes visible.
        if (!isHidden) {
            focusOnSearch(true);
        }
    }

    private final BroadcastReceiver mScannerDeviceRegistered = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A scanner device change re-creates the search bar's key-event scanner once the view
            // exists.
            if (mScannerSearchBar != null) {
                mScannerSearchBar.initializeKeyEventScanner();
            }
        }
    };

    public void resetToInitialState() {
        // Does nothing before onCreateView; otherwise it clears the search text and reloads.
        if (mScannerSearchBar != null) {
            mScannerSearchBar.setText("");
            reloadData();
        }
    }

    public void setShowSearch(boolean value) {
        // Stored first so that invalidateView, called now or later from onViewCreated, shows or
        // hides the search container.
        mShowSearch = value;
        invalidateView();
    }

    public void setMarkedCardSearchTextEnteredEventListener(MarkedCardSearchTextEnteredEventListener listener) {
        this.mMarkedCardSearchTextEnteredEventListener = listener;
    }
}
