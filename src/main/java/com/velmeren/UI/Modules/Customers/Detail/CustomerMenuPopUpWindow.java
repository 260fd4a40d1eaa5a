/*
 * Builds a menu of actions for one customer as a PopupWindow. The constructor inflates the menu
 * layout, makes this window the click handler of every button, then hides the buttons whose
 * feature is off for the current company, whose permission the current user lacks, or that do not
 * apply to a sub-contact. Finally it sizes the window to its content, capped at 80% of the screen
 * height. A click closes the window and calls the one listener method that matches the button. The
 * listener is set after construction and is read only when a click arrives.
 */
package com.velmeren.UI.Modules.Customers.Detail;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import com.velmeren.DB.Models.DBAccessPermissionRules;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomer;
import com.velmeren.DB.Models.DBEmployee;
import com.velmeren.DB.Models.DBFormFieldSettings;
import com.velmeren.DB.Models.DBLoyaltyProgram;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;

public class CustomerMenuPopUpWindow extends PopupWindow implements View.OnClickListener {
    private EventListener mListener;
	/**
	 * Decides which actions are shown; with a null customer the window gets no content at all.
	 */
	private DBCustomer mCustomer;
    private Button mAddCardOnFile;
    private Button mAddMoneyButton;
    private Button mCheckBalanceButton;
    private Button mCheckRewardsButton;
    private Button mAddRewardsButton;
    private Button mCheckStoreCreditButton;
    private Button mAddStoreCreditButton;
    private Button mEditProfileButton;
    private Button mAddNoteButton;
    private Button mAddAppointmentButton;
    private Button mViewWaiverButton;
    private Button mMakeSaleButton;
    private Button mAddSubContactButton;
	private Button mSendMessageButton;
	private Button mSubscriptionButton;

	/**
	 * One callback per menu button; onClick calls at most one of them per click.
	 */
	public interface EventListener {
        void onAddCardOnFilePressed();
        void onAddMoneyPressed();
        void onCheckBalancePressed();
        void onCheckRewardsPressed();
        void onAddRewardsPressed();
        void onCheckStoreCreditPressed();
        void onAddStoreCreditPressed();
        void onEditProfilePressed();
        void onAddNotePressed();
        void onAddAppointmentPressed();
        void onViewWaiverPressed();
        void onMakeSale();
        void onAddSubContact();
		void onSendMessage();
		void onViewSubscriptionPressed();
	}

	public EventListener getListener() {
		return mListener;
	}

	public void setListener(EventListener listener) {
		this.mListener = listener;
	}

	/**
	 * Uses the implicit no-argument PopupWindow constructor, so content, size and behavior are all
	 * set in instanceInitialize.
	 */
	public CustomerMenuPopUpWindow(Context context, DBCustomer customer) {
		mCustomer = customer;
		instanceInitialize(context);
	}

	private void instanceInitialize(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Returning here leaves the window with no content view and every button field null.
		if (inflater == null) return;

		if (mCustomer == null) return;

        View contentView = inflater.inflate(R.layout.popup_customer_menu, null, false);

        mAddCardOnFile = (Button) contentView.findViewById(R.id.add_card_on_file);
        mAddMoneyButton = (Button) contentView.findViewById(R.id.add_money);
        mCheckBalanceButton = (Button) contentView.findViewById(R.id.check_balance);
        mCheckRewardsButton = (Button) contentView.findViewById(R.id.check_rewards);
        mAddRewardsButton = (Button) contentView.findViewById(R.id.add_rewards);
        mCheckStoreCreditButton = (Button) contentView.findViewById(R.id.check_store_credit);
        mAddStoreCreditButton = (Button) contentView.findViewById(R.id.add_store_credit);
        mEditProfileButton = (Button) contentView.findViewById(R.id.edit_profile);
        mAddNoteButton = (Button) contentView.findViewById(R.id.add_note);
        mAddAppointmentButton = (Button) contentView.findViewById(R.id.add_appointment);
        mViewWaiverButton = (Button) contentView.findViewById(R.id.view_waiver);
        mMakeSaleButton = (Button) contentView.findViewById(R.id.make_sale);
        mAddSubContactButton = (Button) contentView.findViewById(R.id.add_sub_contact);
		mSendMessageButton = (Button) contentView.findViewById(R.id.send_message);
		mSubscriptionButton = (Button) contentView.findViewById(R.id.subscription);

        // All buttons share this window as their listener, and onClick tells them apart by
        // identity.
        mAddCardOnFile.setOnClickListener(this);
        mAddMoneyButton.setOnClickListener(this);
        mCheckBalanceButton.setOnClickListener(this);
        mCheckRewardsButton.setOnClickListener(this);
        mAddRewardsButton.setOnClickListener(this);
        mCheckStoreCreditButton.setOnClickListener(this);
        mAddStoreCreditButton.setOnClickListener(this);
        mEditProfileButton.setOnClickListener(this);
        mAddNoteButton.setOnClickListener(this);
        mAddAppointmentButton.setOnClickListener(this);
        mViewWaiverButton.setOnClickListener(this);
        mMakeSaleButton.setOnClickListener(this);
        mAddSubContactButton.setOnClickListener(this);
		mSendMessageButton.setOnClickListener(this);
		mSubscriptionButton.setOnClickListener(this);

        setContentView(contentView);

        DBCompany company = DBCompany.currentCompany();
        // Without a current company the window dismisses itself before any visibility rule runs,
        // although its content has already been set.
        if (company == null || mCustomer == null) {
            dismiss();
            return;
        }

		// The non-short-circuit & evaluates every operand, including the permission lookup and the
		// business type, even after one is false; booking shows only when all four conditions
		// hold.
		boolean needReservationOption = Settings.isRegisterAppConfig() & company.bookingEnabled
				& DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.ACCESS_BOOKING_PAGE)
				& company.getBusinessType() != DBCompany.BusinessType.QuickServiceRestaurant;

        if (!needReservationOption) {
            mAddAppointmentButton.setVisibility(View.GONE);
        }

        // A customer with a parent is a sub-contact; the house account, rewards, store credit,
        // card-on-file and add-sub-contact actions appear only for a main contact.
        boolean mainContact = !mCustomer.hasParent();

        if (!mainContact || !company.houseAccountEnabled) {
            mAddMoneyButton.setVisibility(View.GONE);
            mCheckBalanceButton.setVisibility(View.GONE);
        }

        // A customer with a null id also loses the rewards actions, and the same id check applies
        // to store credit below.
        if (!mainContact || mCustomer.id == null || !DBLoyaltyProgram.isBuiltIn()) {
            mCheckRewardsButton.setVisibility(View.GONE);
            mAddRewardsButton.setVisibility(View.GONE);
        }

        if (!mainContact || mCustomer.id == null || !company.storeCreditEnabled) {
            mCheckStoreCreditButton.setVisibility(View.GONE);
            mAddStoreCreditButton.setVisibility(View.GONE);
        }

        if (!DBEmployee.hasPermissionForCurrentUser(DBAccessPermissionRules.EDIT_UPDATE_CUSTOMER)) {
            mEditProfileButton.setVisibility(View.GONE);
        }

        // The label comes from the form field settings rather than a fixed string resource.
        mAddSubContactButton.setText(DBFormFieldSettings.getSubContactsTitle());

        // Only the label changes; the button stays hidden for sub-contacts or when house accounts
        // are off.
        if (company.autoBalancePayLaterTransactions) {
            mCheckBalanceButton.setText(R.string.check_outstanding_balance);
        }

        // Set in both directions, so the layout's default visibility has no effect.
        mAddSubContactButton.setVisibility(mainContact ? View.VISIBLE : View.GONE);

        PaymentDevice paymentDevice = DeviceManager.getDefaultPaymentDevice();

        // The device is checked for null before its capability is queried, and the whole && chain
        // stops at the first false condition.
        boolean tokenizeSupported = mainContact && company.isTokenCreditCardProcessingEnabled() &&
                paymentDevice != null && paymentDevice.isOperationSupported(PaymentDeviceController.DeviceOperation.TOKENIZE);

        mAddCardOnFile.setVisibility(tokenizeSupported ? View.VISIBLE : View.GONE);

        // measure(0, 0) passes unspecified measure specs, so the content reports its natural size
        // with the hidden buttons already removed.
        contentView.measure(0, 0);
        // For example, on a 2000-pixel-tall screen the cap is 1600, so content measured at 1900
        // gets a 1600-pixel window while content measured at 1200 keeps 1200.
        int maxHeight = (int) (context.getResources().getDisplayMetrics().heightPixels * 0.8);
        this.setWidth(contentView.getMeasuredWidth());
        this.setHeight(Math.min(contentView.getMeasuredHeight(), maxHeight));
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		// A background drawable is set alongside focusable and outside-touchable so that a touch
		// outside the window can dismiss it.
		this.setBackgroundDrawable(new BitmapDrawable());
	}

	@Override
	public void onClick(View view) {
		// The window closes first, even when no listener is set, so it is already gone when the
		// chosen action runs.
		dismiss();

		if (getListener() == null) return;

        // Buttons are matched by reference, and any other view is ignored once the window has
        // closed.
        if (view == mAddCardOnFile) {
            getListener().onAddCardOnFilePressed();
        } else if (view == mAddMoneyButton) {
            getListener().onAddMoneyPressed();
        } else if (view == mCheckBalanceButton) {
            getListener().onCheckBalancePressed();
        } else if (view == mCheckRewardsButton) {
            getListener().onCheckRewardsPressed();
        } else if (view == mAddRewardsButton) {
            getListener().onAddRewardsPressed();
        } else if (view == mCheckStoreCreditButton) {
            getListener().onCheckStoreCreditPressed();
        } else if (view == mAddStoreCreditButton) {
            getListener().onAddStoreCreditPressed();
        } else if (view == mEditProfileButton) {
            getListener().onEditProfilePressed();
        } else if (view == mAddNoteButton) {
            getListener().onAddNotePressed();
        } else if (view == mAddAppointmentButton) {
            getListener().onAddAppointmentPressed();
        } else if (view == mViewWaiverButton) {
            getListener().onViewWaiverPressed();
        } else if (view == mMakeSaleButton) {
            getListener().onMakeSale();
        } else if (view == mAddSubContactButton) {
            getListener().onAddSubContact();
        } else if (view == mSendMessageButton) {
			getListener().onSendMessage();
		} else if (view == mSubscriptionButton) {
			getListener().onViewSubscriptionPressed();
		}
	}
}
