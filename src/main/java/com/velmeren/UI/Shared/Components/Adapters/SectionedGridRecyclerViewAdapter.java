/*
 * Wraps another RecyclerView adapter to put full-width section headers into a grid, track selected
 * items as section and item pairs, and optionally collapse sections so only one stays open.
 * Sections live in a SparseArray keyed by their sectioned position, which is the base position of
 * their first item plus the number of headers before them. positionToSectionedPosition and
 * sectionedPositionToPosition convert between the two numberings, and most other methods go
 * through them. View types are shifted by one so that type 0 means a header, while item binding,
 * ids and counts are delegated to the base adapter after conversion. setSections defines the
 * headers, and the constructor needs the recycler view to already use a GridLayoutManager.
 */
package com.velmeren.UI.Shared.Components.Adapters;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velmeren.R;
import com.velmeren.UI.Shared.Controls.MaterialGlyphView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class SectionedGridRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    protected RecyclerView mRecyclerView;
    protected final Context mContext;
    /**
     * Header view type; base adapter types are returned shifted up by one so they never collide
     * with it.
     */
    protected static final int SECTION_TYPE = 0;
    /**
     * False while the base adapter is empty, which makes getItemCount return 0 so headers never
     * show without items.
     */
    private boolean mValid = true;
    protected int mSectionResourceId;
    protected int mTextResourceId;
    protected RecyclerView.Adapter mBaseAdapter;
    /**
     * Keyed by sectioned position, in ascending order as setSections appends them.
     */
    protected SparseArray<Section> mSections = new SparseArray<>();
    /**
     * Lookups and removals go through IndexPath.equals, which compares only section and item.
     */
    protected List<IndexPath> mSelectedItems = new ArrayList<>();
    private EventListener mListener;
    private boolean mAllowSectionCollapse = false;

    /**
     * These three values are used only by calculateHeight.
     */
    private static int ITEMS_PER_ROW = 7;
    private static int SECTION_HEADER_HEIGHT = 50;
    private static int ITEM_HEIGHT = 140;

    public void allowSectionCollapse(boolean allow) {
        mAllowSectionCollapse = allow;
    }

    public List<IndexPath> indexPathsForSelectedItems() {
        return mSelectedItems;
    }

    public void setListener(EventListener listener) {
        this.mListener = listener;
    }

    public interface EventListener {
        boolean shouldSelectItemAtIndexPath(IndexPath indexPath);
        boolean shouldDeselectItemAtIndexPath(IndexPath indexPath);
        void didSelectItemAtIndexPath(IndexPath indexPath);
        void didDeselectItemAtIndexPath(IndexPath indexPath);
        void onSectionVisibilityChanged(boolean isVisible);
    }

    /**
     * One header: firstPosition is the base-adapter position of its first item, and
     * sectionedPosition is where the header itself sits once earlier headers are counted.
     */
    public static class Section {
        int firstPosition;
        CharSequence title;
        Object data;
        boolean isVisible = true;
        /**
         * Set by callers and read only by calculateHeight; nothing here derives it from the base
         * adapter.
         */
        private int itemsCount;
        private int sectionedPosition;

        public Section(int firstPosition, CharSequence title) {
            this.firstPosition = firstPosition;
            this.title = title;
        }

        public Section(int firstPosition, CharSequence title, Object data) {
            this(firstPosition, title);
            this.data = data;
        }

        public CharSequence getTitle() {
            return title;
        }

        public Object getData() {
            return data;
        }

        public boolean isVisible() {
            return this.isVisible;
        }

        public void show() {
            this.isVisible = true;
        }

        public void hide() {
            this.isVisible = false;
        }

        public int getItemsCount() {
            return itemsCount;
        }

        public void setItemsCount(int itemsCount) {
            this.itemsCount = itemsCount;
        }

        public int getSectionedPosition() {
            return sectionedPosition;
        }
    }

    /**
     * section is the section's index in sorted order, item the offset inside that section, and
     * itemIndexInItemList the base-adapter position, or -1 when the public constructor is used.
     */
    public static class IndexPath {
        public int section;
        public int item;
        public int itemIndexInItemList;

        private IndexPath(int section, int item, int itemIndexInItemList) {
            this.section = section;
            this.item = item;
            this.itemIndexInItemList = itemIndexInItemList;
        }

        public IndexPath(int section, int item) {
            this(section, item, -1);
        }

        /**
         * Ignores itemIndexInItemList, so a path built with the public constructor still matches a
         * stored selection.
         */
        @Override
        public boolean equals(Object x) {
            if (!(x instanceof IndexPath)) {
                return false;
            }

            IndexPath b = (IndexPath)x;
            return section == b.section && item == b.item;
        }
    }

    public static class SectionViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public MaterialGlyphView expandView;

        /**
         * The title view id comes from the caller; the expand glyph always uses the section_expand
         * id.
         */
        public SectionViewHolder(View view, int mTextResourceid) {
            super(view);
            title = view.findViewById(mTextResourceid);
            expandView = view.findViewById(R.id.section_expand);
        }
    }

    public SectionedGridRecyclerViewAdapter(Context context,
                                            int sectionResourceId,
                                            int textResourceId,
                                            RecyclerView recyclerView,
                                            RecyclerView.Adapter baseAdapter)
    {

        mSectionResourceId = sectionResourceId;
        mTextResourceId = textResourceId;
        mBaseAdapter = baseAdapter;
        mContext = context;
        mRecyclerView = recyclerView;

        // Inserts and removals rebuild everything because header positions may shift; a range
        // change only refreshes the mapped rows.
        mBaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                // Base-adapter positions are mapped to sectioned positions; headers inside the
                // range are refreshed too.
                int start = positionToSectionedPosition(positionStart);
                // Example: with headers at sectioned 0 and 4 (first items 0 and 3), base range 2
                // to 3 maps to 3 to 5, so three rows are refreshed, the header at 4 among them.
                int end = positionToSectionedPosition(positionStart + itemCount - 1);
                notifyItemRangeChanged(start, end - start + 1);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                mValid = mBaseAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }
        });

        // The cast needs a GridLayoutManager already set on the recycler view; headers then span
        // the whole row and items take one span each.
        final GridLayoutManager layoutManager = (GridLayoutManager) mRecyclerView.getLayoutManager();
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return (isSectionHeaderPosition(position))
                        ? layoutManager.getSpanCount()
                        : 1;
            }
        });
    }

    /**
     * Starts at 20, adds 50 per header, and adds 140 for each row of seven items in visible
     * sections. Example: one visible section of 10 items plus one hidden section gives 20 + 50 + 2
     * * 140 + 50 = 400.
     */
    public int calculateHeight() {
        int height = 20;
        for (int i = 0; i < mSections.size(); i++) {
            Section section = mSections.valueAt(i);
            height += SECTION_HEADER_HEIGHT;

            if (section.isVisible()) {
                height += (int) Math.ceil((double) section.getItemsCount() / (double) ITEMS_PER_ROW) * ITEM_HEIGHT;
            }

        }
        return height;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int typeView) {
        if (typeView == SECTION_TYPE) {
            View view = LayoutInflater.from(mContext).inflate(mSectionResourceId, parent, false);
            return new SectionViewHolder(view, mTextResourceId);
        } else {
            // Subtracts the +1 shift added in getItemViewType; the click listener is attached once
            // per created holder.
            final RecyclerView.ViewHolder holder = mBaseAdapter.onCreateViewHolder(parent, typeView - 1);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemSelected(holder);
                }
            });
            return holder;
        }
    }

    public void onItemSelected(RecyclerView.ViewHolder holder) {
        // The layout position is a sectioned position; whether its IndexPath is already selected
        // decides between deselecting and selecting.
        int sectionedPosition = holder.getLayoutPosition();
        notifyItemChanged(sectionedPosition);

        IndexPath indexPath = indexPathFromSectionedPosition(sectionedPosition);

        if (mSelectedItems.contains(indexPath)) {
            deselectItemAtIndexPath(indexPath);
            return;
        }

        selectItemAtIndexPath(indexPath);
    }

    public void deselectItemAtIndexPath(IndexPath indexPath) {
        // Maps the base position back to a sectioned position for the redraw; with no listener the
        // deselection always goes through.
        int sectionedPosition = positionToSectionedPosition(indexPath.itemIndexInItemList);

        boolean shouldDeselect = mListener == null || mListener.shouldDeselectItemAtIndexPath(indexPath);

        if (shouldDeselect) {
            mSelectedItems.remove(indexPath);
            notifyItemChanged(sectionedPosition);

            if (mListener != null) mListener.didDeselectItemAtIndexPath(indexPath);
        }
    }

    public void selectItemAtIndexPath(IndexPath indexPath) {
        int sectionedPosition = positionToSectionedPosition(indexPath.itemIndexInItemList);

        // A listener can veto the selection; with no listener every request selects.
        boolean shouldSelect = mListener == null || mListener.shouldSelectItemAtIndexPath(indexPath);

        if (shouldSelect) {
            mSelectedItems.add(indexPath);
            notifyItemChanged(sectionedPosition);

            if (mListener != null) mListener.didSelectItemAtIndexPath(indexPath);
        }
    }

    public IndexPath indexPathFromPosition(int position) {
        // Takes a base-adapter position, not a sectioned one.
        int sectionedPosition = positionToSectionedPosition(position);
        return indexPathFromSectionedPosition(sectionedPosition);
    }

    private IndexPath indexPathFromSectionedPosition(int sectionedPosition) {
        // Ends as the index of the last section whose header sits before the position, not as its
        // SparseArray key.
        int sectionedSection = 0;

        for (int i = 0; i < mSections.size(); i++) {
            int s = mSections.valueAt(i).getSectionedPosition();
            if (s < sectionedPosition) sectionedSection = i;
            else break;
        }

        // A grid without sections (a menu without submenus) has no section here: valueAt throws
        // past the end for apps that target Android 10 and later.
        Section section = mSections.size() > 0 ? mSections.valueAt(sectionedSection) : null;
        int position = sectionedPositionToPosition(sectionedPosition);
        // Example: headers at sectioned 0 and 4 with first items 0 and 3; sectioned 5 gives
        // section index 1, base position 3, and item 3 - 3 = 0.
        int item = section == null ? position : position - section.firstPosition;

        return new IndexPath(sectionedSection, item, position);
    }

    public View getSectionViewForSection(int section) {
        // section is an index into the sorted sections, not a sectioned position.
        int position = mSections.valueAt(section).getSectionedPosition();
        // The view is looked up by adapter position; it is null when the header is not laid out.
        View view = mRecyclerView.getLayoutManager().findViewByPosition(position);
        if (view == null) {
            Log.w("W", "S");
        }
        return view;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder sectionViewHolder, final int currentPosition) {

        if (isSectionHeaderPosition(currentPosition)) {
            if (mAllowSectionCollapse) {
                // The key here is the header's sectioned position, which equals currentPosition on
                // a header row.
                final Section section = mSections.get(currentPosition);
                final SparseArray<Section> sectionsToHide = mSections;
                ((SectionViewHolder) sectionViewHolder).itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Collapse every other section before toggling this one
                        for (int i = 0; i < sectionsToHide.size(); i++) {
                            // Hides every other section, so at most one section is open after the
                            // toggle below.
                            int key = sectionsToHide.keyAt(i);
                            if (currentPosition != key) {
                                Section toHide = sectionsToHide.valueAt(i);
                                if (toHide.isVisible) {
                                    toHide.isVisible = false;
                                }
                            }

                        }
                        section.isVisible = !section.isVisible;
                        // Notifies whichever adapter the recycler view currently holds, so an
                        // adapter that wraps this one also redraws.
                        mRecyclerView.getAdapter().notifyDataSetChanged();

                        if (mListener != null) {
                            mListener.onSectionVisibilityChanged(section.isVisible);
                        }
                    }
                });
            }

            CharSequence title = mSections.get(currentPosition).title;

            if (mAllowSectionCollapse) {
                // An open section shows ic_expand_less and a closed one ic_expand_more.
                int glyphResId = mSections.get(currentPosition).isVisible() ?
                        R.string.ic_expand_less :
                        R.string.ic_expand_more;

                ((SectionViewHolder)sectionViewHolder).expandView.setText(glyphResId);
            }
            ((SectionViewHolder) sectionViewHolder).title.setText(title);

        } else {
            IndexPath indexPath = indexPathFromSectionedPosition(currentPosition);
            // indexPath.section is an index, so valueAt is used rather than a key lookup.
            Section section = mSections.size() > 0 ? mSections.valueAt(indexPath.section) : null;

            boolean isSelected = mSelectedItems.size() > 0
                    ? mSelectedItems.contains(indexPath)
                    : false;

            sectionViewHolder.itemView.setSelected(isSelected);

            // Passes the section's visibility to the hook before the base adapter binds the row.
            if (section != null) onItemVisibilityChanged(currentPosition, section.isVisible, sectionViewHolder);

            // The base adapter binds using its own position, not the sectioned one.
            mBaseAdapter.onBindViewHolder(sectionViewHolder, sectionedPositionToPosition(currentPosition));
        }
    }

    @Override
    public int getItemViewType(int position) {
        if (isSectionHeaderPosition(position)) {
            return SECTION_TYPE;
        }
        else {
            // Adding 1 keeps base types clear of header type 0; onCreateViewHolder subtracts it
            // again.
            return mBaseAdapter.getItemViewType(sectionedPositionToPosition(position)) + 1;
        }
    }

    /**
     * Empty here; being public and non-final, it can be overridden to react to each item's section
     * visibility.
     */
    public void onItemVisibilityChanged(int position, boolean isVisible, RecyclerView.ViewHolder holder) {}

    /**
     * Replaces all sections; the array passed in is sorted in place by firstPosition.
     */
    public void setSections(Section[] sections) {
        mSections.clear();

        Arrays.sort(sections, new Comparator<Section>() {
            @Override
            public int compare(Section o, Section o1) {
                return (o.firstPosition == o1.firstPosition)
                        ? 0
                        : ((o.firstPosition < o1.firstPosition) ? -1 : 1);
            }
        });

        int offset = 0;

        for (Section section : sections) {
            // Each header shifts the later ones by one. Example: first positions 3 and 0 sort to 0
            // and 3 and become sectioned positions 0 and 4.
            section.sectionedPosition = section.firstPosition + offset;
            mSections.append(section.getSectionedPosition(), section);
            offset++;
        }

        notifyDataSetChanged();
    }

    /**
     * Counts the headers whose first item is at or before the base position. Example: with first
     * items 0 and 3, base 3 becomes 5 and base 2 becomes 3.
     */
    public int positionToSectionedPosition(int position) {
        int offset = 0;

        for (int i = 0; i < mSections.size(); i++) {
            if ( mSections.valueAt(i).firstPosition <= position) {
                offset++;
            } else {
                break;
            }
        }
        return position + offset;
    }

    /**
     * A header has no base position; otherwise each header at or before the position is
     * subtracted. Example: sectioned 5 with headers at 0 and 4 gives 3.
     */
    public int sectionedPositionToPosition(int sectionedPosition) {
        if (isSectionHeaderPosition(sectionedPosition)) {
            return RecyclerView.NO_POSITION;
        }

        int offset = 0;
        for (int i = 0; i < mSections.size(); i++) {
            if ( mSections.valueAt(i).getSectionedPosition() <= sectionedPosition ) {
                offset--;
            } else {
                break;
            }
        }
        return sectionedPosition + offset;
    }

    public boolean isSectionHeaderPosition(int position) {
        return mSections.get(position) != null;
    }

    @Override
    public long getItemId(int position) {
        // Header ids count down from Integer.MAX_VALUE by section index, so each header gets a
        // different id.
        return isSectionHeaderPosition(position)
                ? Integer.MAX_VALUE - mSections.indexOfKey(position)
                : mBaseAdapter.getItemId(sectionedPositionToPosition(position));
    }

    @Override
    public int getItemCount() {
        // Each section adds one header row to the base item count.
        return (mValid ? mBaseAdapter.getItemCount() + mSections.size() : 0);
    }

}
