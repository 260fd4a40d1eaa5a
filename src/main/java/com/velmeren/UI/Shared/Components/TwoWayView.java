/*
 * Keeps one child view per adapter item, all attached at once, measures them end to end along the
 * chosen axis and scrolls its own content within the laid-out length. The data set observer
 * rebuilds every child on any change, and onLayout records mContentSize, which bounds every scroll
 * made through scrollToOffset. Touch handling treats a gesture either as a drag, which scrolls and
 * may end in an OverScroller fling stepped by computeScroll, or as a tap, which finds the item
 * under the finger and updates the choice state before the item click listener runs. Checked
 * states are kept by position and pushed to the children as both checked and activated.
 */
package com.velmeren.UI.Shared.Components;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.OverScroller;

/**
 * Adapter view that lays its items out in one scrolling line, horizontal or vertical (the
 * android:orientation attribute, vertical by default), with a margin between items, drag and fling
 * scrolling, item clicks and list-style choice modes.
 */
public class TwoWayView extends AdapterView<ListAdapter> {
    /**
     * Orientation is read from the raw attribute set in this namespace rather than from a styled
     * attribute.
     */
    private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";

    public enum ChoiceMode {
        NONE,
        SINGLE,
        MULTIPLE
    }

    private ListAdapter mAdapter;
    /**
     * Any change or invalidation rebuilds every child; checked positions are kept as they were
     * even if the items moved.
     */
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reloadChildren();
        }

        @Override
        public void onInvalidated() {
            reloadChildren();
        }
    };

    /**
     * Fixed at construction with no setter, so the orientation comes only from the layout
     * attributes.
     */
    private final boolean mIsVertical;
    private int mItemMargin;
    private ChoiceMode mChoiceMode = ChoiceMode.NONE;
    /**
     * Keyed by adapter position; a missing key reads as false.
     */
    private final SparseBooleanArray mCheckStates = new SparseBooleanArray();
    /**
     * Child index, which is also the adapter position, since every item has a child at its own
     * index.
     */
    private int mSelectedPosition = INVALID_POSITION;

    private final OverScroller mScroller;
    private final int mTouchSlop;
    private final int mMaximumVelocity;
    private VelocityTracker mVelocityTracker;
    /**
     * mTouchStart is where the gesture began, for the slop test; mLastTouch is the last point
     * already scrolled to, for the change on each move.
     */
    private float mTouchStart;
    private float mLastTouch;
    private boolean mIsDragging;
    /**
     * Padded length of all items and margins, set in onLayout; 0 before the first layout, so the
     * maximum scroll is then 0.
     */
    private int mContentSize;

    public TwoWayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // No attribute set or no orientation attribute gives vertical; any value other than
        // vertical, horizontal included, gives horizontal.
        int orientation = attrs == null ? LinearLayout.VERTICAL
                : attrs.getAttributeIntValue(ANDROID_NAMESPACE, "orientation", LinearLayout.VERTICAL);
        mIsVertical = orientation == LinearLayout.VERTICAL;
        mScroller = new OverScroller(context);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMaximumVelocity = configuration.getScaledMaximumFlingVelocity();
        // Clears the ViewGroup default that skips drawing the view itself.
        setWillNotDraw(false);
        setFocusable(true);
    }

    public void setItemMargin(int itemMargin) {
        mItemMargin = itemMargin;
        requestLayout();
    }

    /**
     * Changing the mode drops all checks, so a set checked under MULTIPLE never carries over into
     * SINGLE.
     */
    public void setChoiceMode(ChoiceMode choiceMode) {
        mChoiceMode = choiceMode;
        clearChoices();
    }

    public void clearChoices() {
        mCheckStates.clear();
        invalidateCheckedStates();
    }

    /**
     * Ignored in NONE mode; unchecking stores false rather than removing the key.
     */
    public void setItemChecked(int position, boolean checked) {
        if (mChoiceMode == ChoiceMode.NONE) {
            return;
        }

        // Single choice keeps at most one checked item.
        if (mChoiceMode == ChoiceMode.SINGLE && checked) {
            mCheckStates.clear();
        }
        mCheckStates.put(position, checked);
        invalidateCheckedStates();
    }

    public boolean isItemChecked(int position) {
        return mCheckStates.get(position);
    }

    /**
     * Applies each position's state to the child at that index, as Checkable where supported and
     * as activated, so plain views can style themselves by state_activated.
     */
    private void invalidateCheckedStates() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            boolean checked = mCheckStates.get(i);
            if (child instanceof Checkable) {
                ((Checkable) child).setChecked(checked);
            }
            child.setActivated(checked);
        }
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            // Detaches from the old adapter first, so its later changes no longer rebuild this
            // view.
            mAdapter.unregisterDataSetObserver(mDataSetObserver);
        }

        mAdapter = adapter;
        // Checks, selection and scroll all refer to the old data, so they are reset.
        mCheckStates.clear();
        mSelectedPosition = INVALID_POSITION;
        scrollTo(0, 0);

        if (mAdapter != null) {
            mAdapter.registerDataSetObserver(mDataSetObserver);
        }
        reloadChildren();
    }

    /**
     * Every item gets its own child view, built anew on each data change.
     */
    private void reloadChildren() {
        // The in-layout variants do not request a layout per child; the single requestLayout at
        // the end covers them all.
        removeAllViewsInLayout();

        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // No convertView is passed, so the adapter builds a new view for every item.
            View child = mAdapter.getView(i, null, this);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            if (params == null) {
                params = generateDefaultLayoutParams();
            }
            addViewInLayout(child, -1, params, true);
        }

        // A selection that now lies past the data is dropped, e.g. selected position 5 once the
        // count falls to 5.
        if (mSelectedPosition >= count) {
            mSelectedPosition = INVALID_POSITION;
        }
        invalidateCheckedStates();
        requestLayout();
        invalidate();
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Items fill the cross axis by default and wrap their content along the line.
        return mIsVertical
                ? new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                : new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Along the line an item takes the size it asks for; across it fills the view when it matches
     * its parent. A wrap_content view wraps its items.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int alongSpec = mIsVertical ? heightMeasureSpec : widthMeasureSpec;
        int acrossSpec = mIsVertical ? widthMeasureSpec : heightMeasureSpec;
        int acrossPadding = mIsVertical ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        int alongPadding = mIsVertical ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        int acrossMode = MeasureSpec.getMode(acrossSpec);
        // Cross-axis room inside the padding, never below 0.
        int availableAcross = Math.max(0, MeasureSpec.getSize(acrossSpec) - acrossPadding);

        int totalAlong = 0;
        int maxAcross = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams params = child.getLayoutParams();
            int alongSize = mIsVertical ? params.height : params.width;
            int acrossSize = mIsVertical ? params.width : params.height;

            // A fixed size along the line is used exactly; wrap_content or match_parent along the
            // line is measured without bound, so match_parent there acts like wrap_content.
            int childAlongSpec = alongSize > 0
                    ? MeasureSpec.makeMeasureSpec(alongSize, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childAcrossSpec;
            // Across the line a fixed size is exact, an unspecified parent leaves the child
            // unbounded, and otherwise match_parent gets exactly the room and wrap_content at most
            // that room.
            if (acrossSize > 0) {
                childAcrossSpec = MeasureSpec.makeMeasureSpec(acrossSize, MeasureSpec.EXACTLY);
            } else if (acrossMode == MeasureSpec.UNSPECIFIED) {
                childAcrossSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            } else {
                childAcrossSpec = MeasureSpec.makeMeasureSpec(availableAcross,
                        acrossSize == ViewGroup.LayoutParams.MATCH_PARENT ? MeasureSpec.EXACTLY : MeasureSpec.AT_MOST);
            }

            if (mIsVertical) {
                child.measure(childAcrossSpec, childAlongSpec);
                totalAlong += child.getMeasuredHeight();
                maxAcross = Math.max(maxAcross, child.getMeasuredWidth());
            } else {
                child.measure(childAlongSpec, childAcrossSpec);
                totalAlong += child.getMeasuredWidth();
                maxAcross = Math.max(maxAcross, child.getMeasuredHeight());
            }
            // Margins go only between items, so n items add n - 1 margins; e.g. 3 items of 100
            // with margin 8 give 316 before padding.
            if (i > 0) {
                totalAlong += mItemMargin;
            }
        }

        // resolveSize takes the parent's size under EXACTLY, caps the content at the limit under
        // AT_MOST and keeps it as is under UNSPECIFIED; content longer than the view is reached by
        // scrolling.
        int along = resolveSize(totalAlong + alongPadding, alongSpec);
        int across = resolveSize(maxAcross + acrossPadding, acrossSpec);
        if (mIsVertical) {
            setMeasuredDimension(across, along);
        } else {
            setMeasuredDimension(along, across);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Places children by the same rule as onMeasure, padding first and then each item after a
        // margin; across the line each child keeps its measured size from the start edge.
        int offset = mIsVertical ? getPaddingTop() : getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (i > 0) {
                offset += mItemMargin;
            }
            if (mIsVertical) {
                child.layout(getPaddingLeft(), offset, getPaddingLeft() + child.getMeasuredWidth(), offset + child.getMeasuredHeight());
                offset += child.getMeasuredHeight();
            } else {
                child.layout(offset, getPaddingTop(), offset + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
                offset += child.getMeasuredWidth();
            }
        }
        // The running offset plus the end padding gives the full scrollable length; e.g. top
        // padding 10, items of 100 and 100 with margin 8 and bottom padding 10 give 228.
        mContentSize = offset + (mIsVertical ? getPaddingBottom() : getPaddingRight());
        // Clamps the current scroll again, pulling it back when the content shrank or the view
        // grew.
        scrollToOffset(getScrollOffset());
    }

    private int getViewportSize() {
        return mIsVertical ? getHeight() : getWidth();
    }

    private int getMaxScrollOffset() {
        return Math.max(0, mContentSize - getViewportSize());
    }

    private int getScrollOffset() {
        return mIsVertical ? getScrollY() : getScrollX();
    }

    private void scrollToOffset(int offset) {
        // All scrolling goes through here and is clamped to 0..max; e.g. content 228 in a viewport
        // of 150 turns an offset of 100 into 78.
        int limited = Math.max(0, Math.min(getMaxScrollOffset(), offset));
        if (mIsVertical) {
            scrollTo(getScrollX(), limited);
        } else {
            scrollTo(limited, getScrollY());
        }
    }

    @Override
    public View getSelectedView() {
        return mSelectedPosition == INVALID_POSITION ? null : getChildAt(mSelectedPosition);
    }

    @Override
    public int getSelectedItemPosition() {
        return mSelectedPosition;
    }

    /**
     * Selects the item and scrolls it into view.
     */
    @Override
    public void setSelection(int position) {
        // Out-of-range positions, or no adapter, are ignored and leave the earlier selection in
        // place.
        if (mAdapter == null || position < 0 || position >= mAdapter.getCount()) {
            return;
        }

        mSelectedPosition = position;
        View child = getChildAt(position);
        // If no child exists at that index yet, the selection is kept but nothing scrolls.
        if (child == null) {
            return;
        }

        // Child bounds are in content coordinates, the same space as the scroll offset, so the
        // item is moved just enough: its start to the leading edge when it lies before the view,
        // or its end to the trailing edge when it lies after.
        int start = mIsVertical ? child.getTop() : child.getLeft();
        int end = mIsVertical ? child.getBottom() : child.getRight();
        int scrollOffset = getScrollOffset();
        if (start < scrollOffset) {
            scrollToOffset(start);
        } else if (end > scrollOffset + getViewportSize()) {
            scrollToOffset(end - getViewportSize());
        }
        awakenScrollBars();
    }

    @Override
    public int getFirstVisiblePosition() {
        int scrollOffset = getScrollOffset();
        // The first child whose far edge passes the scroll offset, i.e. at least partly in view;
        // INVALID_POSITION when there are no children.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if ((mIsVertical ? child.getBottom() : child.getRight()) > scrollOffset) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    @Override
    public int getLastVisiblePosition() {
        int viewportEnd = getScrollOffset() + getViewportSize();
        // Scans from the end for the last child whose near edge starts before the viewport ends.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if ((mIsVertical ? child.getTop() : child.getLeft()) < viewportEnd) {
                return i;
            }
        }
        return INVALID_POSITION;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A drag past the touch slop is taken from the items, which keep taps and presses.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouchStart = mLastTouch = mIsVertical ? event.getY() : event.getX();
                // A touch that lands during a fling counts as a drag at once, so it stops the
                // fling without clicking the item below.
                mIsDragging = !mScroller.isFinished();
                mScroller.forceFinished(true);
                break;
            case MotionEvent.ACTION_MOVE:
                float position = mIsVertical ? event.getY() : event.getX();
                if (Math.abs(position - mTouchStart) > mTouchSlop) {
                    mIsDragging = true;
                    // mLastTouch jumps to the current point when the drag starts, so the slop
                    // distance itself is not scrolled.
                    mLastTouch = position;
                }
                break;
            default:
                break;
        }
        // Returning true sends the rest of the gesture to onTouchEvent and a cancel to the child
        // that had it.
        return mIsDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // One tracker per gesture, obtained on first use and recycled on up or cancel.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        float position = mIsVertical ? event.getY() : event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Interception for this same down may already have stopped a fling and set
                // mIsDragging, so that value is kept rather than recomputed.
                mIsDragging = mIsDragging || !mScroller.isFinished();
                mScroller.forceFinished(true);
                mTouchStart = mLastTouch = position;
                // Claiming the down is what delivers the later moves and the up here.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mIsDragging && Math.abs(position - mTouchStart) > mTouchSlop) {
                    mIsDragging = true;
                }
                if (mIsDragging) {
                    // Content moves against the finger: moving up 20 px on a vertical list raises
                    // the offset by 20, with fractions dropped by the cast.
                    scrollToOffset(getScrollOffset() + (int) (mLastTouch - position));
                    mLastTouch = position;
                    awakenScrollBars();
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (mIsDragging) {
                    // Velocity in pixels per second, capped at the system maximum and negated,
                    // because the content scrolls against the finger.
                    mVelocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    float velocity = mIsVertical ? mVelocityTracker.getYVelocity() : mVelocityTracker.getXVelocity();
                    fling((int) -velocity);
                } else {
                    // Touch points are shifted by the scroll so they match the children's
                    // content-space bounds.
                    performClickAt(event.getX() + getScrollX(), event.getY() + getScrollY());
                }
                recycleVelocityTracker();
                mIsDragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                recycleVelocityTracker();
                mIsDragging = false;
                return true;
            default:
                return true;
        }
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void performClickAt(float x, float y) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop() && y < child.getBottom()) {
                // A tap on a disabled item is swallowed with no check and no click.
                if (mAdapter.isEnabled(i)) {
                    // SINGLE checks the tapped item and MULTIPLE toggles it; in NONE
                    // setItemChecked ignores the call, so only the click runs.
                    setItemChecked(i, mChoiceMode != ChoiceMode.MULTIPLE || !isItemChecked(i));
                    performItemClick(child, i, mAdapter.getItemId(i));
                }
                return;
            }
        }
    }

    private void fling(int velocity) {
        if (mIsVertical) {
            // The fling moves only along the scrolling axis, bounded to 0..max scroll, with the
            // other axis pinned.
            mScroller.fling(getScrollX(), getScrollY(), 0, velocity, 0, 0, 0, getMaxScrollOffset());
        } else {
            mScroller.fling(getScrollX(), getScrollY(), velocity, 0, 0, getMaxScrollOffset(), 0, 0);
        }
        // Schedules a frame so computeScroll begins stepping the scroller.
        postInvalidateOnAnimation();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            // Each frame moves to the scroller's current point, still clamped, and asks for
            // another frame until the fling ends.
            scrollToOffset(mIsVertical ? mScroller.getCurrY() : mScroller.getCurrX());
            awakenScrollBars();
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        // Only the scrolling axis reports mContentSize and the scroll offset to the scroll bars;
        // the other axis keeps the View defaults.
        return mIsVertical ? super.computeHorizontalScrollRange() : mContentSize;
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return mIsVertical ? super.computeHorizontalScrollOffset() : getScrollX();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return mIsVertical ? mContentSize : super.computeVerticalScrollRange();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return mIsVertical ? getScrollY() : super.computeVerticalScrollOffset();
    }
}
