/*
 * Hosts the order-notes form inside a navigation stack and supplies its cancel and done buttons.
 * setOrder passes the order straight through to the form. onCreateView configures the form's
 * navigation bar, pushes the form onto the stack and attaches the stack to the notes container.
 * Cancel closes the sub-page without touching the order, while done writes the notes back only
 * after the form validates.
 */
package com.velmeren.UI.Modules.Register.Subpages.OrderNotes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBOrder;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class OrderNotesContainerFragment extends RegisterSubPageFragment {
    private final NavigationFragment mNotesNavigation = new NavigationFragment();
    private final OrderNotesFragment mNotesFragment = new OrderNotesFragment();

    public OrderNotesContainerFragment() {
        setTitleResId(R.string.ic_note_add);
    }

    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);

        // Forwarded so the form can fill itself from the order even if its view already exists.
        mNotesFragment.setOrder(order);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_notes_container, container, false);

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        Button doneButton = new Button(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListenerOnCloseEvent();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If validation fails, the page stays open and the order keeps its previous notes.
                if (!mNotesFragment.validateItemValues()) {
                    return;
                }

                mNotesFragment.formToModel();

                notifyListenerOnCloseEvent();
            }
        });

        // The navigation item is configured before the form is pushed, so the push sees the
        // finished title and buttons.
        mNotesFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mNotesFragment.getNavigationItem().setTitle(R.string.register_order_notes);
        mNotesFragment.getNavigationItem().setLeftButton(cancelButton);
        mNotesFragment.getNavigationItem().setRightButton(doneButton);

        // Pushed without animation because it is the first page placed on this stack.
        mNotesNavigation.pushFragmentAnimated(mNotesFragment, false);

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.notes_container, mNotesNavigation)
                .commit();

        return rootView;
    }
}
