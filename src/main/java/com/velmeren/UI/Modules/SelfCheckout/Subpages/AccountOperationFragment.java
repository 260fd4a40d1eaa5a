/*
 * Credits house accounts one order item at a time, for items carrying an account id. Callers clear
 * the queue with reset, queue items with addAccountToProcess, then call processAccounts. Each item
 * sends a HouseAccountTask that adds the item's price as balance, and a successful response starts
 * the next item. The listener hears onAccountProcessingComplete after the last success, after a
 * failure, or at once if nothing was queued.
 */
package com.velmeren.UI.Modules.SelfCheckout.Subpages;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velmeren.DB.Models.DBOrderItem;
import com.velmeren.R;
import com.velmeren.Syncronization.Specific.HouseAccountTask;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

import java.util.ArrayList;

public class AccountOperationFragment extends ICFragment {
	public interface EventListener extends ICFragment.EventListener {
		void onAccountProcessingComplete();
	}

	private ArrayList<DBOrderItem> mAccountsToProcess = new ArrayList<>();
	/**
	 * Holds -1 until processing starts, then the position of the item whose request is running.
	 */
	private int mCurrentIndex = -1;
	private View mWaitView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_selfcheckout_account_operation, container, false);
		mWaitView = view.findViewById(R.id.waitContainer);
		return view;
	}

	public void reset() {
		mAccountsToProcess.clear();
		mCurrentIndex = -1;
	}

	public void addAccountToProcess(DBOrderItem orderItem) {
		mAccountsToProcess.add(orderItem);
	}

	/**
	 * Starts from the first queued item. An empty queue reports completion at once without sending
	 * a request.
	 */
	public void processAccounts() {
		if (mAccountsToProcess.size() > 0) {
			mCurrentIndex = 0;
			processAccount();
		} else if (getListener() != null) {
			((EventListener) getListener()).onAccountProcessingComplete();
		}
	}

	private void processAccount() {
		DBOrderItem orderItem = mAccountsToProcess.get(mCurrentIndex);
		// Only items with a positive giftCardId send a request, and the item's price becomes the
		// amount credited.
		if (orderItem != null && orderItem.giftCardId > 0) {
			HouseAccountTask.HouseAccountInfo houseAccountInfo = new HouseAccountTask.HouseAccountInfo();
			houseAccountInfo.amount = orderItem.price;
			houseAccountInfo.accountId = orderItem.giftCardId;
			houseAccountInfo.operation = HouseAccountTask.AccountOperation.AddBalance.getValue();
			new HouseAccountTask(houseAccountInfo, new HouseAccountTask.HouseAccountCompletionListener() {
				@Override
				public void onHouseAccountRequestCompleted(HouseAccountTask task,
														   boolean success,
														   String message,
														   HouseAccountTask.HouseAccountResponse houseAccountResponse) {
					// A failed request shows its message and stops the chain, and the listener is
					// told that processing is over. Items already credited stay credited, and the
					// index stays on the failed item.
					if (success) {
						// Requests run one after another: the next item starts only inside this
						// callback. With three items, index 3 reaches the size and reports
						// completion.
						mCurrentIndex++;
						if (mCurrentIndex >= mAccountsToProcess.size()) {
							if (getListener() != null) {
								((EventListener) getListener()).onAccountProcessingComplete();
							}
						} else {
							processAccount();
						}
					} else {
						ICAlertDialog.error(message);
						if (getListener() != null) {
							((EventListener) getListener()).onAccountProcessingComplete();
						}
					}
				}
			}).execute();
		}
	}
}
