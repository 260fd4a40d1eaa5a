/*
 * Adds a footer to a searchable cursor list that sends the user's query to a remote search and
 * shows that search's progress. The footer holds a search button, a progress bar, an error text
 * and an empty-result message. Each setter stores its value and calls invalidateView, which
 * redraws the footer and the surrounding controls from the stored state. Subclasses supply
 * listView, run the search in onSearchButtonPressed and move between Default and Loading through
 * setState.
 */
package com.velmeren.UI.Shared.Components.RemoteSearch;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import com.velmeren.isskit.UI.Components.SearchableCursorFragment;

public abstract class RemoteSearchCursorFragment extends SearchableCursorFragment implements RemoteSearchFooter.EventListener {
    public enum State {
        Default,
        Loading,
    }

    /**
     * Subclasses must assign this before onViewCreated runs, and only a ListView gets the footer
     * added.
     */
    protected AbsListView listView;
    protected RemoteSearchFooter searchFooter;

    private State mState;
    public State getState() {
        return mState;
    }
    public void setState(State state) {
        mState = state;
        invalidateView();
    }

    private String mSearchButtonTitle;
    public String getSearchButtonTitle() {
        return mSearchButtonTitle;
    }
    public void setSearchButtonTitle(String searchButtonTitle) {
        mSearchButtonTitle = searchButtonTitle;
        invalidateView();
    }

    private String mErrorMessage;
    public String getErrorMessage() {
        return mErrorMessage;
    }
    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
        invalidateView();
    }

    private boolean mSearchButtonEnabled;
    public boolean isSearchButtonEnabled() {
        return mSearchButtonEnabled;
    }
    public void setSearchButtonEnabled(boolean searchButtonEnabled) {
        // Unlike the other setters this does not redraw, so the change shows at the next
        // invalidateView.
        this.mSearchButtonEnabled = searchButtonEnabled;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        createAndSetFooterView();
        invalidateView();
    }

    protected void createAndSetFooterView() {
        searchFooter = new RemoteSearchFooter(getActivity());
        searchFooter.setListener(this);

        // With a null or non-ListView listView the footer is still created and updated but never
        // shown.
        if (listView instanceof ListView) {
            ((ListView)listView).addFooterView(searchFooter);
        }
    }

    private String mEmptyScreenMessage;
    public String getEmptyScreenMessage() {
        return mEmptyScreenMessage;
    }
    public void setEmptyScreenMessage(String emptyScreenMessage) {
        mEmptyScreenMessage = emptyScreenMessage;
        invalidateView();
    }

    /**
     * Returns until the footer exists, so setters called before onViewCreated only store their
     * values.
     */
    protected void invalidateView() {
        if (searchFooter == null) {
            return;
        }

        Button leftButton = getNavigationItem().getLeftButton();

        boolean isLoading = (getState() == State.Loading);

        searchFooter.button.setEnabled(!isLoading && isSearchButtonEnabled());
        searchFooter.button.setText(getSearchButtonTitle());

        searchFooter.progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);

        String errorMessage = getErrorMessage();
        // While loading the error text is blanked, but its visibility still follows whether an
        // error message is set.
        searchFooter.infoTextView.setText(isLoading ? "" : errorMessage);
        searchFooter.infoTextView.setVisibility(TextUtils.isEmpty(errorMessage) ? View.GONE : View.VISIBLE);

        String emptyScreenMessage = getEmptyScreenMessage();
        searchFooter.emptyResultTextView.setText(emptyScreenMessage);
        searchFooter.emptyResultView.setVisibility(TextUtils.isEmpty(emptyScreenMessage) ? View.GONE : View.VISIBLE);
        // A non-empty empty-screen message replaces the search button, hiding it in favour of that
        // message.
        searchFooter.button.setVisibility(!TextUtils.isEmpty(emptyScreenMessage) ? View.GONE : View.VISIBLE);

        // Loading locks the search field and the navigation's left button so the query cannot
        // change during a search.
        getSearchTextView().setEnabled(!isLoading);
        if (leftButton != null) {
            leftButton.setEnabled(!isLoading);
        }
    }

    @Override
    protected void onSearchQueryChanged(String query) {
        // An error from the previous search is cleared as soon as the query changes.
        setErrorMessage(null);
        super.onSearchQueryChanged(query);
    }

    @Override
    public abstract void onSearchButtonPressed();

    @Override
    protected abstract String searchSelectionFromSearchString(String searchString);
}
