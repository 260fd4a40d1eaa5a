/*
 * Lets the user record cash put into or taken out of the register drawer, by hosting a drawer
 * entry form inside a navigation stack. onCreateView builds a Done button for the form's
 * navigation bar and wires the layout's No Sale button. Both buttons end in
 * processDrawerEntryData, which reads the form, saves a DBDrawerEntry, clears the form and asks
 * the listener to close this subpage. Done saves only after the form validates; No Sale fills the
 * form itself and never runs validation.
 */
package com.velmeren.UI.Modules.Register.Subpages.Drawer.Entry;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBCashRegister;
import com.velmeren.DB.Models.DBDrawerEntry;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class DrawerEntryContainerFragment extends RegisterSubPageFragment {

    /**
     * Both child fragments are created once with this container and reused by every onCreateView,
     * so the form keeps its state across view recreation.
     */
    private final NavigationFragment mDrawerEntryNavigation = new NavigationFragment();
    private final DrawerEntryFragment mDrawerEntryFragment = new DrawerEntryFragment();

    public DrawerEntryContainerFragment() {
        setTitleResId(R.string.ic_inbox);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_drawer_entry_container, container, false);

        FontRobotoMediumGlyphButton doneButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
        Button noSaleButton = (Button)view.findViewById(R.id.noSaleButton);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // On a validation failure the form stays open and nothing is saved.
                if (!mDrawerEntryFragment.validateItemValues()) return;
                processDrawerEntryData();
            }
        });

        noSaleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setNoSale sets the amount to 0, which the form's NonZeroValidator would reject,
                // so this path never calls validateItemValues.
                mDrawerEntryFragment.setNoSale();
                ICAlertDialog.toastError(R.string.no_sale_message);

                // Delay the method call after the toast's popped
                Handler handler = new Handler();

                // After 700 ms the entry is saved and the subpage closes; the Handler posts to the
                // thread that created it, here the UI thread running the click.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        processDrawerEntryData();
                    }
                }, 700);
            }
        });

        mDrawerEntryFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mDrawerEntryFragment.getNavigationItem().setTitle(R.string.register_subpage_drawer_entry);
        mDrawerEntryFragment.getNavigationItem().setRightButton(doneButton);
        // The form becomes the root of the navigation stack without animation, and the navigation
        // fragment is then placed into drawer_entry_container as a child.
        mDrawerEntryNavigation.pushFragmentAnimated(mDrawerEntryFragment, false);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.drawer_entry_container, mDrawerEntryNavigation)
                .commit();
        return view;
    }

    private void processDrawerEntryData() {

        DBCashRegister cashRegister = DBCashRegister.getActiveCashRegister();
        DBDrawerEntry drawerEntry = new DBDrawerEntry();

        // With no active register nothing is saved, and the form keeps its values because
        // resetForm is not reached.
        if (cashRegister == null) {
            ICAlertDialog.error("Cannot save drawer entry: no active cash register");
            return;
        }

        // A cash-out entry is stored with a negated amount, for example 25.0 becomes -25.0, while
        // any other option keeps the entered sign.
        Double multiplier = mDrawerEntryFragment.getOption() == DBDrawerEntry.EntryOption.CashOut ? -1.0 : 1.0;

        drawerEntry.notes = mDrawerEntryFragment.getNotes();
        drawerEntry.amount = mDrawerEntryFragment.getAmount() * multiplier;
        drawerEntry.saveWithoutRelations();

        // The form is cleared before closing so the next opening starts empty.
        mDrawerEntryFragment.resetForm();

        notifyListenerOnCloseEvent();
    }
}
