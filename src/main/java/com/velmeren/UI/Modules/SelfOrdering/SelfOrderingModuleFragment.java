/*
 * Runs the self-ordering kiosk flow inside its own child navigation stack: welcome screen, then
 * order-type selection (restaurants with eligible types only), then a restaurant or retail menu,
 * then checkout. The module is the listener for every step and pushes the next fragment itself.
 * Back pops one screen, while startOver and a new order pop to the welcome root. The outer
 * navigation bar is hidden, and holding a hidden area reveals it for a few seconds. The nested
 * DialogFragment supplies the exit permission and PIN texts.
 */
package com.velmeren.UI.Modules.SelfOrdering;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.activeandroid.query.Select;
import com.velmeren.Configuration.FullscreenDialogModule;
import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCompanyHour;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.DB.Models.DBOrderType;
import com.velmeren.DB.Models.DBProductService;
import com.velmeren.R;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.Modules.SelfOrdering.Checkout.SelfOrderingCheckoutFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.BaseMenuFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.Restaurant.RestaurantMenuFragment;
import com.velmeren.UI.Modules.SelfOrdering.Menu.Retail.RetailMenuFragment;
import com.velmeren.UI.Modules.SelfOrdering.Welcome.SelectOrderTypeFragment;
import com.velmeren.UI.Modules.SelfOrdering.Welcome.SelfOrderingWelcomeFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.DateUtil;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

public class SelfOrderingModuleFragment extends ModuleDetailFragment implements SelfOrderingWelcomeFragment.EventListener,
                                                                                SelectOrderTypeFragment.EventListener,
                                                                                BaseMenuFragment.EventListener,
                                                                                SelfOrderingCheckoutFragment.EventListener {
    /**
     * Inner stack owned by this module; the welcome fragment is pushed first, so popping to root
     * always lands on welcome.
     */
    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    /**
     * Bound to the main looper so the delayed reveal and hide runnables change views on the UI
     * thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The outer navigation fragment may be absent, so the bar is hidden (without animation)
        // only when there is one.
        NavigationFragment navigationFragment = getNavigationFragment();
        if (navigationFragment != null) {
            navigationFragment.setNavigationBarHiddenAnimated(true, false);
            navigationFragment.showDivider(false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_so_module, container, false);
        getChildFragmentManager()
                .beginTransaction()
                .replace(R.id.content_container, mNavigationFragment)
                .commit();
        setUpNavigationBar(rootView);
        SelfOrderingWelcomeFragment welcomeFragment = new SelfOrderingWelcomeFragment();
        welcomeFragment.setListener(this);
        // Pushed before anything else, which makes it the root that startOver and onStartNewOrder
        // return to.
        mNavigationFragment.pushFragmentAnimated(welcomeFragment, false);
        mNavigationFragment.setNavigationBarHiddenAnimated(true, false);
        mNavigationFragment.showDivider(false);
        return rootView;
    }

    @Override
    public void onWelcomeScreenClicked() {
        // Outside working hours the tap only shows a toast, and the kiosk stays on the welcome
        // screen.
        if(!DBCompanyHour.isWithinWorkingHours(DateUtil.now())) {
            ICAlertDialog.toastError(R.string.self_checkout_not_available_error);
            return;
        }

        // True when at least one order type is neither deleted nor disabled for self-ordering.
        boolean hasNonDeletedOrderTypes = new Select().from(DBOrderType.class)
                .where("isDeleted = 0 and isAvailableForSelfOrdering = 1")
                .exists();

        // Retail, or a restaurant with no eligible order type, skips the choice and opens the menu
        // with a null order type.
        if (DBCompany.getCurrentBusinessType().isRestaurant() && hasNonDeletedOrderTypes) {
            SelectOrderTypeFragment selectOrderTypeFragment = new SelectOrderTypeFragment();
            selectOrderTypeFragment.setListener(this);
            mNavigationFragment.pushFragmentAnimated(selectOrderTypeFragment, false);
        } else {
            showMenu(null);
        }
    }

    /**
     * Returns early when there is no outer navigation fragment or bar. Otherwise it relabels the
     * right button as exit and hides the bar until the hidden area is held.
     */
    private void setUpNavigationBar(View rootView) {
        final NavigationFragment navigationFragment = getNavigationFragment();
        if (navigationFragment == null) return;
        final View navigationBar = navigationFragment.getNavigationBar();
        if (navigationBar == null) return;

        Button rightButton = getNavigationItem().getRightButton();
        if (rightButton != null) {
            rightButton.setText(R.string.exit);
        }

        navigationBar.setVisibility(View.GONE);

        // Holding the hidden area for 5 seconds reveals the navigation bar for another 5 seconds
        rootView.findViewById(R.id.hiddenView)
                .setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Example: press at 0 ms schedules the reveal for 5000 ms, and a release
                        // at 3000 ms cancels it. Holding past 5000 ms shows the bar, and it hides
                        // again at 10000 ms.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            mHandler.postDelayed(showButtonRunnable, 5000);
                        } else if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Only the pending reveal is cancelled, so once the bar is shown the
                            // scheduled hide still runs after the finger lifts.
                            mHandler.removeCallbacks(showButtonRunnable);
                        }
                        // Consuming every event keeps this view receiving the rest of the gesture,
                        // including the ACTION_UP that cancels the reveal.
                        return true;
                    }

                    // Kept as fields of the listener so the same instance that was posted can be
                    // removed by removeCallbacks.
                    final Runnable showButtonRunnable = new Runnable() {
                        @Override
                        public void run() {
                            navigationBar.setVisibility(View.VISIBLE);
                            mHandler.postDelayed(hideButtonRunnable, 5000);
                        }
                    };

                    final Runnable hideButtonRunnable = new Runnable() {
                        @Override
                        public void run() {
                            navigationBar.setVisibility(View.GONE);
                        }
                    };
                });
    }

    @Override
    public void onOrderTypeSelected(DBOrderType orderType) {
        showMenu(orderType);
    }

    /**
     * The business type picks the menu class. Each call starts a new order and then applies the
     * order type, which is null when the type step was skipped.
     */
    private void showMenu(DBOrderType orderType) {
        BaseMenuFragment menuFragment;
        if (DBCompany.getCurrentBusinessType().isRestaurant()) {
            menuFragment = new RestaurantMenuFragment();
        } else {
            menuFragment = new RetailMenuFragment();
        }
        menuFragment.initWithNewOrder();
        menuFragment.setOrderType(orderType);
        menuFragment.setListener(this);
        mNavigationFragment.pushFragmentAnimated(menuFragment, false);
    }

    @Override
    public void onProductSelected(DBProductService product) {
        // Product taps need no action at module level.
        return;
    }

    @Override
    public void onBackNavigation() {
        mNavigationFragment.popFragmentAnimated(true);
    }

    @Override
    public void startOver() {
        mNavigationFragment.popToRootFragmentAnimated(true);
    }

    @Override
    public void onCheckOut(DBOrder order) {
        // An order with no items, or with items totalling 0, stays on the menu with a warning
        // instead of reaching checkout.
        if (order.getItems().isEmpty() || order.getCustomerTotal() == 0) {
            ICAlertDialog.toastMessage(R.string.empty_order_warning);
            return;
        }
        SelfOrderingCheckoutFragment checkoutFragment = new SelfOrderingCheckoutFragment();
        checkoutFragment.setOrder(order);
        checkoutFragment.setListener(this);
        mNavigationFragment.pushFragmentAnimated(checkoutFragment, false);
    }

    @Override
    public void onStartNewOrder() {
        // After popping to welcome, the welcome logic runs again, so the hours check and the
        // order-type choice apply to each new order.
        mNavigationFragment.popToRootFragmentAnimated(true);
        onWelcomeScreenClicked();
    }


    /**
     * Full-screen closable dialog configuration: exiting needs the self-checkout exit permission,
     * and the PIN prompt and error use the self-ordering texts.
     */
    public static class DialogFragment extends FullscreenDialogModule.ClosableCustomerFacingDialogFragment implements ICFragment.EventListener {

        @Override
        protected int getExitAccessPermission() {
            return DBAccessPermissionRules.ACCESS_EXIT_SELFCHECKOUT_APP;
        }

        @Override
        protected int getPinErrorText() {
            return R.string.user_has_no_permissions_to_exit_selfordering_mode;
        }

        @Override
        protected int getPinPromptText() {
            return R.string.enter_managers_pincode_to_exit_selfordering_mode;
        }
    }
}
