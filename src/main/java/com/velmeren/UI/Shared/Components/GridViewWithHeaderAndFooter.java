/*
 * Extends GridView so that views given to addFooterView appear after all items, each on a row of
 * its own that spans the grid's content width. The caller's adapter is kept in mOriginalAdapter
 * and, once any footer exists, handed to GridView inside a wrapper that maps the positions past
 * the items to placeholder cells and footer containers. The cell layout depends on both the footer
 * list and the column count, so adding a footer rewraps the adapter and changing the column count
 * notifies the wrapper. Footer containers are created once and the same instances are returned on
 * every layout.
 */
package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid view that can show full-width footer rows below its items. With footers added, the adapter
 * set is wrapped in a HeaderViewGridAdapter, which pads the last item row and gives each footer a
 * row of its own.
 */
public class GridViewWithHeaderAndFooter extends GridView {
    /**
     * One container per footer, in the order added; the index is the footer's row among the footer
     * rows.
     */
    private final List<FullWidthLayout> mFooterViews = new ArrayList<>();
    /**
     * The unwrapped adapter, kept so a later footer can wrap it again; null until setAdapter is
     * called.
     */
    private ListAdapter mOriginalAdapter;
    /**
     * The column count asked for; GridView itself knows its count only after a layout. No
     * initializer: GridView's constructor sets it before the fields are initialized.
     */
    private int mRequestedNumColumns;

    public GridViewWithHeaderAndFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The view is added to a fresh container, so it must not already have a parent, as Android's
     * addView rejects a view that has one.
     */
    public void addFooterView(View view) {
        FullWidthLayout container = new FullWidthLayout(getContext());
        container.addView(view);
        mFooterViews.add(container);

        // A footer added after the adapter takes effect at once.
        if (mOriginalAdapter != null) {
            setAdapter(mOriginalAdapter);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mOriginalAdapter = adapter;
        // Without footers the adapter goes through unwrapped, so getAdapter then returns the
        // caller's own adapter; a null adapter is also passed straight through.
        if (adapter != null && !mFooterViews.isEmpty()) {
            super.setAdapter(new HeaderViewGridAdapter(adapter));
        } else {
            super.setAdapter(adapter);
        }
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        // Stored before notifying, so the wrapper's counts are recomputed with the new value.
        mRequestedNumColumns = numColumns;

        // The footer rows move when the row length changes.
        if (getAdapter() instanceof HeaderViewGridAdapter) {
            ((HeaderViewGridAdapter) getAdapter()).notifyDataSetChanged();
        }
    }

    private int getColumnsCount() {
        // Falls back to GridView's own count, raised to at least 1, when no positive count was
        // asked for, so the divisions in the wrapper never divide by zero.
        return mRequestedNumColumns > 0 ? mRequestedNumColumns : Math.max(1, getNumColumns());
    }

    /**
     * Measured as wide as the grid's content, so the footer spans the whole row it starts.
     */
    private class FullWidthLayout extends FrameLayout {
        FullWidthLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Content width of the grid; FrameLayout then measures the footer to exactly that
            // width instead of the single column width GridView offers.
            int width = GridViewWithHeaderAndFooter.this.getMeasuredWidth()
                    - GridViewWithHeaderAndFooter.this.getPaddingLeft() - GridViewWithHeaderAndFooter.this.getPaddingRight();
            super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
        }
    }

    /**
     * An empty cell; in a footer row it takes the footer's height so the row stays even. Padding
     * the last item row, it takes the tallest of the row's earlier cells (its siblings just before
     * it, already measured), as GridView starts the next row under the row's last cell.
     */
    private static class PlaceholderView extends View {
        /**
         * The footer whose row this cell fills, or null when the cell pads the last item row.
         */
        private final View mHeightSource;
        private final int mColumn;

        PlaceholderView(Context context, View heightSource, int column) {
            super(context);
            mHeightSource = heightSource;
            mColumn = column;
            setVisibility(INVISIBLE);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = mHeightSource != null ? mHeightSource.getMeasuredHeight() : 0;
            ViewGroup grid = (ViewGroup) getParent();
            int index = grid != null ? grid.indexOfChild(this) : -1;
            // Scans at most mColumn earlier children, the cells to its left in the same row; e.g.
            // column 2 checks the two children before it. With no parent the index is -1, so the
            // loop does not run.
            for (int i = Math.max(0, index - mColumn); i < index; i++) {
                height = Math.max(height, grid.getChildAt(i).getMeasuredHeight());
            }
            // Width follows the spec's size whatever its mode.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }

    /**
     * Positions run: items first, then placeholders to the end of their row, then one row of
     * getColumnsCount cells per footer. E.g. 7 items, 3 columns and 1 footer give 12 cells: 7 and
     * 8 pad the last item row, 9 holds the footer, and 10 and 11 are placeholders of its height.
     */
    public class HeaderViewGridAdapter extends BaseAdapter implements WrapperListAdapter {
        private final ListAdapter mAdapter;

        HeaderViewGridAdapter(ListAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public ListAdapter getWrappedAdapter() {
            return mAdapter;
        }

        /**
         * Item count rounded up to whole rows, e.g. 7 items in 3 columns take 9 cells.
         */
        private int getPaddedItemsCount() {
            int columns = getColumnsCount();
            // An empty adapter gives 0, so the footer rows then start at position 0.
            return (mAdapter.getCount() + columns - 1) / columns * columns;
        }

        @Override
        public int getCount() {
            return getPaddedItemsCount() + mFooterViews.size() * getColumnsCount();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Padding and footer cells are disabled, so this must be false for GridView to ask
            // isEnabled position by position.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only real item positions can be enabled, so footer and padding cells never take item
            // clicks.
            return position < mAdapter.getCount() && mAdapter.isEnabled(position);
        }

        @Override
        public Object getItem(int position) {
            return position < mAdapter.getCount() ? mAdapter.getItem(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Non-item cells get -1 rather than an id from the wrapped adapter.
            return position < mAdapter.getCount() ? mAdapter.getItemId(position) : -1;
        }

        @Override
        public boolean hasStableIds() {
            return mAdapter.hasStableIds();
        }

        @Override
        public int getViewTypeCount() {
            // No type is added for the extra cells, as they use the framework's header/footer type
            // instead of one of their own.
            return mAdapter.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            // Footers and padding cells are never recycled.
            return position < mAdapter.getCount() ? mAdapter.getItemViewType(position) : AdapterView.ITEM_VIEW_TYPE_HEADER_OR_FOOTER;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position < mAdapter.getCount()) {
                return mAdapter.getView(position, convertView, parent);
            }

            int paddedItemsCount = getPaddedItemsCount();
            if (position < paddedItemsCount) {
                // A fresh padding cell each time, with no height source, so it takes its height
                // from the items before it in the row.
                return new PlaceholderView(parent.getContext(), null, position % getColumnsCount());
            }

            int footerOffset = position - paddedItemsCount;
            // Integer division picks the footer row; e.g. with 3 columns, offset 4 is footer 1,
            // column 1.
            FullWidthLayout footer = mFooterViews.get(footerOffset / getColumnsCount());
            // The first cell of a footer row holds the footer; the rest of the row is left empty.
            if (footerOffset % getColumnsCount() == 0) {
                return footer;
            }
            // Remaining cells of the footer row take the footer's height from the container.
            return new PlaceholderView(parent.getContext(), footer, footerOffset % getColumnsCount());
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            // Registers with the wrapped adapter too, so a change in the caller's data reaches
            // GridView and the padded counts are recomputed.
            super.registerDataSetObserver(observer);
            mAdapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            mAdapter.unregisterDataSetObserver(observer);
        }
    }
}
