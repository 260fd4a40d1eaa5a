/*
 * Hosts the menu browser as a register subpage, with a close button that reports a close event.
 * The constructor sets the subpage title, and onCreateView wraps the menu fragment in a navigation
 * fragment placed in the search container. Callers attach their product-selection listener through
 * setMenuFragmentListener, which forwards it straight to the menu fragment.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class MenuContainerFragment extends RegisterSubPageFragment {

    private NavigationFragment mMenuNavigation = new NavigationFragment();
    private MenuFragment mMenuFragment = new MenuFragment();

    public MenuContainerFragment() {
        setTitleResId(R.string.ic_search);
    }

    public void setMenuFragmentListener(MenuFragment.EventListener eventListener) {
        mMenuFragment.setEventListener(eventListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search_inventory_container, container, false);

        FontRobotoMediumGlyphButton closeButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Close goes through the inherited notification rather than dismissing anything
                // here.
                notifyListenerOnCloseEvent();
            }
        });

        mMenuFragment.getNavigationItem().setTitle(R.string.register_subpage_menu);
        mMenuFragment.getNavigationItem().setLeftButton(closeButton);

        // Pushed without animation so the menu is the navigation's root screen when the subpage
        // appears.
        mMenuNavigation.pushFragmentAnimated(mMenuFragment, false);

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.search_container, mMenuNavigation)
                .commit();

        return v;
    }

    @Override
    protected void notifyListenerOnCloseEvent() {
        // Adds no behaviour; the parent's version does the notification.
        super.notifyListenerOnCloseEvent();
    }
}
