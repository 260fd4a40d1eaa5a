/*
 * Hosts the inventory search page inside a navigation stack and wires up its toolbar buttons. The
 * constructor creates one navigation fragment and one search fragment, and both are kept for this
 * container's lifetime. onCreateView titles the search page, puts a cancel button on the left and
 * a search button on the right, registers this container as the page's listener, pushes the page
 * and commits the navigation stack into the search container. Cancel closes the subpage and then
 * stops and resets the search. The search button runs a search, and each state callback enables
 * that button or disables it while a search is loading.
 */
package com.velmeren.UI.Modules.Register.Subpages.SearchInventory;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class SearchInventoryContainerFragment extends RegisterSubPageFragment implements SearchInventoryFragment.EventListener {
    private final NavigationFragment mSearchNavigation;
    private final SearchInventoryFragment mSearchFragment;
    private String mSearchQuery;

    public SearchInventoryContainerFragment() {
        mSearchNavigation = new NavigationFragment();
        mSearchFragment = new SearchInventoryFragment();
        setTitleResId(R.string.ic_search);
    }

    public String getSearchQuery() { return mSearchQuery; }
    /**
     * The query is both kept here and forwarded; the child runs it at once if its view exists,
     * otherwise it holds the query until its own onCreateView.
     */
    public void setSearchQuery(String searchQuery) {
        mSearchQuery = searchQuery;
        mSearchFragment.setSearchQuery(mSearchQuery);
    }

    @Override
    public void resetToInitialState() {
        super.resetToInitialState();
        mSearchFragment.resetToInitialState();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search_inventory_container, container, false);

        // The title, buttons and listener are set on the child before it is pushed, so they are in
        // place when its page is shown.
        mSearchFragment.getNavigationItem().setTitle(R.string.register_subpage_search_inventory);

        initializeCancelButton();
        initializeSearchButton();

        mSearchFragment.setListener(this);

        // The page is pushed with animation off, before the navigation fragment itself is
        // committed into the layout.
        mSearchNavigation.pushFragmentAnimated(mSearchFragment, false);
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.search_container, mSearchNavigation)
                .commit();

        return view;
    }

    private void initializeCancelButton() {
        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(),
                null, R.attr.ic_theme_cancelbutton_style);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListenerOnCloseEvent();
            }
        });

        mSearchFragment.getNavigationItem().setLeftButton(cancelButton);
    }

    private void initializeSearchButton() {
        Button searchButton = new FontRobotoMediumGlyphButton(getActivity(), null,
                R.attr.ic_theme_navigationdonebutton_style);

        searchButton.setText(R.string.app_general_search);

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSearchFragment.runSearch();
            }
        });

        mSearchFragment.getNavigationItem().setRightButton(searchButton);
    }

    protected void notifyListenerOnCloseEvent() {
        // Closing is reported first, then any running request is stopped and the SKU, list and
        // state are cleared, so the page opens empty next time.
        super.notifyListenerOnCloseEvent();
        mSearchFragment.finishSearchIfNeeded();
        mSearchFragment.resetToInitialState();
    }

    @Override
    public void onStateChanged(SearchInventoryFragment.State state) {
        Button rightButton = mSearchFragment.getNavigationItem().getRightButton();
        if (rightButton != null) {
            // Only LOADING disables the search button; DEFAULT and RESULTS enable it again, so it
            // cannot be tapped while a request is pending.
            rightButton.setEnabled(state != SearchInventoryFragment.State.LOADING);
        }
    }
}
