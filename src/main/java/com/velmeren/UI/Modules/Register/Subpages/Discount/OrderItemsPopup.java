/*
 * Popup that wraps an OrderItemsFragment in a navigation stack, with a title, a Cancel button and
 * a Done button. Setters for the items and the maximum quantity go straight to the embedded
 * fragment, so they can be called before the popup is shown. Done passes the fragment's current
 * map to the listener and then dismisses; Cancel only dismisses.
 */
package com.velmeren.UI.Modules.Register.Subpages.Discount;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.PopupFragment;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.Map;

public class OrderItemsPopup extends PopupFragment {

    public interface EventListener {
        void onItemsSelected(Map<DBOrderItem, Integer> orderItems);
    }

    /**
     * Created together with the popup, so setters called before showing reach it; the same
     * instance is pushed each time the view is created.
     */
    private OrderItemsFragment mOrderItemsFragment = new OrderItemsFragment();
    private EventListener mEventListener;

    public void setOrderItems(Map<DBOrderItem, Integer> orderItems) {
        mOrderItemsFragment.setOrderItems(orderItems);
    }

    public void setEventListener(EventListener listener) {
        mEventListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.popup_order_items, container, false);

        NavigationFragment navigationFragment = new NavigationFragment();
        // The content fragment is pushed without animation, so it appears at once as the root of
        // the stack.
        navigationFragment.pushFragmentAnimated(mOrderItemsFragment, false);

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null,
                R.attr.ic_theme_cancelbutton_style);
        FontRobotoMediumGlyphButton doneButton = new FontRobotoMediumGlyphButton(getActivity(), null,
                R.attr.ic_theme_navigationdonebutton_style);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map passed here is the fragment's live map and holds every plus and minus
                // tap made since setOrderItems.
                if (mEventListener != null) {
                    mEventListener.onItemsSelected(mOrderItemsFragment.getOrderItems());
                }
                dismiss();
            }
        });

        // The navigation item is configured before the navigation fragment is committed below.
        mOrderItemsFragment.getNavigationItem().setTitle(R.string.select_order_items);
        mOrderItemsFragment.getNavigationItem().setLeftButton(cancelButton);
        mOrderItemsFragment.getNavigationItem().setRightButton(doneButton);
        mOrderItemsFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);

        // replace swaps out whatever the container holds, so re-creating the view does not stack
        // navigation fragments.
        getChildFragmentManager().beginTransaction().replace(R.id.container, navigationFragment).commit();

        return rootView;
    }

    public void setMaxQuantity(int maxQuantity) {
        mOrderItemsFragment.setMaxQuantity(maxQuantity);
    }

    @Override
    protected float getDisplayHeightPercent() {
        // Fraction reported for the popup's height; the width override below reports 0.44.
        return 0.66f;
    }

    @Override
    protected float getDisplayWidthPercent() {
        return 0.44f;
    }
}
