/*
 * Hosts the order-type form in a navigation stack with cancel and done buttons. The title names
 * restaurant order types or shipping, depending on the business type. Done validates the form and
 * marks that order items should be updated. For non-restaurant businesses whose order holds items
 * with mixed shipping options, it first asks the user. Applying writes the form into the order,
 * closes the sub-page and then reports the new shipping to the listener.
 */
package com.velmeren.UI.Modules.Register.Subpages.OrderType;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.R;
import com.velmeren.UI.Modules.Register.Subpages.RegisterSubPageFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.FontRobotoMediumGlyphButton;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class OrderTypeContainerFragment extends RegisterSubPageFragment {
    private final NavigationFragment mOrderTypeNavigation = new NavigationFragment();
    private final OrderTypeFragment mOrderTypeFragment = new OrderTypeFragment();

    public OrderTypeContainerFragment() {
        setTitleResId(R.string.ic_local_shipping);
    }

    /**
     * Narrows the base listener to this class's EventListener. A listener on this page that does
     * not implement it makes this cast throw ClassCastException.
     */
    @Override
    public EventListener getListener() {
        return (EventListener)super.getListener();
    }

    @Override
    public void setOrder(DBOrder order) {
        super.setOrder(order);

        // Passed to the form so it edits the same order that this page reports on.
        mOrderTypeFragment.setOrder(order);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_order_type_container, container, false);

        FontRobotoMediumGlyphButton cancelButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_cancelbutton_style);
        Button doneButton = new FontRobotoMediumGlyphButton(getActivity(), null, R.attr.ic_theme_navigationdonebutton_style);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDoneClicked();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyListenerOnCloseEvent();
            }
        });

        int titleId = DBCompany.getCurrentBusinessType().isRestaurant() ? R.string.restaurant_order_type :
                R.string.register_subpage_shipping;

        mOrderTypeFragment.getNavigationItem().setTitle(titleId);
        mOrderTypeFragment.getNavigationItem().setLeftButton(cancelButton);
        mOrderTypeFragment.getNavigationItem().setRightButton(doneButton);
        mOrderTypeFragment.getNavigationItem().setRightPaddingDimenRes(R.dimen.zero);

        mOrderTypeNavigation.pushFragmentAnimated(mOrderTypeFragment, false);

        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.order_type_container, mOrderTypeNavigation)
                .commit();

        return rootView;
    }

    /**
     * Delegates straight to the form, with no validation and no listener notification.
     */
    public void setOrderType(DBOrderType orderType) {
        mOrderTypeFragment.setOrderType(orderType);
    }

    private void onDoneClicked() {
        final DBOrder order = getOrder();

        // A missing order or a failed validation leaves the page open with nothing changed.
        if (order != null && mOrderTypeFragment.validateItemValues()) {
            // Shared by the no-prompt path and both dialog buttons, so every route applies the
            // form, closes and notifies in the same order.
            final Runnable actionRunnable = new Runnable() {
                @Override
                public void run() {
                    mOrderTypeFragment.formToModel();

                    // Closing comes before the change notification, so the listener hears of the
                    // new shipping after the sub-page has been asked to close.
                    notifyListenerOnCloseEvent();

                    notifyListenerOfChange();
                }
            };

            // Item updating is on by default; only the first dialog listener below turns it off
            // before the form is applied.
            mOrderTypeFragment.setShouldUpdateItems(true);

            // The prompt appears only for non-restaurant businesses whose order already mixes
            // shipping options. For example, a restaurant order, or a store order whose items
            // share one option, applies at once with item updates on.
            if (!DBCompany.getCurrentBusinessType().isRestaurant() && order.hasItemsWithMixedShippingOptions()) {
                ICAlertDialog.confirm(R.string.app_general_please_confirm,
                        Integer.valueOf(R.string.shipping_confirm_update_items_prompt),
                        R.string.shipping_confirm_update_items_no,
                        R.string.shipping_confirm_update_items_yes,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Clears the flag so the form is applied without updating items.
                                mOrderTypeFragment.setShouldUpdateItems(false);

                                dialog.dismiss();

                                actionRunnable.run();
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Keeps the flag set, so items are updated as well.
                                dialog.dismiss();

                                actionRunnable.run();
                            }
                        }
                ).show();
            } else {
                actionRunnable.run();
            }
        }
    }

    private void notifyListenerOfChange() {
        // With no listener, the change is applied without any notification.
        if (getListener() != null) {
            getListener().onOrderShippingDidChange(getOrder());
        }
    }

    public interface EventListener extends RegisterSubPageFragment.EventListener {
        void onOrderShippingDidChange(DBOrder order);
    }
}
