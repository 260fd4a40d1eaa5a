package com.ixnevan.teamviewerlib.gui.dialogs;

import android.content.DialogInterface;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.helper.Dispatcher;

import java.util.TimerTask;

/**
 * This class is the Singleton Progress Dialog2 which shows the current processing modus.
 * Use this class as frontend for displaying the tvAndroid progress dialog.
 */
public class ProgressDialog2 {
	public interface ProgressView {
		public void show();
		public void setMessage(int message, Object... args);
		public void setOnCancelListener(DialogInterface.OnCancelListener cancelListener);
		public void setActive(boolean active);
		public void dismiss();
		public boolean isShowing();
	}

	private static ProgressDialog2 instance = null;
	private ProgressView view = null;
	/**
	 * Only hideDialog reads or clears this; nothing shown here assigns it.
	 */
	private TimerTask pendingHide = null;
	private int delayCounter = 0;

	private DialogInterface.OnCancelListener cancelListener = null;
	/**
	 * Not used by any code shown here.
	 */
	private Object lock = new Object();

	private ProgressDialog2() {
		/* intentionally empty */
	}

	public static ProgressDialog2 getInstance() {
		// Not thread-safe; call this from the main thread.
		if(instance == null) instance = new ProgressDialog2();
		return instance;
	}

	/**
	 * Its run posts the hide to the main thread, since TimerTask runs on the Timer's thread.
	 */
	private TimerTask autoHideTask = new TimerTask() {
		@Override
		public void run() {
			hideOnMainThread();
		}
	};

	public void hideOnMainThread() {
		Dispatcher.MAIN.post(new Runnable() {
			@Override
			public void run() {
				hideDialog();
			}
		});
	}

	private void hideDialog() {
		// Reads view once into a local, so a concurrent change cannot null it between the check
		// and the use.
		ProgressView v = view; /* capture this reference to protect against NPEs */
		if(v == null || !v.isShowing()) {
			/* already hidden */
			return;
		}

		if(pendingHide != null) {
			/* cancel the delayed hiding since we hide the dialog now */
			pendingHide.cancel();
			pendingHide = null;
		}

		try {
			v.dismiss();
		} catch(IllegalArgumentException e) {
			Logging.d("TVProgressDialog",
					"onClick(): Dialog can't be dismissed. He is not attached to the window anymore");
			/* Exception can be ignored. */
		}
		v.setActive(false);
		// Clears the listener, so the next show falls back to the no-op listener unless one is set
		// again.
		cancelListener = null;
	}

	/**
	 * Shows the standard "Connecting..." message.
	 */
	public void showConnecting() {
		showMessage(R.string.tv_connectingPleaseWait);
	}

	/**
	 * Shows the given message.
	 * @param messageId The message text resource id.
	 * @param args Arguments for formatted messages.
	 */
	public void showMessage(final int messageId, final Object... args) {
		Dispatcher.MAIN.post(new Runnable() {
			@Override
			public void run() {
				showMessageOnUi(messageId, args);
			}
		});
	}

	public void showMessageOnUi(final int messageId, final Object... args) {
		// Nothing shown assigns view; while it is null there is no dialog to show, as in
		// hideDialog.
		final ProgressView v = view;
		if(v == null) return;
		final boolean wasShowing = v.isShowing();
		v.setActive(true);
		if(cancelListener != null) {
			v.setOnCancelListener(cancelListener);
		} else {
			// Always installs a listener, so one left from an earlier show cannot fire.
			v.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					/* intentionally empty */
				}
			});
		}
		v.setMessage(messageId, args);
		// Checks the state saved before the updates, so a dialog already showing is only updated
		// and not shown again.
		if(!wasShowing) v.show();
	}

	public final boolean isShowing() {
		return view != null && view.isShowing();
	}

	public final void setCancelListener(DialogInterface.OnCancelListener cancelListener) {
		this.cancelListener = cancelListener;
		// Also applied right away to the current view, if there is one.
		if(view != null) view.setOnCancelListener(cancelListener);
	}
}
