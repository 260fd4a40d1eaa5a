/*
 * Prints a paper notice for a received online order. printForOnlineOrder creates a new instance
 * and inflates the receipt layout off screen against the current activity. It fills the layout's
 * text views with the order number, created date, shipping date and total. The filled view is
 * rendered to a bitmap through ReceiptPrinting and sent to the default printer. When there is no
 * current activity or no default printer, nothing is printed and no error is raised.
 */
package com.velmeren.Helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBOrder;
import com.velmeren.Devices.Printer;
import com.velmeren.Devices.ReceiptPrinting;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;

public final class NotificationReceipt {
	/**
	 * Base DateUtils flags used for both dates. getDateFormattingFlags adds FORMAT_SHOW_TIME on
	 * top when the time should appear.
	 */
	private final static int DATE_FORMATTING_FLAGS = 131092;

	/**
	 * These views are looked up once in createView and filled only by printForOnlineOrder. They
	 * are never attached to the screen.
	 */
	private TextView mNotificationMessageTextView;
	private TextView mOrderIdTextView;
	private TextView mOrderDateTextView;
	private TextView mOrderDeliveryDateTextView;
	private TextView mOrderTotalTextView;
	private View mView;

	private void createView(Activity activity) {
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout notificationViewParent = new LinearLayout(activity);
		// A throwaway LinearLayout is passed as the parent with attachToRoot false. This resolves
		// the layout's root parameters without adding the view anywhere.
		mView = inflater.inflate(R.layout.fragment_notification_receipt, notificationViewParent, false);

		mNotificationMessageTextView = mView.findViewById(R.id.notificationMessage);
		mOrderIdTextView = mView.findViewById(R.id.orderId);
		mOrderDateTextView = mView.findViewById(R.id.orderDate);
		mOrderDeliveryDateTextView = mView.findViewById(R.id.orderDeliveryDate);
		mOrderTotalTextView = mView.findViewById(R.id.orderTotal);
	}

	private static NotificationReceipt createNotificationReceipt() {
		Activity activity = DeviceManager.getActivity();
		if (activity == null) {
			return null;
		}

		NotificationReceipt notificationReceipt = new NotificationReceipt();
		notificationReceipt.createView(activity);

		return notificationReceipt;
	}

	public static void printForOnlineOrder(DBOrder order) {
		NotificationReceipt notificationReceipt = createNotificationReceipt();
		if (notificationReceipt == null) {
			return;
		}

		notificationReceipt.mNotificationMessageTextView.setText(LocalizationManager.getString(R.string.online_order_received));

		// Falls back to mobileId when id is null. For example, an id of 42 prints as "#42".
		long orderNumber = order.id == null ? order.mobileId : order.id;

		String formattedOrderNumber = String.format("#%s", orderNumber);
		String formattedOrderTotal = Money.formatCurrency(order.total);
		String createdOnDate = LocalizationManager.getString(
				R.string.created_format,
				LocalizationManager.formatDate(order.createdOn, getDateFormattingFlags(true)));

		// Restaurants get the shipping date with its time; other business types get the date
		// alone. The created date always includes the time.
		final boolean itemsAvailability = DBCompany.getCurrentBusinessType().isRestaurant();
		String formattedDeliveryDate = LocalizationManager.getString(
				getShippingDateStringRes(order.shippingOptionId),
				LocalizationManager.formatDate(order.shippingDate, getDateFormattingFlags(itemsAvailability)));

		notificationReceipt.mOrderIdTextView.setText(formattedOrderNumber);
		notificationReceipt.mOrderDateTextView.setText(createdOnDate);
		notificationReceipt.mOrderDeliveryDateTextView.setText(formattedDeliveryDate);
		notificationReceipt.mOrderTotalTextView.setText(formattedOrderTotal);

		printView(notificationReceipt.mView);
	}

	/**
	 * Selects the label for the shipping date: pick-up, delivery, or the ship-date label for any
	 * other option.
	 */
	private static int getShippingDateStringRes(Integer shippingOptionId) {
		if (shippingOptionId == Shipping.Type.StorePickup.id)
			return R.string.shipping_pick_up_date;

		if (shippingOptionId == Shipping.Type.Deliver.id)
			return R.string.shipping_delivery_date;

		return R.string.shipping_ship_date;
	}

	private static void printView(View view) {
		final Printer printer = DeviceManager.getDefaultPrinter();
		if (printer == null) {
			return;
		}

		// Rendering is asynchronous, so printing happens in the completion callback after this
		// method has returned.
		ReceiptPrinting.createScreenshotAsync(view, printer, new ReceiptPrinting.ImageGenerationCompletion() {
			@Override
			public void onCompletion(Bitmap bitmap) {
				printer.printImage(bitmap, false);
			}
		});
	}

	/***
	 * Get flags to display options in date text.
	 * @param itemsAvailability – if true, the time is shown along with the date
	 */
	private static int getDateFormattingFlags(boolean itemsAvailability) {
		if (itemsAvailability) {
			return DATE_FORMATTING_FLAGS | DateUtils.FORMAT_SHOW_TIME;
		} else {
			return DATE_FORMATTING_FLAGS;
		}
	}
}
