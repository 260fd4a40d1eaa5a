/*
 * Shows at most one blocking progress dialog at a time, built on the activity that getActivity
 * from the base class returns. The int overloads look up string resources through
 * LocalizationManager and end in show(String, String, Integer), which builds the dialog with
 * createDialog. show(ProgressDialog) then closes any earlier dialog and records the new one in the
 * static sCurrentDialog. updateProgress and dismiss act on that recorded dialog, and onDestroy
 * clears it only for the activity that is current.
 */
package com.velmeren.UI.Shared.Components;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Window;

import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.LocalizationManager;

public final class ICProgressDialog extends ActivityManagerBase {
	/**
	 * Static, so it is shared by every caller; it holds the last dialog shown until dismiss sets
	 * it back to null.
	 */
	private static ProgressDialog sCurrentDialog;

	public static ProgressDialog processing() {
		return show(R.string.processing, R.string.processing_your_data);
	}

	public static ProgressDialog show(final int title) {
		return show(LocalizationManager.getString(title), null, null);
	}

	public static ProgressDialog show(final int title, final int message) {
		return show(title, message, null);
	}

	public static ProgressDialog show(final int title, final int message, final Integer maxProgress) {
		return show(LocalizationManager.getString(title), LocalizationManager.getString(message), maxProgress);
	}

	public static ProgressDialog loading() {
		return loading(R.string.please_wait);
	}

	public static ProgressDialog loading(int message) {
		return show(R.string.loading, message);
	}

	/**
	 * Returns null when no activity is available, and show passes that null on. Without
	 * maxProgress the dialog shows an indeterminate spinner. With maxProgress 10 it shows a
	 * horizontal bar from 0 to 10, and the null number format removes the "x/y" text.
	 */
	public static ProgressDialog createDialog(final String title, final String message, final Integer maxProgress) {
		final Activity activity = getActivity();
		if (activity == null) {
			return null;
		}

		ProgressDialog progressDialog = new ProgressDialog(activity) {
			@Override
			public void onBackPressed() {
				super.onBackPressed();

				// The dialog is not cancelable, so super.onBackPressed does not close it; the back
				// key is passed to the current activity instead.
				Activity parentActivity = getActivity();
				if (parentActivity != null) {
					parentActivity.onBackPressed();
				}
			}
		};

		progressDialog.setCancelable(false);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(true);

		if (maxProgress != null) {
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setProgressNumberFormat(null);
			progressDialog.setIndeterminate(false);
			progressDialog.setMax(maxProgress);
		}

		return progressDialog;
	}

	public static ProgressDialog show(final String title, final String message, final Integer maxProgress) {
		ProgressDialog progressDialog = createDialog(title, message, maxProgress);

		if (progressDialog == null) {
			return null;
		}

		show(progressDialog);

		return progressDialog;
	}

	public static void show(final ProgressDialog progressDialog) {
		// Closing the previous dialog first keeps a single tracked dialog; without this step the
		// old one would stay on screen with no reference left to close it.
		dismiss();

		progressDialog.show();

		sCurrentDialog = progressDialog;

		final Window window = progressDialog.getWindow();

		if (window != null) {
			ICDevice.showDeviceBars(window.getDecorView());
		}
	}

	public static void updateProgress(int value) {
		// The isShowing check ignores updates once the dialog has been closed by other means.
		if (sCurrentDialog != null && sCurrentDialog.isShowing()) {
			sCurrentDialog.setProgress(value);
		}
	}

	public static void dismiss() {
		if (sCurrentDialog != null) {
			sCurrentDialog.dismiss();
			sCurrentDialog = null;
		}
	}

	public static void onDestroy(Activity activity) {
		// Compared by identity, so destroying any other activity leaves the current dialog open.
		if (activity == getActivity()) {
			dismiss();
		}
	}
}
