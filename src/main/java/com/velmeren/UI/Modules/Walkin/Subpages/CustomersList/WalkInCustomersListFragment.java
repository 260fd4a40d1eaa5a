/*
 * Provides a customer-picking list for the walk-in flow, built on the customer list fragment. It
 * hides the search field, puts a cancel button on the left of the navigation bar that reports to
 * the listener, and turns off long-press on rows. A search string handed in through
 * setStringToSearch is held until onStart, then written into the hidden field and run through the
 * search-button path. Rows come from a raw SQLite query that places sub-contacts under their
 * parent, and child rows get an indent spacer. getSearchCursor lets the owning page run the same
 * query for a given string.
 */
package com.velmeren.UI.Modules.Walkin.Subpages.CustomersList;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.ActiveAndroid;
import com.velmeren.R;
import com.velmeren.UI.Modules.Customers.List.CustomerListFragment;
import com.velmeren.UI.Shared.Components.RemoteSearch.RemoteSearchCursorFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.UI.Components.CursorFragment;

public class WalkInCustomersListFragment extends CustomerListFragment {

    public interface EventListener extends CustomerListFragment.EventListener {
        void onCancelButtonPressed();
    }

    private String mStringToSearch;
    /**
     * Set only by setStringToSearch and cleared in onStart, so a string given at any time runs
     * once, on the next start.
     */
    private boolean mShouldSearchOnServer = false;

    public void setStringToSearch(String stringToSearch){
        mStringToSearch = stringToSearch;
        // No search starts here; if the fragment is already started, the string waits for the next
        // onStart.
        mShouldSearchOnServer = true;
    }

    public String getStringToSearch(){
        return mStringToSearch;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The field is only hidden, because performSearch still writes the search text into it
        // before pressing search.
        getSearchTextView().setVisibility(View.GONE);

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WalkInCustomersListFragment.EventListener listener = getListener();
                if (listener != null) {
                    listener.onCancelButtonPressed();
                }
            }
        });
        getNavigationItem().setLeftButton(cancelButton);

        // Turns off the long-press action that the base list sets up.
        listView.setOnItemLongClickListener(null);
    }

    @Override
    protected void invalidateRemoteSearchView() {
        boolean isLoading = getState() == RemoteSearchCursorFragment.State.Loading;
        getNavigationItem().setTitle(getString(isLoading ? R.string.empty : R.string.select_customer));
        setSearchButtonEnabled(false);
        setSearchButtonTitle(LocalizationManager.getString(isLoading ? R.string.loading_ellipsis : R.string.empty));
    }

    @Override
    protected void invalidateView() {
        boolean isLoading = getState() == RemoteSearchCursorFragment.State.Loading;
        searchFooter.button.setEnabled(!isLoading && isSearchButtonEnabled());
        searchFooter.button.setText(getSearchButtonTitle());
        searchFooter.progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        searchFooter.infoTextView.setText(getErrorMessage());
    }

    @Override
    public void onSearchButtonPressed() {
        super.onSearchButtonPressed();
        // Redraws the title and button text for whatever state the search left behind.
        invalidateRemoteSearchView();
    }

    @Override
    public void onStart() {
        super.onStart();

        if(mShouldSearchOnServer){
            // The flag is cleared before searching, so a later restart does not repeat the search.
            mShouldSearchOnServer = false;
            performSearch();
        }
    }

    private void performSearch(){
        String stringToSearch = getStringToSearch();
        // An empty string or a missing view drops the search for good, since onStart has already
        // cleared the flag.
        if(TextUtils.isEmpty(stringToSearch))
            return;

        if(getView() == null)
            return;

        getSearchTextView().setText(stringToSearch);
        onSearchButtonPressed();
    }

    @Override
    protected View createItemView(final Context context, Cursor cursor, final ViewGroup parent) {
        int itemLayoutId = R.layout.item_walk_in_customer_list;

        Bundle args = getArguments();
        if (args != null) {
            // A caller can swap in another row layout through this argument key, but the layout
            // must contain space_left, because bindView looks it up.
            itemLayoutId = args.getInt("ITEM_LAYOUT_ID_KEY", itemLayoutId);
        }

        return LayoutInflater.from(context).inflate(itemLayoutId, parent, false);
    }

    @Override
    protected void bindView(View view, Context context, Cursor cursor) {
        super.bindView(view, context, cursor);
        // A null parentCustomerId marks a top-level customer and hides the spacer; a sub-contact
        // shows it and so appears indented under its parent.
        int columnParentCustomerId = cursor.getColumnIndex("parentCustomerId");
        view.findViewById(R.id.space_left).setVisibility(cursor.isNull(columnParentCustomerId) ? View.GONE : View.VISIBLE);
    }

    @Override
    protected Cursor getDataCursor(String search) {
        // Sub-contacts are listed right after their parent customer
        String query = String.format(
            " SELECT " +
                " *, " +
                " CASE " +
                "   WHEN parentCustomerId IS NULL THEN id * 2 " +
                "   ELSE parentCustomerId * 2 + 1 " +
                " END sortColumn, " +
                " (SELECT COUNT(*) FROM DBCustomer b WHERE isdeleted = 0 AND b.id = a.parentCustomerId AND (%1$s)) parentInResult " +
            " FROM DBCustomer a " +
            " WHERE isDeleted = 0 AND (parentInResult OR (%1$s)) " +
            " ORDER BY sortColumn",
            TextUtils.isEmpty(search) ? "1" : search);

        // The search text is pasted into the SQL as a filter expression, so it must be a valid
        // expression over DBCustomer columns; empty means "1", which matches every row. A parent
        // sorts at id * 2 and its children at the parent's id * 2 + 1, so children follow the parent
        // (for parent 7: 14, then 15, 15). Rows with parentInResult set are kept even when they do not
        // match the filter themselves.
        SQLiteDatabase db = ActiveAndroid.getDatabase();
        // The caller gets an open cursor and closes it; the page below closes each cursor it
        // reads.
        return db.rawQuery(query, null);
    }

    public Cursor getSearchCursor(String stringToSearch){
         // The raw string is first turned into the SQL filter expression that getDataCursor pastes
         // into its query.
         return getDataCursor(searchSelectionFromSearchString(stringToSearch));
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    protected CursorFragment.CursorRequest getCursorRequest() {
        return null;
    }
}
