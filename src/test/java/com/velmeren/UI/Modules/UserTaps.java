/*
 * Finds and taps views the way a user would. tap searches a root's tree depth first: a TextView
 * whose whole text matches is tapped through the nearest view up its parent chain that has a click
 * listener. RecyclerView and AdapterView lists are searched row by row, and any other ViewGroup
 * child by child. click taps a view the test already holds, after checking that it shows. Both
 * fail with an AssertionError instead of returning false, and both call SignedInApp.settle
 * afterwards, so the app's queued work runs before the test reads the result.
 */
package com.velmeren.UI.Modules;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Taps as a user would: the view that shows a text, or the list row that holds it, where it shows with a
 * size (SignedInApp.onScreen). A row that the list has not laid out is made and bound by the list's own
 * adapter, as scrolling to it would, once the list itself has a height.
 */
final class UserTaps {
    /**
     * Only the static helpers are used; no instance is ever made.
     */
    private UserTaps() {
    }

    /** Taps the view under root that shows the text (the view around it that takes the click), then lets the app settle. */
    static void tap(View root, String text) throws InterruptedException {
        // tapIn returns false only when nothing under root shows the text; a matching text that
        // takes no tap has already thrown inside.
        if (!tapIn(root, text)) {
            throw new AssertionError("Nothing shows \"" + text + "\"");
        }
        SignedInApp.settle();
    }

    /** Taps the view, which must show with a size, then lets the app settle. */
    static void click(View view) throws InterruptedException {
        // The null check comes first so getVisibility is never called on null, while describe
        // still names the null in the message.
        if (view == null || view.getVisibility() != View.VISIBLE || !SignedInApp.onScreen(view)) {
            throw new AssertionError("Not shown: " + describe(view));
        }
        // performClick runs the click listener directly, without any touch events.
        view.performClick();
        SignedInApp.settle();
    }

    private static String describe(View view) {
        if (view == null) {
            return "null";
        }
        // A view without an id is named by its class, so a message reads like "TextView (0x0)".
        String id = view.getId() == View.NO_ID ? view.getClass().getSimpleName() : view.getResources().getResourceEntryName(view.getId());
        return id + " (" + view.getWidth() + "x" + view.getHeight() + ")";
    }

    private static boolean tapIn(View view, String text) {
        // The top call starts with row false, so the root itself must show on screen.
        return tapIn(view, text, false);
    }

    /**
     * Rows that the adapter builds here are never attached to the window, so inside them (row
     * true) a positive laid-out size stands in for SignedInApp.onScreen. The flag is passed down
     * unchanged through the ViewGroup branch.
     */
    private static boolean tapIn(View view, String text, boolean row) {
        if (view == null || view.getVisibility() != View.VISIBLE || !(row ? view.getWidth() > 0 && view.getHeight() > 0 : SignedInApp.onScreen(view))) {
            return false;
        }
        // contentEquals compares character by character, so a styled text matches its plain
        // string, but a text that only contains the wanted one does not match.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            // The walk stops when the parent is no longer a View, as at the window's root. The
            // TextView itself is tried first, and performClick's result is returned as the tap's
            // result.
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    return v.performClick();
                }
            }
            // A match that nothing clickable holds ends the search at once instead of going on to
            // later matches.
            throw new AssertionError("\"" + text + "\" takes no tap");
        }
        // Each position from 0 to getItemCount minus 1 gets a fresh holder, is bound, measured at
        // exactly the list's width with an unbounded height, laid out at the origin and then
        // searched. With a list 800 wide, every row is 800 wide and as tall as it asks to be; with
        // a width of 0, every row is 0 wide and none can match.
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            RecyclerView.Adapter adapter = ((RecyclerView) view).getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                // The holder is made for the view type of position i, so a list that mixes row
                // layouts gets the right one.
                RecyclerView.ViewHolder holder = adapter.createViewHolder((ViewGroup) view, adapter.getItemViewType(i));
                adapter.bindViewHolder(holder, i);
                holder.itemView.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                holder.itemView.layout(0, 0, holder.itemView.getMeasuredWidth(), holder.itemView.getMeasuredHeight());
                if (tapIn(holder.itemView, text, true)) {
                    return true;
                }
            }
            // The RecyclerView's own laid-out children are never searched; only rows built from
            // the adapter are.
            return false;
        }
        // A row matches when one of its collected texts equals the wanted text as a whole line.
        // The row's own listener takes the tap when it has one; otherwise performItemClick reports
        // it to the list with the position and the adapter's id for it.
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            Adapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                View item = SignedInApp.row(list, i);
                if (shows(item, text)) {
                    return item.hasOnClickListeners() ? item.performClick() : list.performItemClick(item, i, adapter.getItemId(i));
                }
            }
            return false;
        }
        // Children are searched in order and the first match wins, so a text shown twice is tapped
        // where it first appears.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapIn(((ViewGroup) view).getChildAt(i), text, row)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean shows(View view, String text) {
        StringBuilder texts = new StringBuilder("\n");
        SignedInApp.collect(view, texts, true);
        // The wanted text must have a line break on both sides; the break put before the collected
        // texts lets the very first text match in the same way.
        return texts.indexOf("\n" + text + "\n") >= 0;
    }
}
