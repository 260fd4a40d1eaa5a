/*
 * The current search text is cached in mSearchString by the field's text watcher, and each change
 * calls reloadData unless shouldLoadSearchResults says no. queryData then picks the source: for
 * empty text it uses the base query, and it uses searchCursorFromRequest when the text is
 * non-empty or the base query yields null. Subclasses supply the field and the condition, and may
 * rewrite the text in adjustSearchQuery.
 */
package com.velmeren.isskit.UI.Components;

import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

/**
 * A cursor page narrowed by the text of its search field: the page turns the text into an SQL
 * condition (searchSelectionFromSearchString) that narrows its data.
 */
public abstract class SearchableCursorFragment extends CursorFragment {
    private String mSearchString;

    public abstract TextView getSearchTextView();

    /**
     * The SQL condition for the search text; null adds none.
     */
    protected abstract String searchSelectionFromSearchString(String searchString);

    /**
     * The text being searched for.
     */
    protected String getSearchText() {
        TextView searchTextView = getSearchTextView();
        // Without a field the cached text is used, which may be null before any search.
        return searchTextView != null ? searchTextView.getText().toString() : mSearchString;
    }

    /**
     * The search text as it goes into the condition: trimmed, with quotes doubled for SQL text.
     */
    protected String getSafeSearchString(String searchString) {
        // Doubling single quotes keeps the text inside an SQL string literal; for example, it's
        // becomes it''s.
        return searchString == null ? null : searchString.trim().replace("'", "''");
    }

    protected String adjustSearchQuery(String searchQuery) {
        return searchQuery;
    }

    /**
     * Whether a changed search text loads its results now.
     */
    protected boolean shouldLoadSearchResults() {
        return true;
    }

    protected void onSearchQueryChanged(String query) {
        mSearchString = query;
        if (shouldLoadSearchResults()) {
            reloadData();
        }
    }

    /**
     * The rows for the search text: getDataCursor with its condition.
     */
    protected Cursor searchCursorFromRequest(CursorRequest request, String searchString) {
        return getDataCursor(searchSelectionFromSearchString(searchString));
    }

    @Override
    Cursor queryData() {
        // The adjusted text decides the branch, so a subclass can turn some texts into empty ones,
        // which then take the base query.
        String searchString = mSearchString != null ? adjustSearchQuery(mSearchString) : null;
        if (TextUtils.isEmpty(searchString)) {
            Cursor cursor = super.queryData();
            // A page with neither a request nor its own data cursor (the order lists) lists its
            // rows for empty text in searchCursorFromRequest too.
            if (cursor != null) {
                return cursor;
            }
        }
        // Reached with non-empty text, or with empty or null text when the base query returned
        // null.
        return searchCursorFromRequest(getCursorRequest(), searchString);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView searchTextView = getSearchTextView();
        if (searchTextView != null) {
            // The field's current text is read before the base setup runs, so any query made from
            // then on uses it.
            mSearchString = searchTextView.getText().toString();
            searchTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Runs after every edit, so each keystroke reloads unless
                    // shouldLoadSearchResults returns false.
                    onSearchQueryChanged(s.toString());
                }
            });
        }
        super.onViewCreated(view, savedInstanceState);
    }
}
