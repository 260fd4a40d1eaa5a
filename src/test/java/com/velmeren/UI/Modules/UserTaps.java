package com.velmeren.UI.Modules;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Taps as a user would: the view that shows a text, or the list row that holds it. A row that this
 * small screen has not laid out is made and bound by the list's own adapter, as scrolling to it would.
 */
final class UserTaps {
    private UserTaps() {
    }

    /** Taps the view under root that shows the text (the view around it that takes the click), then lets the app settle. */
    static void tap(View root, String text) throws InterruptedException {
        if (!tapIn(root, text)) {
            throw new AssertionError("Nothing shows \"" + text + "\"");
        }
        SignedInApp.settle();
    }

    private static boolean tapIn(View view, String text) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                if (v.hasOnClickListeners()) {
                    return v.performClick();
                }
            }
            throw new AssertionError("\"" + text + "\" takes no tap");
        }
        if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            RecyclerView.Adapter adapter = ((RecyclerView) view).getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder row = adapter.createViewHolder((ViewGroup) view, adapter.getItemViewType(i));
                adapter.bindViewHolder(row, i);
                if (tapIn(row.itemView, text)) {
                    return true;
                }
            }
            return false;
        }
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            Adapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                View row = adapter.getView(i, null, list);
                if (shows(row, text)) {
                    return row.hasOnClickListeners() ? row.performClick() : list.performItemClick(row, i, adapter.getItemId(i));
                }
            }
            return false;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapIn(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean shows(View view, String text) {
        StringBuilder texts = new StringBuilder("\n");
        SignedInApp.collect(view, texts);
        return texts.indexOf("\n" + text + "\n") >= 0;
    }
}
