/*
 * Wraps the installments form in a navigation stack that has a back button and a done button,
 * acting as a register sub page. The order given to this container is passed straight to the form.
 * Done copies the chosen plan into the order, tells the listener the installments data changed,
 * and closes. Back closes without writing anything.
 */
package com.velmeren.UI.Modules.Register.Subpages.Installments;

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

public class InstallmentsContainerFragment extends RegisterSubPageFragment {
    public interface EventListener extends RegisterSubPageFragment.EventListener {
        void onInstallmentsDataDidChange();
    }

    /**
     * Both children are created once with the container and reused each time its view is rebuilt.
     */
    private final NavigationFragment mInstallmentsNavigation = new NavigationFragment();
    private final InstallmentsFragment mInstallmentsFragment = new InstallmentsFragment();

    public InstallmentsContainerFragment() {
        this.setTitleResId(R.string.ic_work);
    }

    @Override
    public void selected() {
        super.selected();
        // Rebuilds the plan options each time the page is selected, so they reflect the current
        // order total and company settings.
        mInstallmentsFragment.invalidateView();
    }

    @Override
    public EventListener getListener() {
        // The cast assumes the assigned listener implements this EventListener.
        return (EventListener)super.getListener();
    }

    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);

        mInstallmentsFragment.setOrder(order);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_installments_container, container, false);

        // Buttons are built in code with theme style attributes and then placed in the form's
        // navigation item.
        FontRobotoMediumGlyphButton backButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        android.widget.Button doneButton = new Button(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListenerOnCloseEvent();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The form is written into the order before the listener is notified, so the
                // listener sees the new split number.
                mInstallmentsFragment.formToModel();
                notifyIntallmentsDataDidChange();
                notifyListenerOnCloseEvent();
            }
        });

        mInstallmentsFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mInstallmentsFragment.getNavigationItem().setTitle(R.string.installments);
        mInstallmentsFragment.getNavigationItem().setLeftButton(backButton);
        mInstallmentsFragment.getNavigationItem().setRightButton(doneButton);
        // Pushed without animation so the form is already in place when the navigation fragment is
        // attached.
        mInstallmentsNavigation.pushFragmentAnimated(mInstallmentsFragment, false);

        // Replacing the container on every view creation swaps in the same navigation instance
        // each time rather than stacking copies.
        getChildFragmentManager().beginTransaction()
                .replace(R.id.installments_container, mInstallmentsNavigation)
                .commit();

        return view;
    }

    private void notifyIntallmentsDataDidChange() {
        if (getListener() != null) {
            getListener().onInstallmentsDataDidChange();
        }
    }
}
