/*
 * Pages are pushed onto and popped off a Stack. Each change is mirrored into child fragment
 * transactions when the view exists; before that only the stack changes, and onViewCreated adds
 * the pages later. After every change, invalidateNavigationBar copies the top page's
 * NavigationItem into the bar and hooks that item's change callback, so later edits redraw the
 * bar; popped pages lose the callback. The listener gets a will-show call before, and a did-show
 * call after, each change of top page.
 */
package com.velmeren.isskit.UI.Components.Navigation;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Stack;

/**
 * Keeps a stack of pages (ICFragments) inside a module page: the top page fills the content
 * area, under a navigation bar that shows the top page's NavigationItem. Pages below the top
 * stay added but hidden.
 */
public class NavigationFragment extends ICFragment {

    public interface NavigationFragmentListener extends ICFragment.EventListener {
        void navigationFragmentWillShowFragmentAnimated(NavigationFragment navigationFragment, ICFragment fragment, boolean animated);

        void navigationFragmentDidShowFragmentAnimated(NavigationFragment navigationFragment, ICFragment fragment, boolean animated);
    }

    private static final int NAVIGATION_BAR_HEIGHT_DP = 56;

    /**
     * The bottom of the stack is the root page and peek() is the top; a page is never held twice,
     * because push removes it first.
     */
    private final Stack<ICFragment> mFragments = new Stack<>();
    /**
     * Generated id of the content frame that child transactions add pages into; it is fixed per
     * instance, so it stays the same when the view is recreated.
     */
    private final int mContainerId = View.generateViewId();
    private int mResource = 0;
    private boolean mNavigationBarHidden = false;
    private boolean mDividerShown = true;
    /**
     * The visibility last applied to the bar; invalidateNavigationBar compares against it so that
     * visibility is set only when the computed state changes.
     */
    private boolean mNavigationBarShown;
    private Integer mNavigationBarBackgroundColor;

    private ViewGroup mNavigationBar;
    private FrameLayout mLeftContainer;
    private FrameLayout mRightContainer;
    private TextView mTitleTextView;
    private View mDivider;

    @Override
    public NavigationFragmentListener getListener() {
        EventListener listener = super.getListener();
        return listener instanceof NavigationFragmentListener ? (NavigationFragmentListener) listener : null;
    }

    public Stack<ICFragment> getFragments() {
        return mFragments;
    }

    public ICFragment getTopFragment() {
        return mFragments.isEmpty() ? null : mFragments.peek();
    }

    /**
     * The layout inflated as the navigation bar's background; the bar's title and buttons are
     * placed in it.
     */
    public void setResource(int layoutResId) {
        mResource = layoutResId;
    }

    public View getNavigationBar() {
        return mNavigationBar;
    }

    public void setNavigationBarBackgroundColor(int color) {
        mNavigationBarBackgroundColor = color;
        if (mNavigationBar != null) {
            mNavigationBar.setBackgroundColor(color);
        }
    }

    public void setNavigationBarHiddenAnimated(boolean hidden, boolean animated) {
        mNavigationBarHidden = hidden;
        invalidateNavigationBar();
    }

    public void showDivider(boolean show) {
        mDividerShown = show;
        invalidateNavigationBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout barRow = new LinearLayout(inflater.getContext());
        barRow.setOrientation(LinearLayout.HORIZONTAL);
        barRow.setGravity(Gravity.CENTER_VERTICAL);
        mLeftContainer = new FrameLayout(inflater.getContext());
        mRightContainer = new FrameLayout(inflater.getContext());
        mTitleTextView = new TextView(inflater.getContext());
        mTitleTextView.setGravity(Gravity.CENTER);
        mTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mTitleTextView.setSingleLine(true);
        barRow.addView(mLeftContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        barRow.addView(mTitleTextView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        barRow.addView(mRightContainer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // 56 dp converted to pixels for this display; for example, 168 px at density 3.0.
        int barHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, NAVIGATION_BAR_HEIGHT_DP, getResources().getDisplayMetrics());

        // When the resource inflates to a ViewGroup, the row goes inside it at the fixed height
        // and the bar wraps its content. Any other result, or no resource, makes the row itself
        // the bar.
        View barBackground = mResource != 0 ? inflater.inflate(mResource, root, false) : null;
        if (barBackground instanceof ViewGroup) {
            mNavigationBar = (ViewGroup) barBackground;
            mNavigationBar.addView(barRow, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
            root.addView(mNavigationBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            mNavigationBar = barRow;
            root.addView(mNavigationBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, barHeight));
        }
        if (mNavigationBarBackgroundColor != null) {
            mNavigationBar.setBackgroundColor(mNavigationBarBackgroundColor);
        }
        mNavigationBarShown = true;

        mDivider = new View(inflater.getContext());
        mDivider.setBackgroundColor(0x1F000000);
        root.addView(mDivider, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));

        FrameLayout content = new FrameLayout(inflater.getContext());
        content.setId(mContainerId);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Pages pushed before the view existed are added now, all but the top one hidden.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // Iterates from bottom to top. Pages already added are only shown or hidden again, so each
        // page is added once and only the top one stays visible.
        for (ICFragment fragment : mFragments) {
            if (!fragment.isAdded()) {
                transaction.add(mContainerId, fragment);
            }
            if (fragment != getTopFragment()) {
                transaction.hide(fragment);
            } else {
                transaction.show(fragment);
            }
        }
        // State loss is allowed so that a commit made after the host saved its state does not
        // throw; such a change may be lost on restore.
        transaction.commitAllowingStateLoss();
        invalidateNavigationBar();
    }

    @Override
    public void onDestroyView() {
        for (ICFragment fragment : mFragments) {
            // Detaches every page's callback so that item changes made while there is no view do
            // not reach the bar; invalidateNavigationBar hooks the top page's callback again
            // later.
            fragment.getNavigationItem().setOnChange(null);
        }
        mNavigationBar = null;
        mLeftContainer = null;
        mRightContainer = null;
        mTitleTextView = null;
        mDivider = null;
        super.onDestroyView();
    }

    private boolean canChangeChildren() {
        // Transactions need the page to be added and its content frame to exist; otherwise pushes
        // and pops only edit the stack.
        return isAdded() && getView() != null;
    }

    public void pushFragmentAnimated(ICFragment fragment, boolean animated) {
        // Pushing null, or the page already on top, changes nothing and tells the listener
        // nothing.
        if (fragment == null || fragment == getTopFragment()) {
            return;
        }
        ICFragment previousTop = getTopFragment();
        NavigationFragmentListener listener = getListener();
        if (listener != null) {
            listener.navigationFragmentWillShowFragmentAnimated(this, fragment, animated);
        }
        // A page already lower in the stack is taken out first and moved to the top; for example,
        // pushing A onto [A, B] gives [B, A].
        mFragments.remove(fragment);
        fragment.willMoveToParent(this);
        mFragments.push(fragment);

        if (canChangeChildren()) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            if (previousTop != null) {
                transaction.hide(previousTop);
            }
            // A page moved up from lower in the stack is already added and only hidden, so it is
            // shown rather than added twice.
            if (fragment.isAdded()) {
                transaction.show(fragment);
            } else {
                transaction.add(mContainerId, fragment);
            }
            transaction.commitAllowingStateLoss();
        }
        invalidateNavigationBar();

        if (listener != null) {
            listener.navigationFragmentDidShowFragmentAnimated(this, fragment, animated);
        }
    }

    public void popFragmentAnimated(boolean animated) {
        if (mFragments.isEmpty()) {
            return;
        }
        popFragments(1, animated);
    }

    public void popToRootFragmentAnimated(boolean animated) {
        // Pops every page except the bottom one; on an empty stack the count is -1 and
        // popFragments does nothing.
        popFragments(mFragments.size() - 1, animated);
    }

    /**
     * Pops the pages above the given one (none when it is not in the stack).
     */
    public void popToFragmentAnimated(ICFragment fragment, boolean animated) {
        int index = mFragments.indexOf(fragment);
        if (index >= 0) {
            // For example, with four pages and the target at index 1, 4 - 1 - 1 = 2 pages are
            // popped.
            popFragments(mFragments.size() - 1 - index, animated);
        }
    }

    /**
     * Replaces the whole stack with the given pages (none for null), the last one on top.
     */
    public void setFragmentsAnimated(Stack<ICFragment> fragments, boolean animated) {
        // Pops every page, including the root; no page is then on top, so the listener is not
        // told.
        popFragments(mFragments.size(), animated);
        if (canChangeChildren()) {
            // Runs the removals now so that isAdded is false for the popped pages, and pushing any
            // of them again adds it instead of only showing it.
            getChildFragmentManager().executePendingTransactions();
        }
        if (fragments != null) {
            for (ICFragment fragment : fragments) {
                pushFragmentAnimated(fragment, animated);
            }
        }
    }

    private void popFragments(int count, boolean animated) {
        if (count <= 0) {
            return;
        }
        FragmentTransaction transaction = canChangeChildren() ? getChildFragmentManager().beginTransaction() : null;
        // Stops early when the stack empties, so a count larger than the stack is harmless.
        for (int i = 0; i < count && !mFragments.isEmpty(); i++) {
            ICFragment fragment = mFragments.pop();
            // Detached first, so later edits to the popped page's item no longer redraw this bar.
            fragment.getNavigationItem().setOnChange(null);
            fragment.willMoveToParent(null);
            if (transaction != null && fragment.isAdded()) {
                transaction.remove(fragment);
            }
        }
        ICFragment top = getTopFragment();
        NavigationFragmentListener listener = getListener();
        // The will-show and did-show calls concern the page revealed below, and neither is made
        // when the stack ends up empty.
        if (top != null && listener != null) {
            listener.navigationFragmentWillShowFragmentAnimated(this, top, animated);
        }
        if (transaction != null) {
            if (top != null) {
                transaction.show(top);
            }
            transaction.commitAllowingStateLoss();
        }
        invalidateNavigationBar();
        if (top != null && listener != null) {
            listener.navigationFragmentDidShowFragmentAnimated(this, top, animated);
        }
    }

    private static void placeButton(FrameLayout container, Button button) {
        // Returns early when the button is already in this container, so the bar is not rebuilt on
        // every item change.
        if (button != null && button.getParent() == container) {
            return;
        }
        container.removeAllViews();
        if (button != null) {
            ViewParent parent = button.getParent();
            // A view can have only one parent, so the button is first taken from wherever it sits,
            // for example the other container.
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(button);
            }
            container.addView(button, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
        }
    }

    private int getDimension(int dimenRes) {
        return dimenRes != 0 ? getResources().getDimensionPixelSize(dimenRes) : 0;
    }

    /**
     * Shows the top page's navigation item in the bar.
     */
    private void invalidateNavigationBar() {
        final ICFragment top = getTopFragment();
        if (top != null) {
            // The callback redraws only while this page is still on top, so a page covered by a
            // push cannot repaint the bar with its own item.
            top.getNavigationItem().setOnChange(new Runnable() {
                @Override
                public void run() {
                    if (getTopFragment() == top) {
                        invalidateNavigationBar();
                    }
                }
            });
        }
        if (mNavigationBar == null) {
            // Without a view the callback is still set, and the bar is filled once onViewCreated
            // calls this method.
            return;
        }
        NavigationItem item = top != null ? top.getNavigationItem() : null;
        // The bar shows only when it is not hidden here and the top item, if any, is visible; for
        // example, hidden=false with an invisible item gives GONE.
        boolean visible = !mNavigationBarHidden && (item == null || item.isVisible());
        // Only a change of the bar's own state sets its visibility: a page that hides or shows the
        // bar itself (the walk-in's Exit, shown by a hold on its hidden corner) keeps that state.
        if (visible != mNavigationBarShown) {
            mNavigationBarShown = visible;
            mNavigationBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        mDivider.setVisibility(visible && mDividerShown ? View.VISIBLE : View.GONE);
        mTitleTextView.setText(item != null ? item.getTitle() : null);
        placeButton(mLeftContainer, item != null ? item.getLeftButton() : null);
        placeButton(mRightContainer, item != null ? item.getRightButton() : null);
        // Padding is reset to 0 when the item names none, so a previous page's padding does not
        // linger.
        mLeftContainer.setPadding(item != null ? getDimension(item.getLeftPaddingDimenRes()) : 0, 0, 0, 0);
        mRightContainer.setPadding(0, 0, item != null ? getDimension(item.getRightPaddingDimenRes()) : 0, 0);
    }
}
