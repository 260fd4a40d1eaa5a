/*
 * Builds the popup shell that both Astro popups share. On view creation it wraps the subclass's
 * content fragment in a new navigation stack and titles it with the subclass's string resource. It
 * places a cancel button that dismisses the popup on the left and the subclass's right button on
 * the right. Subclasses supply getTitleRes and getFragment and may override getRightButton. The
 * popup asks for full-screen UI flags and takes 60% of display width and 80% of height.
 */
package com.velmeren.UI.Modules.Register.Subpages.Astro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public abstract class AstroPopupBase extends PopupFragment {

    @Override
    protected int getActiveFragmentUiVisibility() {
        return ICDevice.fullScreenUiFlags();
    }

    @Override
    protected int getCheckUiVisibilityFlag() {
        return ICDevice.fullScreenUiCheckFlags();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent view is created first because the child transaction below replaces
        // R.id.container, which belongs to that view.
        View view = super.onCreateView(inflater, container, savedInstanceState);

        NavigationFragment navigationFragment = new NavigationFragment();

        Button leftButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        // Called on every view creation, so each override builds and wires its own button here.
        Button rightButton = getRightButton();
        ICFragment fragment = getFragment();
        // Title, zero right padding and both buttons go on the content fragment's own navigation
        // item before that fragment is pushed.
        fragment.getNavigationItem().setTitle(getTitleRes());
        fragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);
        fragment.getNavigationItem().setLeftButton(leftButton);
        fragment.getNavigationItem().setRightButton(rightButton);

        // Pushed with animation off as the root of the new stack; the stack is added through the
        // child fragment manager, so it belongs to this popup.
        navigationFragment.pushFragmentAnimated(fragment, false);
        getChildFragmentManager().beginTransaction().replace(R.id.container, navigationFragment).commit();

        return view;
    }

    protected abstract int getTitleRes();

    protected abstract ICFragment getFragment();

    /**
     * The default has the done-button style but no text or click listener; the subclasses add
     * those or hide it.
     */
    protected Button getRightButton() {
        return new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.6f;
    }

    @Override
    protected float getDisplayHeightPercent() {
        return 0.8f;
    }
}
