/*
 * Hosts the inventory screen: a categories list on one side and an items list on the other, each
 * in its own child fragment, with the categories side shown or hidden as requested. The two child
 * fragments are built together with this one and kept across view rebuilds. Filters, category
 * visibility and marked-card search are stored here and sent to the items fragment at once.
 * onCreateView sends them again once the new views exist. Selecting a category narrows the items
 * list. Selecting an item, or entering marked-card search text, is passed up to this fragment's
 * own listeners. A company data-change broadcast and onResume both recompute the category
 * visibility.
 */
package com.velmeren.UI.Modules.Register.Subpages.Inventory;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.velmeren.DB.Models.DBCategory;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Categories.InventoryCategoriesFragment;
import com.velmeren.UI.Modules.Register.Subpages.Inventory.Items.InventoryItemsFragment;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class InventoryFragment extends RegisterSubPageFragment implements InventoryCategoriesFragment.EventListener, InventoryItemsFragment.EventListener, InventoryItemsFragment.MarkedCardSearchTextEnteredEventListener {

    /**
     * Created once with this fragment, not in onCreateView, so these instances and whatever state
     * they hold survive view recreation and can be configured before any view exists.
     */
    private final InventoryCategoriesFragment mCategoriesFragment = new InventoryCategoriesFragment();
    private final InventoryItemsFragment mItemsFragment = new InventoryItemsFragment();

    /**
     * Null until onCreateView runs, so the visibility setters below must tolerate being called
     * earlier.
     */
    private FrameLayout mCategoriesPlaceholder;
    private View mSeparator;
    /**
     * Requested visibility, kept even while there is no view so it can be applied when the view is
     * created.
     */
    private boolean mIsCategoriesVisible = true;
    private boolean mMarkedCardSearchingEnabled = false;
    private String mMarkedCardPrefixes;

    public InventoryFragment() {
        setTitleResId(R.string.ic_collections);
    }

    public InventoryItemsFragment getItemsFragment() {
        return mItemsFragment;
    }

    public InventoryCategoriesFragment getCategoriesFragment() {
        return mCategoriesFragment;
    }

    /**
     * Registers mCompanyDataDidChangeReceiver for the DBCompany data-change event;
     * isFirstTimeRegistering is passed straight through to BroadcastManager, as the superclass
     * call also receives it.
     */
    @Override
    protected void observeBroadcasts(boolean isFirstTimeRegistering) {
        super.observeBroadcasts(isFirstTimeRegistering);

        BroadcastManager.observeBroadcast(
                isFirstTimeRegistering,
                SyncableEntity.getDataDidChangeEventName(DBCompany.class),
                mCompanyDataDidChangeReceiver);
    }

    /**
     * Forwards to the items fragment right away and also stores both values so onCreateView can
     * apply them again after a rebuild.
     */
    public void enabledMarkedCardSearching(boolean enabled, String markedCardPrefixes){
        mItemsFragment.enabledMarkedCardSearching(enabled, markedCardPrefixes);
        mMarkedCardSearchingEnabled = enabled;
        mMarkedCardPrefixes = markedCardPrefixes;
    }

    private String mAdditionalScanFilter;
    /**
     * The three filter setters below follow one pattern: store the value here, then forward it to
     * the items fragment, so the stored copy can be applied again from onCreateView.
     */
    public void setAdditionalScanFilter(String additionalFilter){
        mAdditionalScanFilter = additionalFilter;
        mItemsFragment.setAdditionalScanFilter(additionalFilter);
    }

    private String mAdditionalDisplayFilter;
    public void setAdditionalDisplayFilter(String additionalFilter){
        mAdditionalDisplayFilter = additionalFilter;
        mItemsFragment.setAdditionalDisplayFilter(additionalFilter);
    }

    private String mAdditionalSearchFilter;
    public void setAdditionalSearchFilter( String additionalFilter){
        mAdditionalSearchFilter = additionalFilter;
        mItemsFragment.setAdditionalSearchFilter(additionalFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inventory, container, false);

        mCategoriesPlaceholder = (FrameLayout) view.findViewById(R.id.categoriesPlaceholder);
        mSeparator = view.findViewById(R.id.separator);

        // The categories list is not placed directly; it is pushed as the root of a
        // NavigationFragment whose bar is hidden, with both steps unanimated.
        NavigationFragment navigationFragment = new NavigationFragment();

        mCategoriesFragment.setListener(this);
        mItemsFragment.setListener(this);
        mItemsFragment.setMarkedCardSearchTextEnteredEventListener(this);

        navigationFragment.setNavigationBarHiddenAnimated(true, false);
        navigationFragment.pushFragmentAnimated(mCategoriesFragment, false);

        // commitAllowingStateLoss lets these transactions run even after the host state has been
        // saved, at the cost of their being lost if that state is later restored.
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.categoriesPlaceholder, navigationFragment)
                .commitAllowingStateLoss();

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.inventoryItemsFragmentPlaceholder, mItemsFragment)
                .commitAllowingStateLoss();

        // Applies the stored settings again now that the child fragments are attached and
        // mCategoriesPlaceholder exists; showCategories in particular could not change any view
        // before this point.
        setAdditionalScanFilter(mAdditionalScanFilter);
        setAdditionalDisplayFilter(mAdditionalDisplayFilter);
        setAdditionalSearchFilter(mAdditionalSearchFilter);
        showCategories(mIsCategoriesVisible);
        enabledMarkedCardSearching(mMarkedCardSearchingEnabled, mMarkedCardPrefixes);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputes visibility each time the fragment resumes, since the SmartShelves setting may
        // have changed while it was paused.
        invalidateView();
    }

    /**
     * On resume and on company data changes, the placeholder and separator are shown only when
     * SmartShelves.isEnabled() and showCategories last requested them visible.
     */
    private void invalidateView() {
        if (mCategoriesPlaceholder != null) {
            int visibility = (mIsCategoriesVisible && SmartShelves.isEnabled()) ? View.VISIBLE : View.GONE;
            mCategoriesPlaceholder.setVisibility(visibility);
            mSeparator.setVisibility(visibility);
        }
        mItemsFragment.invalidateView();
    }

    /**
     * inputToggle is passed through unchanged to the items fragment, which owns the search field.
     */
    public void focusOnSearch(boolean inputToggle) {
        mItemsFragment.focusOnSearch(inputToggle);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Only the change to visible moves focus to search; becoming hidden leaves focus alone.
        if (isVisibleToUser) focusOnSearch(true);
    }

    @Override
    public void resetToInitialState() {
        mItemsFragment.resetToInitialState();
        mCategoriesFragment.resetToInitialState();
    }

    //region InventoryCategoriesFragment.EventListener

    @Override
    public void onCategorySelected(final DBCategory selectedCategory) {
        // A null category clears the items filter by passing a null id; otherwise the category's
        // id is used.
        mItemsFragment.setCategoryId((selectedCategory == null) ? null : selectedCategory.id);
    }

    //endregion

    //region InventoryItemsFragment.EventListener

    @Override
    public void onProductServiceSelected(final InventoryItemsFragment fragment, final DBProductService productOrService, boolean hasProductMatrix) {
        // The items fragment argument is dropped; only the product or service and its matrix flag
        // reach this fragment's listener.
        if (getListener() != null) {
            getListener().onProductServiceSelected(productOrService, hasProductMatrix);
        }
    }

    //endregion

    @Override
    public void didAppear() {
        super.didAppear();
        // didAppear can be called without a view; reloading then is skipped, and the next
        // appearance with a view does it.
        if (getView() != null) {
            mItemsFragment.reloadData();
            mItemsFragment.focusOnSearch(true);
            mCategoriesFragment.reloadData();
        }
    }

    @Override
    public EventListener getListener() {
        // Whoever sets this fragment's listener must supply an InventoryFragment.EventListener, or
        // this cast throws ClassCastException.
        return (EventListener) super.getListener();
    }

    /**
     * Unlike invalidateView, this sets visibility from isVisible alone, with no SmartShelves
     * check, until the next resume or company data change recomputes it.
     */
    public void showCategories(boolean isVisible){
        mIsCategoriesVisible = isVisible;
        if (mCategoriesPlaceholder != null){
            int visibility = isVisible ? View.VISIBLE : View.GONE;
            mCategoriesPlaceholder.setVisibility(visibility);
            mSeparator.setVisibility(visibility);
        }
    }

    public interface EventListener extends RegisterSubPageFragment.EventListener {
        void onProductServiceSelected(final DBProductService productOrService, boolean hasProductMatrix);
    }

    /**
     * Set by the host; when it is null, marked-card search text from the items fragment is
     * dropped.
     */
    private MarkedCardSearchTextEnteredEventListener mMarkedCardSearchTextEnteredEventListener;
    public interface MarkedCardSearchTextEnteredEventListener {
        void onMarkedCardSearchTextEntered(String text);
    }

    @Override
    public void onMarkedCardSearchTextEntered(String text) {
        if (mMarkedCardSearchTextEnteredEventListener != null){
            mMarkedCardSearchTextEnteredEventListener.onMarkedCardSearchTextEntered(text);
        }
    }

    public void setMarkedCardSearchTextEnteredEventListener(MarkedCardSearchTextEnteredEventListener markedCardSearchTextEnteredEventListener) {
        mMarkedCardSearchTextEnteredEventListener = markedCardSearchTextEnteredEventListener;
    }

    /**
     * Public and kept as a field so the same instance is passed to BroadcastManager each time
     * observeBroadcasts runs.
     */
    public BroadcastReceiver mCompanyDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            invalidateView();
        }
    };
}
