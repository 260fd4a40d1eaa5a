/*
 * Hosts the gift card balance check inside a navigation stack whose bar carries a Cancel button.
 * The inner fragment is reset whenever this subpage appears, closes or is reset, and activation is
 * forwarded so a terminal-based check can start immediately. The inner reset does nothing while
 * that fragment has no view or is not visible, so these calls have no effect before its view is
 * shown.
 */
package com.velmeren.UI.Modules.Register.Subpages.GiftCard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class GiftCardBalanceContainerFragment extends RegisterSubPageFragment {

    /**
     * Both child fragments live as long as this container and are reused on every onCreateView.
     */
    private final NavigationFragment mGiftCardNavigation = new NavigationFragment();
    private final GiftCardBalanceFragment mGiftCardFragment = new GiftCardBalanceFragment();

    public GiftCardBalanceContainerFragment() {
        setTitleResId(R.string.ic_card_giftcard);
    }

    @Override
    public void resetToInitialState() {
        super.resetToInitialState();
        mGiftCardFragment.resetToInitialState();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_gift_card_balance_container, container, false);

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing goes through the override below, so Cancel also clears the entered code
                // and balance.
                notifyListenerOnCloseEvent();
            }
        });

        mGiftCardFragment.getNavigationItem().setTitle(R.string.register_subpage_gift_card);
        mGiftCardFragment.getNavigationItem().setLeftButton(cancelButton);
        // The navigation bar is made visible so the title and the Cancel button are shown.
        mGiftCardFragment.setNavigationBarVisible(true);

        mGiftCardNavigation.pushFragmentAnimated(mGiftCardFragment, false);

        getChildFragmentManager().beginTransaction()
                .replace(R.id.gift_card_container, mGiftCardNavigation)
                .commit();

        return view;
    }

    @Override
    protected void notifyListenerOnCloseEvent()
    {
        super.notifyListenerOnCloseEvent();
        // Resets after notifying, so the next opening starts from the default state.
        mGiftCardFragment.resetToInitialState();
    }

    @Override
    public void didAppear() {
        // Each appearance starts from an empty code and hidden balance.
        mGiftCardFragment.resetToInitialState();
    }

    @Override
    public void activated() {
        // In terminal mode this starts a balance check at once.
        mGiftCardFragment.activated();
    }
}
