package com.velmeren.isskit.UI.Components;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

/**
 * A cursor page narrowed by the text of its search field: the page turns the text into an SQL
 * condition that is joined to its request.
 */
public abstract class SearchableCursorFragment extends CursorFragment {
    private String mSearchString;

    public abstract TextView getSearchTextView();

    /**
     * The SQL condition for the search text; null adds none.
     */
    protected abstract String searchSelectionFromSearchString(String searchString);

    public String getSearchString() {
        return mSearchString;
    }

    protected void onSearchQueryChanged(String query) {
        mSearchString = query;
        reloadData();
    }

    @Override
    protected android.database.Cursor getDataCursor() {
        CursorRequest request = getCursorRequest();
        if (request == null) {
            return null;
        }
        return request.withCondition(searchSelectionFromSearchString(mSearchString)).query();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        TextView searchTextView = getSearchTextView();
        if (searchTextView != null) {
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
                    onSearchQueryChanged(s.toString());
                }
            });
        }
        super.onViewCreated(view, savedInstanceState);
    }
}
