/*
 * Presents the modifier options list as a popup with a close button and passes a picked option on
 * to its own listener. The inner options fragment is pushed into a navigation fragment placed in
 * the popup's container, and this popup registers itself as the inner fragment's listener. Data
 * set here is forwarded to the inner fragment, and the modifier's name becomes the navigation
 * title once the view exists. Any selection closes the popup, whether or not a listener is set.
 */
package com.velmeren.UI.Modules.Restaurant.Subpages.Attributes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.Menu.DBMenuModifierOption;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class ModifierOptionsPopupFragment extends PopupFragment implements ModifierOptionsFragment.EventListener {

    public interface EventListener {
        void onOptionSelected(String selectedOption);
    }

    private EventListener mEventListener;
    private ModifierOptionsFragment mOptionsFragment = new ModifierOptionsFragment();
    private NavigationFragment mNavigationFragment = new NavigationFragment();

    private DBMenuModifierOption mModifierOption;

    public void setSelectedOption(String selectedOption) {
        mOptionsFragment.setSelectedOption(selectedOption);
    }

    /**
     * Forwards the data first so the inner list can build itself, then sets the title if the view
     * is already there.
     */
    public void setModifierOption(DBMenuModifierOption mModifierOption) {
        this.mModifierOption = mModifierOption;
        mOptionsFragment.setModifierOption(mModifierOption);

        invalidateView();
    }

    public void setEventListener(EventListener eventListener) {
        mEventListener = eventListener;
    }

    private void invalidateView() {
        // Before onViewCreated the title is skipped; onViewCreated calls this again.
        if (getView() == null || mModifierOption == null) {
            return;
        }
        mOptionsFragment.getNavigationItem().setTitle(mModifierOption.name);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        FontRobotoMediumGlyphButton closeButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mOptionsFragment.getNavigationItem().setLeftButton(closeButton);

        mOptionsFragment.setListener(this);
        // Pushed without animation so the list shows as the first screen when the popup opens.
        mNavigationFragment.pushFragmentAnimated(mOptionsFragment, false);

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.container, mNavigationFragment)
                .commit();

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        invalidateView();
    }

    @Override
    public void onOptionSelected(String selectedOption) {
        if (mEventListener != null) {
            mEventListener.onOptionSelected(selectedOption);
        }
        // The listener is notified before dismissal; null from the "none" row is passed through
        // unchanged.
        dismiss();
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.8f;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.33f;
    }
}
