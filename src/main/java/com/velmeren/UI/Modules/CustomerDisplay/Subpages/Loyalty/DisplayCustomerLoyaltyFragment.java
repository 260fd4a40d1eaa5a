/*
 * Runs the customer-display loyalty flow as a small state machine. A phone number from the input
 * child fragment starts a customer search, and its callback picks the sign-up or info state. Each
 * setState redraws by pushing or popping child fragments inside a nested NavigationFragment.
 * Results go to the host through EventListener and to the display client through
 * CustomerDisplayClient, and every send carries the mOrderInfo given to setOrderInfo. The running
 * search is held so a new search or reset aborts it, and the success and info screens close
 * themselves through a runnable posted on the root view.
 */
package com.velmeren.UI.Modules.CustomerDisplay.Subpages.Loyalty;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import com.activeandroid.query.Delete;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.CustomerSearchSyncManager;
import com.velmeren.Syncronization.Specific.CustomerSearchTask;
import com.velmeren.Syncronization.Specific.Sumup.GetSumupBalanceTask;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.DisplayPhoneNumberInputFragment;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * {@link ICFragment} used on the customer display in order to show loyalty program details
 */
public class DisplayCustomerLoyaltyFragment extends ICFragment implements DisplayPhoneNumberInputFragment.EventListener, DisplayLoyaltySignUpFragment.EventListener {

    /**
     * The three child fragments are created once with this fragment and reused when its view is
     * recreated; onCreateView pushes the input fragment only when the navigation stack is empty.
     */
    private final NavigationFragment mNavigationFragment = new NavigationFragment();
    private final DisplayPhoneNumberInputFragment mPhoneNumberInputFragment = new DisplayPhoneNumberInputFragment();
    private final DisplayLoyaltySignUpFragment mSignUpFragment = new DisplayLoyaltySignUpFragment();

    /**
     * Drives invalidateView; it can change while there is no view and is then applied on the next
     * redraw.
     */
    @State
    private int mState = STATE_PHONE_INPUT;

    private View mNavigationContainer;
    private View mProgressBar;

    /**
     * Non-null only while a search runs; every success and error path of the search callback
     * clears it, and cancelCurrentSearch aborts it first.
     */
    @Nullable
    private CustomerSearchSyncManager mCustomerSearchSyncManager;

    /**
     * Kept because the search callback gets no phone number; it is also copied into
     * OrderCustomerInfo.cellPhone for the display client.
     */
    private String mLastSearchedPhoneNumber;
    private OrderInfo mOrderInfo;

    /**
     * Posted by dismissAfter; returns to phone input and tells the host the welcome message was
     * closed.
     */
    private final Runnable mOnCloseWelcomeMessageRunnable = new Runnable() {
        @Override
        public void run() {
            reset();
            if (getListener() != null) {
                getListener().onCloseWelcomeMessage();
            }
        }
    };

    /**
     * The search result is not taken from data but read back from the local customer table by
     * phone number, so the search must have stored its matches before onSuccess runs.
     */
    private final Callback<Object> mCustomersSearchCallback = new Callback<Object>() {
        @Override
        public void onSuccess(Object data) {
            DBCustomer customer = DBCustomer.findByCellPhone(String.valueOf(mLastSearchedPhoneNumber));
            // Loyalty is tied to the parent account when the found customer has one, otherwise to
            // the customer itself.
            final DBCustomer parentCustomer = customer != null ? customer.getParentOrSelf() : null;

            // For Sumup the balance is fetched even when no local customer matched, with a null
            // customer id and only the phone number.
            if (DBLoyaltyProgram.isSumup()) {
                Integer customerId = parentCustomer != null ? parentCustomer.id : null;
                new GetSumupBalanceTask(customerId, mLastSearchedPhoneNumber, true, new Callback<CustomerInfo.LoyaltyInfo>() {
                    @Override
                    public void onSuccess(CustomerInfo.LoyaltyInfo loyaltyBalance) {
                        // A null balance means the phone has no loyalty account, so the sign-up
                        // screen is shown.
                        if (loyaltyBalance == null) {
                            setState(STATE_LOYALTY_SIGN_UP);
                            mCustomerSearchSyncManager = null;
                        } else {
                            // Without a local customer the info is built from the phone alone; the
                            // (Double) cast selects the points constructor rather than the
                            // CustomerInfo one.
                            final DBOrder.OrderCustomerInfo orderCustomerInfo =
                                    parentCustomer == null ?
                                            new DBOrder.OrderCustomerInfo((Double) null) :
                                            new DBOrder.OrderCustomerInfo(new CustomerInfo(parentCustomer, null));
                            orderCustomerInfo.cellPhone = mLastSearchedPhoneNumber;

                            setState(STATE_LOYALTY_INFO);
                            CustomerInfo customerInfo = parentCustomer == null ?
                                    new CustomerInfo(orderCustomerInfo) :
                                    new CustomerInfo(parentCustomer, orderCustomerInfo);
                            if (getListener() != null) {
                                getListener().onCustomerSelected(customerInfo);
                            }

                            // The display client gets the raw info when no local customer exists,
                            // otherwise the customer record.
                            if (parentCustomer == null) {
                                CustomerDisplayClient.getInstance().sendCustomerInfo(mOrderInfo, orderCustomerInfo);
                            } else {
                                CustomerDisplayClient.getInstance().sendCustomer(mOrderInfo, parentCustomer);
                            }

                            mSignUpFragment.setCustomerInfo(customerInfo);
                            mCustomerSearchSyncManager = null;
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        ICAlertDialog.toastError(R.string.error_cd_loyalty_customer_search);
                        setState(STATE_PHONE_INPUT);
                        mCustomerSearchSyncManager = null;
                    }
                }).execute();
            } else {
                // Outside Sumup the choice rests only on whether a local customer was found: none
                // means sign-up, one means info.
                if (parentCustomer == null) {
                    setState(STATE_LOYALTY_SIGN_UP);
                } else {
                    setState(STATE_LOYALTY_INFO);
                    CustomerInfo customerInfo = new CustomerInfo(parentCustomer, null);
                    if (getListener() != null) {
                        getListener().onCustomerSelected(customerInfo);
                    }
                    CustomerDisplayClient.getInstance().sendCustomer(mOrderInfo, parentCustomer);
                    mSignUpFragment.setCustomerInfo(customerInfo);
                }
                mCustomerSearchSyncManager = null;
            }
        }

        @Override
        public void onError(Exception e) {
            ICAlertDialog.toastError(R.string.error_cd_loyalty_customer_search);
            setState(STATE_PHONE_INPUT);
            mCustomerSearchSyncManager = null;
        }
    };

    /**
     * Also forwarded to the sign-up fragment so both send messages for the same order.
     */
    public void setOrderInfo(OrderInfo orderInfo){
        mOrderInfo = orderInfo;
        mSignUpFragment.setOrderInfo(orderInfo);
    }

    /**
     * The search is aborted even without a view, but the pending close is only removed and the
     * state only reset when a view exists.
     */
    public void reset() {
        cancelCurrentSearch();

        View rootView = getView();
        if (rootView == null) {
            return;
        }

        rootView.removeCallbacks(mOnCloseWelcomeMessageRunnable);
        setState(STATE_PHONE_INPUT);
    }

    public void setShowCloseButton(boolean showCloseButton) {
        mPhoneNumberInputFragment.setShowCloseButton(showCloseButton);
    }

    private void cancelCurrentSearch() {
        if (mCustomerSearchSyncManager != null) {
            mCustomerSearchSyncManager.abort();
            mCustomerSearchSyncManager = null;
        }
    }

    /**
     * The activity notification is sent only on a change into phone input; for example, reset
     * while already in phone input sends nothing.
     */
    private void setState(@State int state) {
        if (this.mState != state && state == STATE_PHONE_INPUT) {
            CustomerDisplayClient.getInstance().sendUserActivityNotification(mOrderInfo, true);
        }
        mState = state;
        invalidateView();
    }

    public @State int getState() {
        return mState;
    }

    /**
     * Removing first keeps at most one close pending; the delay is in milliseconds, and nothing is
     * posted without a view.
     */
    private void dismissAfter(int delay) {
        View rootView = getView();
        if (rootView != null) {
            rootView.removeCallbacks(mOnCloseWelcomeMessageRunnable);
            rootView.postDelayed(mOnCloseWelcomeMessageRunnable, delay);
        }
    }

    private void showLoyaltySignUp() {
        pushFragment(mSignUpFragment);
        mSignUpFragment.setState(DisplayLoyaltySignUpFragment.STATE_SIGN_UP);
    }

    /**
     * A fresh sign-up shows its success page for 30000 ms, existing loyalty info for 15000 ms,
     * before the close runnable fires.
     */
    public void showLoyaltySuccess(boolean isSignUp) {
        pushFragment(mSignUpFragment);
        mSignUpFragment.setState(isSignUp ? DisplayLoyaltySignUpFragment.STATE_SUCCESS : DisplayLoyaltySignUpFragment.STATE_INFO);
        dismissAfter(isSignUp ? 30000 : 15000);
    }

    /**
     * A null customer clears the stored phone, returns to input and sends an empty customer info
     * so host and display drop the customer.
     */
    public void showLoyaltyInfo(CustomerInfo customerInfo) {
        mSignUpFragment.setCustomerInfo(customerInfo);
        if (customerInfo == null) {
            mLastSearchedPhoneNumber = null;
            reset();
            notifyLoyaltyInfoChanged(null);
        } else {
            setState(STATE_LOYALTY_INFO);
        }
    }

    /**
     * reset runs first so an earlier search is aborted and a pending close removed before the
     * progress state is shown.
     */
    public void showLoading() {
        reset();
        setState(STATE_IN_PROGRESS);
    }

    /**
     * Needs the views found in onCreateView; both callers only reach it once a view exists.
     */
    private void showProgressBar(boolean show) {
        mNavigationContainer.setVisibility(show ? View.GONE : View.VISIBLE);
        mProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The listener is set on each push; the push is skipped when the fragment is already on top,
     * so repeated redraws do not stack duplicates.
     */
    private void pushFragment(ICFragment fragment) {
        fragment.setListener(this);
        if (mNavigationFragment.getTopFragment() != fragment) {
            mNavigationFragment.pushFragmentAnimated(fragment, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_loyalty, container, false);
        mNavigationContainer = view.findViewById(R.id.loyalty_container);
        mProgressBar = view.findViewById(R.id.loyalty_progress_bar);

        mPhoneNumberInputFragment.setLogoRes(R.drawable.customer_loyalty_star);
        mNavigationFragment.setNavigationBarHiddenAnimated(true, false);
        mNavigationFragment.showDivider(false);

        // When the view is recreated the stack already holds fragments, so it is popped back to
        // the input root instead of pushing again.
        if (mNavigationFragment.getFragments().empty()) {
            pushFragment(mPhoneNumberInputFragment);
        } else {
            mNavigationFragment.popToRootFragmentAnimated(false);
        }
        getChildFragmentManager().beginTransaction()
                .replace(R.id.loyalty_container, mNavigationFragment)
                .commit();

        return view;
    }

    private void invalidateView() {
        if (getView() == null) {
            return;
        }

        // The phone input is cleared on every redraw, whatever the state.
        mPhoneNumberInputFragment.clear();

        // STATE_IN_PROGRESS has no case; only the progress bar below reflects it.
        switch (mState) {
            case STATE_PHONE_INPUT:
                mPhoneNumberInputFragment.invalidate();
                mNavigationFragment.popToRootFragmentAnimated(false);
                break;
            case STATE_LOYALTY_SIGN_UP:
                showLoyaltySignUp();
                break;
            // Success and info both use the sign-up fragment and differ only in its sub-state and
            // the close delay.
            case STATE_LOYALTY_SUCCESS:
                showLoyaltySuccess(true);
                break;
            case STATE_LOYALTY_INFO:
                showLoyaltySuccess(false);
                break;
        }

        showProgressBar(mState == STATE_IN_PROGRESS);
    }

    @Override
    public void onResume() {
        super.onResume();
        showProgressBar(mState == STATE_IN_PROGRESS);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Becoming visible again always starts over at phone input.
        if (!hidden) {
            setState(STATE_PHONE_INPUT);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            setState(STATE_PHONE_INPUT);
        }
    }

    @Override
    public void onPhoneEntered(String phoneNumber) {
        // Numbers shorter than 10 characters are ignored without any state change.
        if (phoneNumber.length() < 10) {
            return;
        }

        mLastSearchedPhoneNumber = phoneNumber;

        setState(STATE_IN_PROGRESS);

        // Synergy needs no search: phone-only info is sent at once, and the progress state stays
        // until another call here changes it.
        if (DBLoyaltyProgram.isSynergy()) {
            notifyLoyaltyInfoChanged(null);
        } else {
            // In the customer display app config all local customers are deleted first, so the
            // lookup in the search callback finds only what this search stored.
            if(Settings.isCustomerDisplayAppConfig()) {
                new Delete().from(DBCustomer.class).execute();
            }

            cancelCurrentSearch();
            this.mCustomerSearchSyncManager = CustomerSearchSyncManager.performCustomerSearch(
                    CustomerSearchTask.prepareParams(phoneNumber, CustomerSearchTask.SearchFilter.Phone),
                    mCustomersSearchCallback
            );
        }
    }

    /**
     * A null argument becomes an empty info; the host gets it wrapped in CustomerInfo, the display
     * client gets it raw, and the sign-up fragment's customer is cleared.
     */
    private void notifyLoyaltyInfoChanged(@Nullable DBOrder.OrderCustomerInfo orderCustomerInfo) {
        if (orderCustomerInfo == null) {
            orderCustomerInfo = new DBOrder.OrderCustomerInfo();
        }
        orderCustomerInfo.cellPhone = mLastSearchedPhoneNumber;

        if (getListener() != null) {
            getListener().onCustomerSelected(new CustomerInfo(orderCustomerInfo));
        }

        CustomerDisplayClient.getInstance().sendCustomerInfo(mOrderInfo, orderCustomerInfo);
        mSignUpFragment.setCustomerInfo(null);
    }

    @Override
    public void onPhoneEntering() {
        // Typing sends false; closing the input or declining sign-up sends true.
        CustomerDisplayClient.getInstance().sendUserActivityNotification(mOrderInfo, false);
    }

    @Override
    public void onClosePhoneNumberInput() {
        if (getListener() != null) {
            getListener().onCloseLoyalty();
        }
        CustomerDisplayClient.getInstance().sendUserActivityNotification(mOrderInfo, true);
    }

    @Override
    public void onLoyaltySignUpPressed() {
        setState(STATE_LOYALTY_SUCCESS);

        // Sumup sign-ups carry null points, others start at 0.0.
        final Double loyaltyPoints = DBLoyaltyProgram.isSumup() ? null : 0.0;
        notifyLoyaltyInfoChanged(new DBOrder.OrderCustomerInfo(loyaltyPoints));
    }

    @Override
    public void onLoyaltySignUpDeclined() {
        setState(STATE_PHONE_INPUT);
        // An empty customer info clears the customer shown on the display.
        CustomerDisplayClient.getInstance().sendCustomerInfo(mOrderInfo, new DBOrder.OrderCustomerInfo());
        CustomerDisplayClient.getInstance().sendUserActivityNotification(mOrderInfo, true);
    }

    @Override
    public void onLoyaltySignUpDismiss() {
        // A zero delay still posts the close runnable rather than running it directly.
        dismissAfter(0);
    }

    /**
     * The cast requires the host's listener to implement this fragment's EventListener.
     */
    @Override
    public EventListener getListener() {
        return (EventListener) super.getListener();
    }

    /**
     * Restricts mState and setState arguments to the five constants below.
     */
    @IntDef({STATE_IN_PROGRESS, STATE_PHONE_INPUT, STATE_LOYALTY_SIGN_UP, STATE_LOYALTY_SUCCESS, STATE_LOYALTY_INFO})
    @Retention(RetentionPolicy.SOURCE)
    public @interface State {
    }

    public static final int STATE_IN_PROGRESS = 0;
    public static final int STATE_PHONE_INPUT = 1;
    public static final int STATE_LOYALTY_SIGN_UP = 2;
    public static final int STATE_LOYALTY_SUCCESS = 3;
    public static final int STATE_LOYALTY_INFO = 4;

    public interface EventListener extends ICFragment.EventListener {
        void onCloseWelcomeMessage();

        void onCustomerSelected(CustomerInfo customer);

        void onCloseLoyalty();
    }

}
