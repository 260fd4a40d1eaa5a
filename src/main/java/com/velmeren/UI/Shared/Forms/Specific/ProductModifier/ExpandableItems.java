/*
 * A form item shows sections of selectable items as a grid with collapsible sections, and its
 * value is a map from section to the items selected in it. Subclasses supply the sections, the
 * flat item list, both adapters and which sections start expanded. reloadGrid rebuilds all of
 * these each time the view is invalidated. getValue and setValue convert between the sections
 * adapter's index paths and positions in mSections and mItems, so those lists must line up with
 * what the adapters hold. The grid height is worked out from fixed dp sizes rather than measured,
 * and it is worked out again whenever a section is shown or hidden.
 */
package com.velmeren.UI.Shared.Forms.Specific.ProductModifier;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.R;
import com.velmeren.UI.Shared.Components.Adapters.SectionedGridRecyclerViewAdapter;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.AnimationlessAnimator;
import com.velmeren.UI.Shared.Forms.Specific.ProductModifier.Helpers.NpaGridLayoutManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ExpandableItems<SectionType, ItemType> extends FormItem<Map<SectionType, List<ItemType>>>
        implements SectionedGridRecyclerViewAdapter.EventListener {

    /**
     * Fixed layout numbers in dp used by calculateHeight: 7 items per row, 50 per section header
     * and 140 per row of items.
     */
    protected static int ITEMS_PER_ROW = 7;
    protected static int SECTION_HEADER_HEIGHT = 50;
    protected static int ITEM_HEIGHT = 140;

    protected RecyclerView mGrid;
    protected List<SectionType> mSections = new ArrayList<>();
    protected List<ItemType> mItems = new ArrayList<>();
    protected ItemsAdapter mItemsAdapter;
    protected NpaGridLayoutManager mLayoutManager;

    /**
     * Only read through the getters below; nothing in this class assigns them.
     */
    protected SectionType mFirstInvalidItem;
    protected Integer mFirstInvalidItemPositionOffset;

    public ExpandableItems(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Selection callbacks do nothing here; selected items are read from the adapter only when
     * getValue runs.
     */
    @Override
    public void didSelectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
    }

    @Override
    public void showFailedValidationState() {
    }

    /**
     * The cast assumes getSectionsAdapter returns an ExpandableSectionAdapter. The call also needs
     * mGrid, which instanceInitialize sets.
     */
    protected ExpandableSectionAdapter getAdapter() {
        return (ExpandableSectionAdapter)mGrid.getAdapter();
    }

    /**
     * Returning true lets the user deselect every selected item.
     */
    @Override
    public boolean shouldDeselectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
        return true;
    }

    @Override
    public void didDeselectItemAtIndexPath(SectionedGridRecyclerViewAdapter.IndexPath indexPath) {
    }

    /**
     * Each selected index path gives a section through indexPath.section into mSections and an
     * item through itemIndexInItemList into mItems. Items are grouped by section in the order the
     * adapter lists them. For example, selections (0, item 2), (0, item 5) and (1, item 7) give
     * {s0: [i2, i5], s1: [i7]}. With no adapter yet, the map is empty.
     */
    @Override
    public Map<SectionType, List<ItemType>> getValue() {
        Map<SectionType, List<ItemType>> result = new LinkedHashMap<>();

        if (getAdapter() == null) {
            return result;
        }

        for (SectionedGridRecyclerViewAdapter.IndexPath indexPath : getAdapter().indexPathsForSelectedItems()) {
            SectionType section = mSections.get(indexPath.section);
            ItemType item = mItems.get(indexPath.itemIndexInItemList);

            // An existing list is reused, and putting it back under the same key leaves the map
            // unchanged in order.
            List<ItemType> itemList = result.get(section);
            if (itemList == null) {
                itemList = new ArrayList<>();
            }

            itemList.add(item);
            result.put(section, itemList);
        }

        return result;
    }

    @Override
    public void setValue(Map<SectionType, List<ItemType>> value) {
        // A section key that is not in mSections is skipped. For a known section, the index path
        // comes only from the item's flat position in mItems, read through the adapter, which must
        // already be loaded.
        for (Map.Entry<SectionType, List<ItemType>> entry : value.entrySet()) {
            List<ItemType> items = entry.getValue();

            int sectionIndex = mSections.indexOf(entry.getKey());
            if (sectionIndex == -1) {
                continue;
            }

            for (ItemType item : items) {
                int itemIndex = mItems.indexOf(item);
                // Items that are not in mItems are skipped, so unknown entries in the value are
                // ignored.
                if (itemIndex == -1) {
                    continue;
                }

                SectionedGridRecyclerViewAdapter.IndexPath indexPath = getAdapter().indexPathFromPosition(itemIndex);
                getAdapter().selectItemAtIndexPath(indexPath);
            }
        }
    }

    @Override
    protected void instanceInitialize(AttributeSet attrs) {
        // Inflates the grid layout into this view and turns off item animations; the grid then
        // builds its content at once through invalidateView.
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.form_item_product_modifiers, this, true);
        mGrid = findViewById(R.id.attributes_grid);
        mGrid.setItemAnimator(new AnimationlessAnimator());
        mGrid.setHasFixedSize(true);

        invalidateView();
    }

    @Override
    protected void invalidateView() {
        // Calls made before instanceInitialize sets mGrid are ignored. After each reload, the
        // items adapter's enabled flag follows the editable state.
        if (mGrid != null) {
            reloadGrid();

            if (mItemsAdapter != null) {
                mItemsAdapter.setEnabled(isInEditableState());
            }
        }
    }

    protected void reloadGrid() {
        // The data lists are reloaded first so that the index mapping in getValue and setValue
        // matches the adapters built next.
        mSections = loadSections();
        mItems = loadItems();

        List<SectionedGridRecyclerViewAdapter.Section> sections = sectionsFromSectionsData(mSections);
        mItemsAdapter = getItemsAdapter();
        float density = getContext().getResources().getDisplayMetrics().density;
        // The second argument is 86 dp in pixels; at density 2.0 it is 172.
        mLayoutManager = new NpaGridLayoutManager(getContext(), (int)(density * 86));

        mGrid.setLayoutManager(mLayoutManager);
        // The array passed to toArray is sized to fit, so toArray fills that array instead of
        // allocating another.
        SectionedGridRecyclerViewAdapter.Section[] dummy = new SectionedGridRecyclerViewAdapter.Section[sections.size()];
        SectionedGridRecyclerViewAdapter sectionsAdapter = getSectionsAdapter();
        sectionsAdapter.setSections(sections.toArray(dummy));
        // With this class as the listener, showing or hiding a section calls
        // onSectionVisibilityChanged, which resizes the grid.
        sectionsAdapter.setListener(this);
        mGrid.setAdapter(sectionsAdapter);

        // Required sections are expanded after the adapter is attached, because
        // showSectionAtPosition goes through getAdapter.
        for (int i = 0; i < mSections.size(); i++) {
            SectionType section = mSections.get(i);

            if (isSectionRequired(section)) {
                getAdapter().showSectionAtPosition(i);
            }
        }

        updateGridHeight();

        // With no sections, the whole form item is removed from the layout.
        setVisibility(mSections.size() == 0 ? View.GONE : View.VISIBLE);
    }

    protected abstract List<SectionType> loadSections();
    protected abstract List<ItemType> loadItems();
    protected abstract ItemsAdapter getItemsAdapter();
    protected abstract SectionedGridRecyclerViewAdapter getSectionsAdapter();
    protected abstract List<SectionedGridRecyclerViewAdapter.Section> sectionsFromSectionsData(List<SectionType> sections);
    protected abstract boolean isSectionRequired(SectionType sectionData);

    /**
     * Returns the first selected path in the given section, in the adapter's order, or null when
     * that section has no selection.
     */
    protected SectionedGridRecyclerViewAdapter.IndexPath indexPathForFirstSelectedItemInSection(int section) {
        for (SectionedGridRecyclerViewAdapter.IndexPath indexPath : getAdapter().indexPathsForSelectedItems()) {
            if (indexPath.section == section) {
                return indexPath;
            }
        }

        return null;
    }

    @Override
    public void onSectionVisibilityChanged(boolean isSectionVisible) {
        updateGridHeight();
    }

    /**
     * calculateHeight works in dp, so the result is scaled by density. For example, two sections,
     * one expanded with 9 items, give 50 + 50 + 2 × 140 = 380 dp, which is 760 px at density 2.0.
     */
    protected void updateGridHeight() {
        float rate = this.getResources().getDisplayMetrics().density;
        int height = getAdapter().calculateHeight();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * rate));
        mGrid.setLayoutParams(params);
    }

    public static class ExpandableSectionAdapter extends SectionedGridRecyclerViewAdapter {

        /**
         * getItemViewType stores each position in mLastPosition, and onCreateViewHolder copies it
         * when it builds a header. This relies on getItemViewType being called for the same
         * position just before. Neither field is read elsewhere in this class.
         */
        protected int mLastSectionPosition;
        protected int mLastPosition;

        public ExpandableSectionAdapter(Context context, int sectionResourceId,
                                        int textResourceId, RecyclerView recyclerView,
                                        RecyclerView.Adapter baseAdapter) {
            super(context, sectionResourceId, textResourceId, recyclerView, baseAdapter);
            this.allowSectionCollapse(true);
        }

        public void showSectionAtPosition(int position) {
            // The position is the section's ordinal in mSections, taken with valueAt, not its
            // adapter position.
            Section section = mSections.valueAt(position);
            section.show();
        }

        public void hideSectionAtPosition(int position) {
            Section section = mSections.valueAt(position);
            section.hide();
        }

        @Override
        public void onItemVisibilityChanged(int position, boolean visible, RecyclerView.ViewHolder viewHolder) {
            // A hidden item is shrunk to 0×0 rather than removed, so every child keeps its index.
            // Visible items are 110×140 dp, scaled by the system display density.
            ViewGroup.LayoutParams params = viewHolder.itemView.getLayoutParams();
            Resources r = Resources.getSystem();
            float rate = r.getDisplayMetrics().density;

            if (visible) {
                params.height = (int)(140f * rate);
                params.width  = (int)(110f * rate);
            } else {
                params.height = 0;
                params.width  = 0;
            }

            viewHolder.itemView.setLayoutParams(params);
        }

        @Override
        public int calculateHeight() {
            int height = 0;

            for (int i = 0; i < mSections.size(); i++) {
                Section section = mSections.valueAt(i);
                height += SECTION_HEADER_HEIGHT;

                if (section.isVisible()) {
                    int rows = (int)Math.ceil((double)section.getItemsCount() / ITEMS_PER_ROW);
                    height += rows * ITEM_HEIGHT;
                }
            }

            return height;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                           int viewType) {

            // View type 0 is a header. Item types are shifted up by one here, so base adapter type
            // n arrives as n + 1 and is passed back as viewType - 1.
            if (viewType == 0) {
                this.mLastSectionPosition = mLastPosition;

                View view = LayoutInflater.from(mContext).inflate(mSectionResourceId, parent, false);

                SectionedGridRecyclerViewAdapter.SectionViewHolder sectionViewHolder = new SectionedGridRecyclerViewAdapter.SectionViewHolder(view, mTextResourceId);
                // Headers and items are both created non-recyclable, so the RecyclerView keeps
                // each holder for its own row instead of reusing it.
                sectionViewHolder.setIsRecyclable(false);

                return sectionViewHolder;
            }

            RecyclerView.ViewHolder viewHolder = mBaseAdapter.onCreateViewHolder(parent, viewType - 1);
            viewHolder.setIsRecyclable(false);
            // A tap on an item goes to onItemSelected with this holder.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemSelected(viewHolder);
                }
            });

            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            this.mLastPosition = position;
            return super.getItemViewType(position);
        }

        @Override
        public View getSectionViewForSection(int section) {
            // Child index of a header: one header per earlier section plus the items of earlier
            // sections, hidden ones included, since hidden items stay as zero-size children.
            // Sections of 3 visible and 2 hidden: section 2 is at 2 + 3 + 2 = 7.
            int rowNumber = section;

            for (int i = 0; i < section; i++) {
                Section section1 = mSections.valueAt(i);

                rowNumber += section1.getItemsCount();
            }

            // getChildAt counts attached children only. When no child exists at that index, a
            // warning is logged and null is returned.
            View sectionView = mRecyclerView.getChildAt(rowNumber);
            if (sectionView == null) {
                Log.w("W", "S");
            }
            return sectionView;
        }
    }


    /**
     * The base for item adapters: it holds the flat item list that the sections adapter wraps,
     * plus an enabled flag that subclasses can read when binding.
     */
    abstract public static class ItemsAdapter <ItemType, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
        protected final Context mContext;
        protected final List<ItemType> mItems;
        protected boolean mIsEnabled = true;

        public ItemsAdapter(Context context, List<ItemType> items) {
            mContext = context;
            mItems = items;
        }

        public void setEnabled(boolean enabled) {
            // Rows are rebound only when the flag actually changes, so invalidateView setting the
            // same state again costs nothing.
            boolean updateNeeded = mIsEnabled != enabled;
            mIsEnabled = enabled;

            if (updateNeeded) {
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    public SectionType getFirstInvalidItem() {
        return mFirstInvalidItem;
    }

    public Integer getFirstInvalidItemPositionOffset() {
        return mFirstInvalidItemPositionOffset;
    }
}
