/*
 * Wraps the tips form in a navigation stack for a register sub-page and adds Cancel and Done
 * buttons to its navigation bar. An order given to setOrder is passed straight on to the inner
 * form. Done writes the form back into that order, tells the listener that tip data changed, then
 * asks to close. Cancel only asks to close, so the order keeps its previous tips. Each
 * onCreateView pushes the form onto the stack and places the stack in the tips_container view.
 */
package com.velmeren.UI.Modules.Register.Subpages.Tips;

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

public class TipsContainerFragment extends RegisterSubPageFragment {
    /**
     * Both inner fragments are made when this page is constructed, so setOrder can reach the form
     * before any view exists; the form skips filling itself until it has a view.
     */
    private final NavigationFragment mTipsNavigation = new NavigationFragment();
    private final TipsFragment mTipsFragment = new TipsFragment();

    /**
     * Any listener set on this page must implement this interface, because getListener casts the
     * base listener to it.
     */
    public interface EventListener extends RegisterSubPageFragment.EventListener {
        void onTipsDataDidChange();
    }

    public TipsContainerFragment(){
        setTitleResId(R.string.ic_attach_money);
    }

    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);
        mTipsFragment.setOrder(order);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_order_tips_container, container, false);

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(
                getActivity(),
                null,
                R.attr.ic_theme_cancelbutton_style);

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
                // Order matters here: the tips are written into the order before the listener is
                // notified, so the listener already sees the new tips when it reacts.
                mTipsFragment.formToModel();
                notifyTipsDataDidChange();

                notifyListenerOnCloseEvent();
            }
        });

        mTipsFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        mTipsFragment.getNavigationItem().setTitle(R.string.tips);
        mTipsFragment.getNavigationItem().setLeftButton(cancelButton);
        mTipsFragment.getNavigationItem().setRightButton(doneButton);

        // The form becomes the root of the stack without animation; this runs on every view
        // creation.
        mTipsNavigation.pushFragmentAnimated(mTipsFragment, false);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.tips_container, mTipsNavigation)
                .commit();

        return view;
    }

    private void notifyTipsDataDidChange(){
        // With no listener attached, the change notice is dropped and the tips stay written into
        // the order.
        if(getListener() != null){
            getListener().onTipsDataDidChange();
        }
    }
}
