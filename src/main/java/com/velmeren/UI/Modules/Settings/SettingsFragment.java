/*
 * Master-detail settings screen with one navigation stack for the settings list and a second one
 * for the selected page. Choosing a setting replaces the whole detail stack with a single new page
 * built by reflection. A nested sub-page replaces it the same way, with back and done buttons that
 * return to the parent page by choosing it again. On phones the detail container is revealed on
 * selection and hidden by the root activity's back button. Resume and pause are passed on to the
 * top detail page.
 */
package com.velmeren.UI.Modules.Settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.Configuration.Module;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.Settings.Detail.SettingsSubPageFragment;
import com.velmeren.UI.Modules.Settings.Master.SettingsMasterFragment;
import com.velmeren.UI.RootPage.RootActivity;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.UI.Shared.Controls.MaterialGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.Stack;

public class SettingsFragment extends ModuleDetailFragment implements SettingsMasterFragment.EventListener, SettingsSubPageFragment.EventListener {
    private View mDetailContainer;
    private final NavigationFragment mMasterNavigation = new NavigationFragment();
    private final NavigationFragment mDetailNavigation = new NavigationFragment();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the already built view on later calls, so the layout and both navigation
        // fragments are set up only once.
        if(view != null) return view;

        DBCompany company = DBCompany.currentCompany();

        view = inflater.inflate(R.layout.fragment_settings, container, false);
        mDetailContainer = view.findViewById(R.id.settings_detail_container);

        SettingsMasterFragment masterFragment = new SettingsMasterFragment();
        masterFragment.setListener(this);
        // Without a current company, the master title is set to null.
        masterFragment.getNavigationItem().setTitle(company != null ? company.name : null);
        mMasterNavigation.pushFragmentAnimated(masterFragment, false);

        // Uses two separate transactions, one per container; each replaces whatever fragment that
        // container held.
        getFragmentManager().beginTransaction().replace(R.id.settings_master_container, mMasterNavigation).commit();
        getFragmentManager().beginTransaction().replace(R.id.settings_detail_container, mDetailNavigation).commit();

        return view;
    }

    // SettingsMasterFragment.EventListener

    @Override
    public void onSettingsSelected(SettingsSubPageType subPageType) {
        // Only non-tablet devices toggle the detail container and install the back button here.
        if (!ICDevice.isTablet()) {
            mDetailContainer.setVisibility(View.VISIBLE);

            final RootActivity rootActivity = (RootActivity) getActivity();
            final Module.Type customersModuleType = Module.getTypeForCompany(Module.Type.CUSTOMERS);
            rootActivity.setUpBackButton(customersModuleType, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Resets the back button with a null listener, then hides the details again.
                    rootActivity.setUpBackButton(customersModuleType, null);
                    mDetailContainer.setVisibility(View.GONE);
                }
            });
        }

        try {
            // Each page needs an accessible no-argument constructor. If reflection fails, the
            // trace is printed and the detail stack is left unchanged.
            SettingsSubPageFragment fragment = subPageType.fragmentClass.newInstance();
            fragment.getNavigationItem().setTitle(subPageType.title);
            fragment.setListener(this);

            Stack<ICFragment> stack = new Stack<>();
            stack.add(fragment);
            // A fresh one-element stack replaces the entire detail history, so the new page has
            // nothing beneath it.
            mDetailNavigation.setFragmentsAnimated(stack, false);
        } catch (java.lang.InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onSettingsSubPageSelected(final SettingsSubPageType parentSubPageType, Class<? extends SettingsSubPageFragment> subPageClass, int subPageTitleId, Object userData) {
        final SettingsSubPageFragment fragment;
        try {
            fragment = subPageClass.newInstance();
            fragment.setUserData(userData);
            fragment.setListener(this);
        } catch (java.lang.InstantiationException | IllegalAccessException e) {
            // A sub-page that cannot be built is ignored silently.
            return;
        }

        fragment.getNavigationItem().setTitle(subPageTitleId);

        MaterialGlyphButton backButton = new MaterialGlyphButton(getActivity(), null, R.attr.ic_theme_backbutton_style);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back returns by reselecting the parent page, which rebuilds it as a new
                // instance, and then hides the keyboard.
                onSettingsSelected(parentSubPageType);
                SettingsFragment.this.hideKeyboard();
            }
        });

        FontRobotoMediumGlyphButton doneButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stays on the sub-page when save returns false.
                boolean saved = fragment.save();
                if (saved) {
                    onSettingsSelected(parentSubPageType);
                }
            }
        });

        fragment.getNavigationItem().setLeftButton(backButton);
        // The done button is attached only for pages that ask for it.
        fragment.getNavigationItem().setRightButton(fragment.isDoneButtonVisible() ? doneButton : null);
        fragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);

        Stack<ICFragment> stack = new Stack<>();
        stack.add(fragment);
        mDetailNavigation.setFragmentsAnimated(stack, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The detail page's lifecycle is forwarded by hand; with an empty detail stack, nothing is
        // called.
        ICFragment topFragment = mDetailNavigation.getTopFragment();
        if(topFragment != null) {
            topFragment.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        ICFragment topFragment = mDetailNavigation.getTopFragment();
        if(topFragment != null) {
            topFragment.onPause();
        }
    }
}
