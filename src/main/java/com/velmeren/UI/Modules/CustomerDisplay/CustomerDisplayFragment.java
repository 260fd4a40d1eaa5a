/*
 * Runs the customer-facing screen. It binds to DisplayNetworkingService, listens for sticky
 * order-info broadcasts, and after each change calls invalidateView to choose what fills the
 * content container: the networking screen, the start screen, a modal step (tips, waiver,
 * signature, receipt or message) or the register view. A right-hand container holds the loyalty
 * fragment, whose visibility setLoyaltyVisibility controls together with the number-pad setting.
 * Customer choices from child screens go to the server through CustomerDisplayClient, and the
 * progress overlay stays up until the next order info arrives. A static cache keeps the loyalty
 * choice across view recreation: it is written on disconnect and read back on connect.
 */
package com.velmeren.UI.Modules.CustomerDisplay;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayClient;
import com.velmeren.Helpers.Sockets.Protocol.JSON.CustomerDisplay.CustomerDisplayServer;
import com.velmeren.Helpers.UpdateHelper;
import com.velmeren.R;
import com.velmeren.UI.Modules.CustomerDisplay.Order.CustomerInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.OrderInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Order.WaiverInfo;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.DisplayMessageFragment;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.DisplayOrderCompleteFragment;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.DisplayReceiptFragment;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.DisplaySignatureFragment;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.DisplayStartFragment;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.Loyalty.DisplayCustomerLoyaltyFragment;
import com.velmeren.UI.Modules.CustomerDisplay.Subpages.Register.DisplayRegisterFragment;
import com.velmeren.UI.Modules.ModuleDetailFragment;
import com.velmeren.UI.RootPage.Info.InfoPopUpWindow;
import com.velmeren.UI.Shared.Tips.TipsFragment;
import com.velmeren.UI.Shared.Waivers.WaiverFragment;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;
import com.velmeren.isskit.UI.Components.Navigation.NavigationFragment;

import java.util.List;

import com.velmeren.isskit.Helpers.Updater;
public class CustomerDisplayFragment extends ModuleDetailFragment implements TipsFragment.EventListener, WaiverFragment.EventListener, DisplayCustomerLoyaltyFragment.EventListener, DisplayNetworkingService.EventListener, DisplayRegisterFragment.EventListener, DisplayReceiptFragment.EventListener, DisplaySignatureFragment.EventListener, ServiceConnection
{
	/**
	 * Right-hand container for the loyalty fragment; the layout listener in onCreateView sets its
	 * width to half its height.
	 */
	private View mRightContainerLayout;

	private UpdateHelper mUpdateHelper;

	/**
	 * Requested loyalty state only; the container is actually visible only when
	 * DBCustomerDisplay.showNumberPad() is also true.
	 */
	private boolean mLoyaltyVisible;
    /**
     * Static, so it outlives this instance: onServiceDisconnected copies mLoyaltyVisible here and
     * onServiceConnected applies it again.
     */
    private static boolean sLoyaltyVisibleCache;

	/**
	 * Replaced by a fresh instance on every showLoyaltyFragment call, so loyalty state is dropped
	 * for each new view and each new order.
	 */
	private DisplayCustomerLoyaltyFragment mLoyaltyFragment = new DisplayCustomerLoyaltyFragment();
    /**
     * Kept for the whole order so the register screen is not rebuilt on each update; replaced when
     * a different order id arrives.
     */
    private DisplayRegisterFragment mRegisterMasterFragment = new DisplayRegisterFragment();
	/**
	 * Last fragment put in the content container; showFragment compares by identity, so only a
	 * different instance triggers a transaction.
	 */
	private ICFragment mCurrentFragment;

	/**
	 * Last accepted order; null until the first broadcast is handled.
	 */
	private OrderInfo mOrderInfo;
	/**
	 * Null while unbound; invalidateView does nothing in that state.
	 */
	private DisplayNetworkingService mNetworkingService;

    /**
     * Set by onOrderComplete and cleared for a new order or any state other than RECEIPT, so the
     * order-complete screen replaces the receipt choice only within the current receipt step.
     */
    private boolean mReceiptOptionSelected;

    /**
     * Passed to UpdateHelper so that closing its dialogs returns the screen to fullscreen.
     */
    private DialogInterface.OnDismissListener mOnAlertDialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            restoreFullscreenMode();
        }
    };

    private View mProgressLayout;

	@Override
	public void onResume() {
		super.onResume();
		invalidateView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_display_module, container, false);

        mRightContainerLayout = view.findViewById(R.id.right_container_layout);
        // Example: a container 800 px high gets a width of 400 px. The listener stays registered
        // until getView() is available and the height is positive, so earlier layout passes apply
        // the width again.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                ViewGroup.LayoutParams layoutParams = mRightContainerLayout.getLayoutParams();
                layoutParams.width = mRightContainerLayout.getHeight() / 2;
                mRightContainerLayout.setLayoutParams(layoutParams);
                if (getView() != null && mRightContainerLayout.getHeight() > 0) {
                    getView().getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });

        mProgressLayout = view.findViewById(R.id.progress_bar_layout);

        // Hides the navigation bar immediately, without animation.
        NavigationFragment navigationFragment = getNavigationFragment();
        if (navigationFragment != null) {
            navigationFragment.setNavigationBarHiddenAnimated(true, false);
            navigationFragment.showDivider(false);
        }
        showLoyaltyFragment();

        // Silent update check only in the display app configuration.
        if (Settings.isDisplayAppConfig()) {
            UpdateHelper.checkForUpdatesSilently();
        }

        mUpdateHelper = new UpdateHelper(getActivity(), mOnAlertDialogDismissListener);

        final View hiddenView = view.findViewById(R.id.hiddenView);
        // Outside the customer display configuration the long press returns false, so it is not
        // consumed and no popup opens.
        hiddenView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (!Settings.isCustomerDisplayAppConfig()) {
                    return false;
                }

                final InfoPopUpWindow popUpWindow = showInfoPopUp(hiddenView);

                // Closes the popup after 10000 ms (10 s); the popup is null if the view was
                // already gone.
                hiddenView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (popUpWindow != null) {
                            popUpWindow.dismiss();
                        }

                    }
                }, 10000);

                return true;
            }
        });
        return view;
	}

	/**
	 * commitAllowingStateLoss lets this run even after the state has been saved; the listener is
	 * attached to the new instance after the commit.
	 */
	private void showLoyaltyFragment() {
        mLoyaltyFragment = new DisplayCustomerLoyaltyFragment();

        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
		ft.replace(R.id.right_container, mLoyaltyFragment);
        ft.commitAllowingStateLoss();

        mLoyaltyFragment.setListener(this);
    }

	/**
	 * Replaces the content container with a fade and records the fragment so that showing the same
	 * instance again does nothing.
	 */
	private void showFragment(ICFragment fragment) {
        if (mCurrentFragment == fragment) {
            return;
        }
        mCurrentFragment = fragment;

		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.animator.fade_in, R.animator.fade_out);
		ft.replace(R.id.content_container, fragment);
        ft.commitAllowingStateLoss();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// Applies the stored loyalty flag to the freshly inflated container before the service
		// connects.
		boolean showLoyalty = mLoyaltyVisible && DBCustomerDisplay.showNumberPad();
		mRightContainerLayout.setVisibility(showLoyalty ? View.VISIBLE : View.GONE);

		// Binding is asynchronous; onServiceConnected later fills the screen.
		DisplayNetworkingService.bindToService(getActivity(), this);
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();

		// A null component name marks a local teardown, which is the only case in which
		// onServiceDisconnected unbinds; it also saves the loyalty cache.
		onServiceDisconnected(null);
	}

    private InfoPopUpWindow showInfoPopUp(View targetView) {
        if (getView() == null) {
            return null;
        }
        InfoPopUpWindow popUpWindow = new DisplayInfoPopUpWindow(getActivity(), getView());
        // The hosting activity must implement InfoPopUpWindow.EventListener, otherwise this cast
        // throws ClassCastException.
        popUpWindow.setListener((InfoPopUpWindow.EventListener)this.getActivity());
        popUpWindow.showAsDropDown(targetView);
        return popUpWindow;
    }

	public void invalidateView()
	{
		// Until the activity, the view and the service all exist, the current screen is left as it
		// is.
		if (getActivity() == null || getView() == null || mNetworkingService == null)
        {
            return;
        }

		// Only service state 0 leads to order screens; any other value shows the networking
		// screen.
		boolean showStart = mNetworkingService.getState() == 0;
        // Close button is on by default; only the start-screen branch below turns it off.
        mLoyaltyFragment.setShowCloseButton(true);

		if (!showStart)
		{
            // Guard keeps the networking screen from being rebuilt and loyalty from being reset on
            // every state change while not ready.
            if (!(mCurrentFragment instanceof DisplayNetworkingFragment)) {
                showFragment(new DisplayNetworkingFragment());
                setLoyaltyVisibility(false);
            }
		}
        else if (!showModalFragmentIfNeeded(mOrderInfo) && !showRegisterFragmentIfNeeded(mOrderInfo)) {
            showFragment(new DisplayStartFragment());
            setLoyaltyVisibility(true);
            mLoyaltyFragment.setShowCloseButton(false);
        }

        restoreFullscreenMode();
	}

	@Override
	public void onConnectionStateChanged() {
		invalidateView();
	}

	@Override
	public void onEnterLoyaltyNumberPressed()
	{
		setLoyaltyVisibility(true);
		mLoyaltyFragment.reset();
	}

	@Override
	public void onLoyaltyInfoRequestStarted()
	{
		setLoyaltyVisibility(true);
		mLoyaltyFragment.showLoading();
	}

	@Override
	public void onLoyaltyInfoRequestCompleted(CustomerInfo customerInfo)
	{
		setLoyaltyVisibility(true);
		mLoyaltyFragment.showLoyaltyInfo(customerInfo);
	}

    @Override
    public void onTipAmountSelected(double tipAmount)
    {
		// Overlay stays up until onOrderInfoReceived hides it when the server answers.
		showProgressBar(true);

        CustomerDisplayClient.getInstance().sendTip(mOrderInfo, tipAmount);
    }

    @Override
    public void onCancelButtonClick()
    {
		// A null waiver tells the server the waiver step was cancelled.
		CustomerDisplayClient.getInstance().sendWaiverSignature(mOrderInfo, null);
    }

    @Override
    public void onDeclineButtonClick(WaiverInfo waiverInfo)
    {
        waiverInfo.setSigned(false);

		CustomerDisplayClient.getInstance().sendWaiverSignature(mOrderInfo, waiverInfo);
    }

    @Override
    public void onAgreeButtonClick(WaiverInfo waiverInfo)
    {
        waiverInfo.setSigned(true);

		CustomerDisplayClient.getInstance().sendWaiverSignature(mOrderInfo, waiverInfo);
    }

    @Override
    public void onBackButtonClick()
    {
        // The tips screen gets this listener but shows no back button, so a call here means it was
        // wired wrongly.
        throw new IllegalStateException("CD Tips screen should not show back button");
    }

	// Broadcast receivers

	private BroadcastReceiver mCustomerDisplayOrderInfoDidArriveReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Clears the stored sticky broadcast before handling the order info it carries.
			BroadcastManager.clearStickyBroadcast(OrderInfo.CUSTOMER_DISPLAY_ORDER_INFO_DID_ARRIVE);

			final OrderInfo orderInfo = (OrderInfo)intent.getSerializableExtra(OrderInfo.CUSTOMER_DISPLAY_ORDER_INFO_KEY);
            onOrderInfoReceived(orderInfo);
		}
	};

	@Override
	protected void observeBroadcasts(boolean observe)
	{
		BroadcastManager.observeStickyBroadcast(observe, OrderInfo.CUSTOMER_DISPLAY_ORDER_INFO_DID_ARRIVE, mCustomerDisplayOrderInfoDidArriveReceiver);

        // Reads mUpdateHelper, so this depends on onCreateView having already created it.
        BroadcastManager.observeBroadcast(observe, Updater.DOWNLOAD_PERMISSION_GRANTED, mUpdateHelper.mDownloadPermissionGrantedReceiver);
    }

	// ServiceConnection listener implementation
	@Override
	public void onServiceConnected(ComponentName componentName, IBinder iBinder)
	{
		LogManager.logWithPrefix("CD", "%s service connected, component name: %s", this, componentName);

		mNetworkingService = ((DisplayNetworkingService.DisplayConnectionBinder)iBinder).getConnectionService();
		// Registering as listener sends later connection state changes to invalidateView.
		mNetworkingService.addListener(this);

		invalidateView();
        // Applied after invalidateView, which may have changed loyalty visibility while picking a
        // screen.
        setLoyaltyVisibility(sLoyaltyVisibleCache);
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName)
	{
		LogManager.logWithPrefix("CD", "%s service disconnected, component name: %s", this, componentName);
		// System callbacks pass a real component name; only the null passed from onDestroyView
		// unbinds.
		if (componentName == null)
		{
			DisplayNetworkingService.unbindFromService(getActivity(), this);
		}
		if (mNetworkingService != null)
		{
			mNetworkingService.removeListener(this);
			mNetworkingService = null;
		}

        sLoyaltyVisibleCache = mLoyaltyVisible;
	}

    private void onOrderInfoReceived(OrderInfo orderInfo) {
        LogManager.logWithPrefix("CD", "Received state: %s for order: %s (finalized: %s)", orderInfo.getRegisterState(), orderInfo.getOrderId(), orderInfo.isIsFinalized());

        // New when there is no current order, the current one has no id, or the ids differ.
        final boolean newOrder = mOrderInfo == null ||
                mOrderInfo.getOrderId() == null ||
                !mOrderInfo.getOrderId().equals(orderInfo.getOrderId());

        // Example: while order A is shown, a finalized update for order B is dropped; with no
        // current order it would be accepted.
        if (newOrder && mOrderInfo != null && orderInfo.isIsFinalized()) {
            LogManager.logWithPrefix("CD", "Order is finalized, update ignored.");
            return;
        }
        // mOrderInfo is non-null here whenever newOrder is false. Example: the previous info had
        // no customer and this one has a customer, so the null checks differ and loyalty resets.
        boolean showLoyalty = newOrder || (mOrderInfo.getCustomerInfo() == null) != (orderInfo.getCustomerInfo() == null);
        if (showLoyalty) {
            mLoyaltyFragment.reset();
        }

        if (newOrder) {
            mRegisterMasterFragment = new DisplayRegisterFragment();
            showLoyaltyFragment();
        }

        CustomerDisplayServer.State state = orderInfo.getRegisterState();
        // In the SALE state loyalty is shown only when no customer is attached, unless the loyalty
        // fragment reports state 3.
        if (showLoyalty && state == CustomerDisplayServer.State.SALE && mLoyaltyFragment.getState() != 3) {
            setLoyaltyVisibility(orderInfo.getCustomerInfo() == null);
        }

        if (newOrder || state != CustomerDisplayServer.State.RECEIPT) {
            mReceiptOptionSelected = false;
        }

        // Stored before invalidateView, which reads mOrderInfo to choose the screen.
        mOrderInfo = orderInfo;
        mLoyaltyFragment.setOrderInfo(mOrderInfo);
        invalidateView();

        showProgressBar(false);
    }

    @Override
    public void onServerListReceived(List<String> serverIPs) {
    }

    @Override
    public void onSignatureSend() {
		showProgressBar(true);
    }

    @Override
    public void onOrderComplete() {
        // Makes the RECEIPT state show the order-complete screen on the next invalidateView.
        mReceiptOptionSelected = true;
        invalidateView();
    }

    @Override
    public void onCustomerSelected(CustomerInfo customerInfo) {
        // Clears the customer on the register screen, then runs the normal order handling again
        // with the chosen customer attached.
        if (mCurrentFragment instanceof DisplayRegisterFragment) {
            ((DisplayRegisterFragment)mCurrentFragment).resetCustomerInfo();
        }

        if (mOrderInfo == null) {
            return;
        }
        mOrderInfo.setCustomerInfo(customerInfo);
        onOrderInfoReceived(mOrderInfo);
    }

    @Override
    public void onCloseLoyalty() {
        setLoyaltyVisibility(false);
    }

    @Override
    public void onCloseWelcomeMessage() {
        // Loyalty returns only when there is no order or the order has no customer.
        setLoyaltyVisibility(mOrderInfo == null || mOrderInfo.getCustomerInfo() == null);
    }

    /**
     * Does nothing before the view exists or outside the customer display configuration.
     */
    private void showProgressBar(boolean shouldShow) {
        if (mProgressLayout == null) {
            return;
        }

        if (!Settings.isCustomerDisplayAppConfig()) {
            return;
        }

        mProgressLayout.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
    }

    private void restoreFullscreenMode() {
        if (getView() != null) {
            ICDevice.showDeviceBars(getView(), ICDevice.fullScreenUiFlags(), true, false, null, null);
            getView().invalidate();
        }
    }

    private boolean showRegisterFragmentIfNeeded(OrderInfo orderInfo) {
        // An order with no items and no customer counts as empty: the listener is detached and the
        // start screen can show.
        if (orderInfo == null || (orderInfo.getItemsInfo().isEmpty() && orderInfo.getCustomerInfo() == null)) {
            mRegisterMasterFragment.setListener(null);
            return false;
        }

        CustomerDisplayServer.State state = orderInfo.getRegisterState();
        // The payment-method step hides loyalty but still uses the register screen.
        if (state == CustomerDisplayServer.State.PAYMENT_METHODS) {
            setLoyaltyVisibility(false);
        }

        mRegisterMasterFragment.setListener(this);
        showFragment(mRegisterMasterFragment);
        mRegisterMasterFragment.setOrderInfo(mOrderInfo);

        return true;
    }

    private boolean showModalFragmentIfNeeded(OrderInfo orderInfo) {
        if (getView() == null || orderInfo == null) {
            return false;
        }

        CustomerDisplayServer.State state = orderInfo.getRegisterState();
        ICFragment fragment = null;
        if (state == CustomerDisplayServer.State.TIPS) {
            // Tips screen only when tips info exists and no tip is set yet. Example: a tip of 0
            // shows the screen, while a tip of 2.5 returns false and the register view shows
            // instead.
            if (orderInfo.getTipsInfo() == null || orderInfo.getPaymentTipAmount() != 0) {
                return false;
            }

            TipsFragment tipsFragment = new TipsFragment();
            tipsFragment.setTipsInfo(orderInfo.getTipsInfo());
            tipsFragment.setListener(this);
            fragment = tipsFragment;
        }

        if (state == CustomerDisplayServer.State.WAIVER) {
            if (orderInfo.getWaiverInfo() == null) {
                return false;
            }

            WaiverFragment waiverFragment = new WaiverFragment();
            waiverFragment.setWaiverInfo(orderInfo.getWaiverInfo());
            waiverFragment.setListener(this);
            fragment = waiverFragment;
        }

        if (state == CustomerDisplayServer.State.SIGNATURE) {
            DisplaySignatureFragment signatureFragment = new DisplaySignatureFragment();
            signatureFragment.setOrderInfo(orderInfo);
            signatureFragment.setListener(this);
            fragment = signatureFragment;
        }

        // With skip-receipt enabled no branch matches, so the register view is used.
        if (state == CustomerDisplayServer.State.RECEIPT && !orderInfo.isSkipReceiptEnabled()) {
            // A finalized order, auto-printed receipt or an option already picked shows the
            // completion screen instead of the receipt choice.
            if (orderInfo.isIsFinalized() || orderInfo.isAutoPrintReceiptEnabled() || mReceiptOptionSelected) {
                showFragment(new DisplayOrderCompleteFragment());
                setLoyaltyVisibility(false);
                return true;
            }

            DisplayReceiptFragment receiptFragment = new DisplayReceiptFragment();
            receiptFragment.setOrderInfo(orderInfo);
            receiptFragment.setListener(this);
            fragment = receiptFragment;
        }

        // Message and payment-error states share one fragment, which has no listener.
        if (state == CustomerDisplayServer.State.MESSAGE || state == CustomerDisplayServer.State.PAYMENT_ERROR) {
            DisplayMessageFragment messageFragment = new DisplayMessageFragment();
            messageFragment.setOrderInfo(orderInfo);
            fragment = messageFragment;
        }

        // Any other state, such as SALE, falls through to the register or start screen.
        if (fragment == null) {
            return false;
        }

        showFragment(fragment);
        setLoyaltyVisibility(false);

        return true;
    }

    private void setLoyaltyVisibility(boolean isVisible) {
        // Only a real change resets the loyalty fragment; setting the same value again keeps what
        // the customer entered.
        if (isVisible != mLoyaltyVisible) {
            mLoyaltyVisible = isVisible;
            mLoyaltyFragment.reset();
        }
        // Before the view exists only the flag is stored; onViewCreated applies it later.
        if (mRightContainerLayout == null) {
            return;
        }
        int visibility = View.GONE;
        if (mLoyaltyVisible && DBCustomerDisplay.showNumberPad()) {
            visibility = View.VISIBLE;
        }

        mRightContainerLayout.setVisibility(visibility);
    }
}
