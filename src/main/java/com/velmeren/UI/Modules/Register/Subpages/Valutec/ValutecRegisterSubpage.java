/*
 * Hosts the gift card operations form inside a navigation stack as a register sub-page, with a
 * Cancel button in its navigation bar that asks the listener to close. The inner fragment and its
 * button are made only on the first view creation and kept for later views. The stack is placed
 * into form_container each time a view is made. Each time the page appears, the form goes back to
 * its initial state.
 */
package com.velmeren.UI.Modules.Register.Subpages.Valutec;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class ValutecRegisterSubpage extends RegisterSubPageFragment {

    /**
     * The stack is made once with this page and holds the operations form across view rebuilds.
     */
    private final NavigationFragment mNavigationFragment = new NavigationFragment();

    private ValutecOperationsFragment mOperationsFragment;

    public ValutecRegisterSubpage() {
        setTitleResId(R.string.ic_card_giftcard);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_valutec_register_subpage, container, false);

        // The operations fragment is made with the first view, so didAppear must not run before
        // the first onCreateView or the field is null.
        if (mOperationsFragment == null) {
            mOperationsFragment = new ValutecOperationsFragment();
            mOperationsFragment.getNavigationItem().setTitle(R.string.register_subpage_valutec);

            FontRobotoMediumGlyphButton cancelBtn = new FontRobotoMediumGlyphButton(getActivity(),
                    null,
                    R.attr.ic_theme_cancelbutton_style);
            cancelBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyListenerOnCloseEvent();
                }
            });

            mOperationsFragment.getNavigationItem().setLeftButton(cancelBtn);

            // The push happens only on the first view, so rebuilding the view never adds the form
            // to the stack a second time.
            mNavigationFragment.pushFragmentAnimated(mOperationsFragment, false);
        }

        // This runs on every view creation and puts the same stack into the new form_container.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.form_container, mNavigationFragment)
                .commit();

        return view;
    }

    @Override
    public void didAppear() {
        // Each appearance clears the card numbers and result text and selects BalanceTransfer
        // again.
        mOperationsFragment.resetToInitialState();
    }
}
