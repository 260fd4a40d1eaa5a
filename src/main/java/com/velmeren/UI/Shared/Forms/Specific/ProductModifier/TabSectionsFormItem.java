package com.velmeren.UI.Shared.Forms.Specific.ProductModifier;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.velmeren.R;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.NpaGridLayoutManager;
import com.velmeren.isskit.Helpers.LocalizationManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates a composite control for a viewing and selecting content composed from sections and items
 *
 * Let's take a sandwiches as example. Sandwiches have a sections (bread, vegetables, meat, souce)
 * In some cases certain section should always be selected(bread), in some cases some number of items in section should be selected (vegetables)
 *
 * This control display tabs for sections, grid with items for selected section.
 * Tabs of required sections are highlighted with the warning color.
 *
 * This control has an adapter, which controls how the items will be displayed in grid
 * @param <SectionType> Type of entities used as data sources for sections
 * @param <ItemType>    Type of entities used as data sources for items
 */
public abstract class TabSectionsFormItem<SectionType,ItemType> extends FormItem<Map<SectionType, List<ItemType>> > implements TabLayout.OnTabSelectedListener {

    /**
     * Presents the section, which may be displayed and selected independently of the {@link SectionType}
     * @param <SectionType> Type of entities used as data sources for sections
     */
    public static class Section<SectionType> {
        /**
         * Should this section be treaded as required
         */
        private final boolean isRequired;
        /**
         * Should multiple selection be allowed to this section
         */
        private final boolean allowMultySelect;
        /**
         * Title of this section
         */
        private final String title;
        private final SectionType mSectionData;

        /**
         * A unique number, which allows to distinguish sections. Even if they are represented by several objects of the same type
         */
        private final int id;

        public Section(int id, boolean isRequired, boolean allowMultySelect, String title, SectionType sectionData) {
            this.id = id;
            this.isRequired = isRequired;
            this.allowMultySelect = allowMultySelect;
            this.title = title;
            mSectionData = sectionData;
        }

        public int getId() {
            return id;
        }

        public boolean isRequired() {
            return isRequired;
        }

        public String getTitle() {
            return title;
        }

        public SectionType getSectionData() {
            return mSectionData;
        }

        @Override
        public boolean equals(Object o){
            if(o == null){
                // For null or a non-Section this falls back to identity comparison, which is false
                // for any Section instance.
                return super.equals(o);
            }
            if(!(o instanceof Section<?>)){
                return super.equals(o);
            }
            final Section<?> otherSection = (Section<?>) o;
            // Equality and hashCode rest only on id, so two sections with the same id are one map
            // key even if their titles or section data differ. That is what lets setValue build
            // fresh Section objects and still hit the entries the adapter keeps.
            return getId() == otherSection.getId();
        }
        @Override
        public int hashCode(){
            // Must stay consistent with equals: equal ids give equal hashes, and the id doubles as
            // the hash value.
            return id;
        }
    }

    /**
     * Adapter for the grid for display and selection of items. 
     *
     * The idea of this entity is similar to the one of {@link RecyclerView.Adapter}.
     * @param <SectionType> Type of entities used as data sources for sections
     * @param <ItemType> Type of entities used as data sources for items
     * @param <VH>          Type of View Holder for the items in the grid of this adapter
     */
    public static abstract class ItemsAdapter<SectionType,ItemType,VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
        /**
         * Listener interface implemented by the owner of control
         */
        public interface ItemSelectionChangeListener{
            /**
             * Triggered when something was selected or unselected
             */
            void onItemSelectionChange();
        }

        /**
         * Reference to {@link ItemSelectionChangeListener} - owner of this control
         */
        private ItemSelectionChangeListener mItemSelectionChangeListener;
        /**
         * Current context, available to derived classes
         */
        protected final Context mContext;
        /**
         * Data source for the items availabe for this adapter.
         */
        protected final List<ItemType> mItems;

        /**
         * List of items, belonging to the current section. This list is the data source for the items in grid
         */
        protected final List<ItemType> mSectionItems = new ArrayList<>();

        /**
         * Map, used to save selected items for each section. This map is used to restore selection
         */
        protected final Map<Section<SectionType>,Set<ItemType> > mSelectedItemsMap = new LinkedHashMap<>();

        /**
         * Current section, for which this adapter serves
         */
        protected Section<SectionType> mSelectedSection;

        /**
         * Current enabled state
         */
        protected boolean mIsEnabled = true;

        public ItemsAdapter(Context context, List<ItemType> items){
            mContext = context;
            mItems = items;
        }

        /**
         * Assigns event listener for selection - unselection and restore of grid
         * The owner listens to this events to update state of whole control
         * @param itemSelectionChangeListener
         */
        public void setEventListener(ItemSelectionChangeListener itemSelectionChangeListener) {
            this.mItemSelectionChangeListener = itemSelectionChangeListener;
        }


        /**
         * Updates the states of grid to disable or enable user interaction
         * @param value
         */
        public void setEnabled(boolean value){
            // The grid is only rebound when the state really flips, which avoids a full redraw on
            // every invalidateView call.
            final boolean isEnabledChanged = mIsEnabled != value;
            mIsEnabled = value;
            if(isEnabledChanged){
                notifyDataSetChanged();// To update the grid
            }
        }

        @Override
        public int getItemCount() {
            return mSectionItems.size();
        }


        /**
         * Update data of grid to match the selected section
         * @param section
         */
        public void setSection(Section<SectionType> section) {
            // The visible list is replaced in place; mSectionItems is final and is the only source
            // for getItemCount.
            mSelectedSection = section;
            mSectionItems.clear();
            mSectionItems.addAll(getSectionItems(section));
            notifyDataSetChanged();
        }

        /**
         * Returns current selected section
         * @return
         */
        public Section<SectionType> getSelectedSection() {
            return mSelectedSection;
        }



        /**
         * Returns a element items from {@link #mItems}
         * corresponding to the given section.
         *
         * The concrete implementation depends on the requirements
         * as the same {@link #mItems} can be filtered in different ways for different sections
         * @param section
         * @return
         */
        protected abstract List<ItemType> getSectionItems(Section<SectionType> section);


        /**
         * Check if given item is selected in the current section
         * @param item
         * @return
         */
        protected boolean isItemSelected(ItemType item) {
            // Selection is looked up by the current section, so the same item can be selected in
            // one section and not in another.
            Set<ItemType> items = mSelectedItemsMap.get(mSelectedSection);
            return items != null && items.contains(item);
        }

        /**
         * Remove item from list of selected ones in current section.
         * This item should be removed from the grid too. This operation is the responsibility of the caller
         * As it may depend on concrete vie holder implementation
         * @param item
         */
        protected void unselectItem(ItemType item) {
            Set<ItemType> sectionItems = mSelectedItemsMap.get(mSelectedSection);
            // Nothing was ever selected in this section, so there is nothing to remove and no
            // listener call is made.
            if (sectionItems == null) {
                return;
            }
            sectionItems.remove(item);
            notifyItemSelectionChange();
        }


        /**
         * Add an element to the list of selected ones in the current section
         * @param item
         */
        protected void selectItem(ItemType item) {
            Set<ItemType> items = mSelectedItemsMap.get(mSelectedSection);
            // The first selection in a section creates its set lazily. Until then isItemSelected
            // and unselectItem see null and treat the section as empty.
            if (items == null) {
                items = new HashSet<>();
                mSelectedItemsMap.put(mSelectedSection, items);
            } else {
                // In a single-select section the previous choice is dropped before the new item is
                // added, so the set never holds more than one item. Each dropped item still in the
                // current grid is redrawn so its selected look goes away.
                if (!mSelectedSection.allowMultySelect) {
                    // The old items are copied first because items is cleared next and the copy is
                    // still needed to find which grid rows to refresh.
                    List<ItemType> selectedItems = new ArrayList<>(items);
                    items.clear();
                    for (int i = 0; i < selectedItems.size(); i++) {
                        int idx = mSectionItems.indexOf(selectedItems.get(i));
                        if (idx != -1) {
                            notifyItemChanged(idx);
                        }
                    }
                }
            }
            items.add(item);
            notifyItemSelectionChange();
        }

        public Map<Section<SectionType>,Set<ItemType> > getSelectedItems(){
            // This returns the adapter's own map, not a copy, so changes made by callers affect
            // the selection directly.
            return mSelectedItemsMap;
        }


        /**
         * Restores selection
         * @param selectedItems
         */
        public void setSelectedItems(Map<Section<SectionType>,Set<ItemType> > selectedItems){
            // The map is cleared and refilled rather than replaced, so getSelectedItems keeps
            // returning the same live map. A null argument just leaves the selection empty.
            mSelectedItemsMap.clear();
            if (selectedItems != null) {
                mSelectedItemsMap.putAll(selectedItems);
            }
            // Rows are rebound first so they show the restored state, then the owner is told so
            // the count text is updated.
            notifyDataSetChanged();
            notifyItemSelectionChange();
        }

        /**
         * Used by inheritors to notify the owner of event about changed selection
         */
        protected void notifyItemSelectionChange() {
            if (mItemSelectionChangeListener != null) {
                mItemSelectionChangeListener.onItemSelectionChange();
            }
        }

    }

    private ItemsAdapter.ItemSelectionChangeListener mItemSelectionChangeListener;

    public void setItemSelectionChangeListener(ItemsAdapter.ItemSelectionChangeListener itemSelectionChangeListener) {
        this.mItemSelectionChangeListener = itemSelectionChangeListener;
    }

    public ItemsAdapter.ItemSelectionChangeListener getItemSelectionChangeListener(){
        return mItemSelectionChangeListener;
    }


    /**
     * Data sources for the sections of the control
     */
    protected List<SectionType> mSectionsData = new ArrayList<>();
    /**
     * Tab Layout widget representing the sections
     */
    protected TabLayout mSectionsTabLayout;
    /**
     * TextView for error message of validation
     */
    protected TextView mErrorTextView;
    /**
     * TextView for information about current selection state of section
     */
    protected TextView mSelectionTextView;
    /**
     * List of items available for this control
     */
    protected List<ItemType> mItems = new ArrayList<>();
    /**
     * Grid for the items
     */
    protected RecyclerView mGrid;

    /**
     * This control use this adapter to display the items
     */
    protected ItemsAdapter<SectionType,ItemType,RecyclerView.ViewHolder> mItemsAdapter;


    public TabSectionsFormItem(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);;
        if (inflater != null) {
            inflater.inflate(R.layout.form_item_tab_sections, this, true);
        }

        mSectionsTabLayout = (TabLayout)findViewById(R.id.sections_tab_layout);

        mErrorTextView = (TextView)findViewById(R.id.error_text_view);
        mSelectionTextView = (TextView)findViewById(R.id.selection_text_view);
        mGrid = (RecyclerView) findViewById(R.id.grid_view);
        float metric = getContext().getResources().getDisplayMetrics().density;
        // The column width is 157 dp converted to pixels with the screen density. For example, at
        // density 2.0 it is 314 px.
        mGrid.setLayoutManager(new NpaGridLayoutManager(getContext(), (int)(157 * metric)));

        // Loads sections, items and the adapter right after the views are found; reloadGrid needs
        // mGrid to be set.
        invalidateView();
    }

    @Override
    protected void invalidateView() {
        // invalidateView can run before instanceInitialize has inflated the layout; without a grid
        // there is nothing to load.
        if(mGrid != null){
            reloadGrid();

            if(mItemsAdapter != null){
                mItemsAdapter.setEnabled(isInEditableState());
            }
        }
    }

    /**
     * Loads the sections
     * @return
     */
    protected abstract List<SectionType> loadSections();

    /**
     * Loads the items
     * @return
     */
    protected abstract List<ItemType> loadItems();

    /**
     * Takes source sction data and returns section
     * with correspondingly get Id to enable unambiguous distinguish.
     * The same section data can describe different logical sections,
     * so this function allows to create section objects and assign them
     * special id field in a way, which produces unique id for logical sections.
     * @param sectionsData
     * @return
     */
    protected abstract Section<SectionType> sectionFromSectionsData(SectionType sectionsData);

    protected abstract ItemsAdapter<SectionType,ItemType,RecyclerView.ViewHolder> createItemsAdapter();

    protected void reloadGrid(){

        // Each reload builds a new adapter, so any earlier selection is lost unless setValue is
        // called again afterwards.
        mSectionsData = loadSections();
        mItems = loadItems();
        mItemsAdapter = createItemsAdapter();

        // The wrapper refreshes the count text before passing the event on to the external
        // listener.
        mItemsAdapter.setEventListener(new ItemsAdapter.ItemSelectionChangeListener() {
            @Override
            public void onItemSelectionChange() {
                updatedSelectionMessage();
                if(mItemSelectionChangeListener != null){
                    mItemSelectionChangeListener.onItemSelectionChange();
                }
            }
        });
        //Set adapter
        mGrid.setAdapter(mItemsAdapter);
        // Tabs are built after the adapter is attached because selecting the first added tab calls
        // onTabSelected, which hands that section to this adapter.
        setUpSectionsTabs();

        // The whole control is hidden when there are no sections.
        setVisibility(mSectionsData.size() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Returns the number of selected items, 0 when there is no selection
     * @param selectionCollection
     * @return
     */
    protected int getSelectionSize(Set<ItemType>selectionCollection){
        return selectionCollection == null ? 0 :  selectionCollection.size();
    }

    private void updatedSelectionMessage(){
        if(mSelectionTextView == null)
            return;

        // The count is for the current section only; with no section chosen yet, the lookup gives
        // null and the count is 0.
        String message = LocalizationManager.getString(R.string.selected_count, getSelectionSize(mItemsAdapter.getSelectedItems().get(mItemsAdapter.getSelectedSection())));
        mSelectionTextView.setText(message);
    }

    private void setUpSectionsTabs() {
        if (mSectionsTabLayout == null) {
            return;
        }
        // This registers the listener again on every reload. It is added before the tabs so the
        // first tab's automatic selection reaches onTabSelected.
        mSectionsTabLayout.addOnTabSelectedListener(this);
        mSectionsTabLayout.removeAllTabs();

        List<Section<SectionType>> sections = new LinkedList<>();

        for (SectionType sectionData : mSectionsData) {
            // Each tab gets its own Section from sectionFromSectionsData, so ids, and with them
            // selection keys, come from that mapping.
            sections.add(sectionFromSectionsData(sectionData));
        }

        for (Section section : sections) {
            TabLayout.Tab tab = mSectionsTabLayout.newTab();
            tab.setCustomView(R.layout.view_tab_section);
            tab.setText(section.getTitle());

            if (section.isRequired()) {
                View customView = tab.getCustomView();
                if (customView != null) {
                    // The warning color is applied to the custom view's text1; this assumes
                    // view_tab_section contains that id.
                    TextView titleView = customView.findViewById(android.R.id.text1);
                    titleView.setTextColor(getResources().getColor(R.color.ic_theme_default_warning_color));
                }
            }
            // The Section is kept on the tab so onTabSelected and getSections can get it back
            // without a separate index.
            tab.setTag(section);
            mSectionsTabLayout.addTab(tab);
        }
    }

    /**
     * Extracts current state of the control into a {@link Map}
     * @return
     */
    @Override
    public Map<SectionType, List<ItemType>> getValue() {
        Map<SectionType, List<ItemType>> result = new LinkedHashMap<>();
        if(mItemsAdapter == null){
            // Before the first load this returns an empty map rather than null.
            return result;
        }
        Map<Section<SectionType>, Set<ItemType>> selection = mItemsAdapter.getSelectedItems();
        for (Map.Entry<Section<SectionType>, Set<ItemType>> entry : selection.entrySet()) {
            // Sections that share the same section data collapse into one key here, and the later
            // entry wins. Item order follows the HashSet, not the order in which items were
            // selected.
            result.put(entry.getKey().getSectionData(), new ArrayList<>(entry.getValue()));
        }
        return result;
    }

    /**
     * Sets the value into the control
     * @param selection
     */
    @Override
    public void setValue(Map<SectionType, List<ItemType>> selection) {
        // A value set before the adapter exists is dropped, not stored for later.
        if(mItemsAdapter == null){
            return;
        }
        if(selection == null){
            mItemsAdapter.setSelectedItems(null);
            return;
        }
        Map<Section<SectionType>, Set<ItemType>> sections = new LinkedHashMap<>();
        for (Map.Entry<SectionType, List<ItemType>> entry : selection.entrySet()) {
            // Keys are rebuilt through sectionFromSectionsData, so they match the tab sections
            // only if that mapping gives the same ids. Duplicate items in a list collapse into
            // one.
            sections.put(sectionFromSectionsData(entry.getKey()), new HashSet<>(entry.getValue()));
        }
        mItemsAdapter.setSelectedItems(sections);
    }

    public void showSection(SectionType section) {
        if (mSectionsTabLayout == null) {
            return;
        }

        if (mSectionsData == null) {
            return;
        }

        // The tab index is assumed to equal the position in mSectionsData, which holds because
        // tabs are added in that same order.
        int index = mSectionsData.indexOf(section);

        if (index == -1) {
            return;
        }

        TabLayout.Tab tabToSelect = mSectionsTabLayout.getTabAt(index);

        if(tabToSelect != null){
            tabToSelect.select();
        }
    }

    public List<SectionType> getSections() {
        final List<SectionType> result = new ArrayList<>();

        // mSectionsTabLayout is used without a null check here, unlike in showSection.
        for (int i = 0; i < mSectionsTabLayout.getTabCount(); ++i) {
            TabLayout.Tab tab = mSectionsTabLayout.getTabAt(i);
            Section<SectionType> section = (Section<SectionType>) tab.getTag();
            if(section != null) {
                result.add(section.getSectionData());
            }
        }

        return result;
    }

    public int getSelectedSectionPosition() {
        return mSectionsTabLayout.getSelectedTabPosition();
    }


    @Override
    public void showFailedValidationState() {
        if (mErrorTextView != null) {
            Animation shakeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.default_shake);

            mErrorTextView.startAnimation(shakeAnimation);
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tag is the Section set in setUpSectionsTabs; a tab without a tag would pass null to
        // setSection.
        Section<SectionType> section = (Section<SectionType>)tab.getTag() ;
        if (mItemsAdapter != null) {
            mItemsAdapter.setSection(section);
        }

        updatedSelectionMessage();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }
}
