/*
 * Base dialog fragment for popups that are not cancelable, have no title and set the fullscreen
 * window flag. On phones it uses a full-screen style and fills the window. On tablets it sizes the
 * window to a share of the display unless a subclass sizes it in setSpecificSize. onResume
 * (through onActivated) and onPause change the system bars through ICDevice using the flags from
 * the two overridable getters. dismiss hides the soft keyboard first, and onDismiss is passed to
 * an optional listener.
 */
package com.velmeren.UI.Shared.Components;

import android.app.Dialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.velmeren.Helpers.ICDevice;
import com.velmeren.R;
import com.velmeren.isskit.UI.Components.ICDialogFragment;

public class PopupFragment extends ICDialogFragment {
	/**
	 * Every popup shown through the static show uses this tag.
	 */
	private static final String POPUP_TAG = "POPUP_TAG";

	private DialogInterface.OnDismissListener mDismissListener;

	protected int getActiveFragmentUiVisibility() {
		return ICDevice.hideNavigationUiFlags();
	}

	protected int getCheckUiVisibilityFlag() {
		return ICDevice.hideNavigationUiCheckFlags();
	}

	public PopupFragment() {
		// Set in the constructor, so the back key and outside touches do not close the popup.
		setCancelable(false);
	}

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        mDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();

        if (window != null) {
            // requestFeature has to be called before the dialog's content is set, so it is done
            // here, where the dialog is created.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        return dialog;
    }

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // setStyle has to come before the dialog is created, and onCreate runs before
        // onCreateDialog.
        if (!ICDevice.isTablet()) {
            setStyle(STYLE_NO_FRAME, R.style.PhoneFullScreenDialog);
        }
	}

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.popup_container, container, false);
	}

	@Override
    public void onStart() {
        super.onStart();
        // After super.onStart the dialog is showing and its window exists, so its size can be set
        // here.
        setupLayout();
    }

    /**
     * Subclasses return true once they have sized the window themselves, which skips the
     * percentage sizing; it is only checked on tablets.
     */
    protected boolean setSpecificSize(final Window window) {
        return false;
    }

    protected float getDisplayHeightPercent() {
        return 1.0f;
    }

    protected float getDisplayWidthPercent() {
        return 0.95f;
    }

    protected void setupLayout() {
        final Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }

        final Window window = dialog.getWindow();
        if (window == null) {
            return;
        }

        // Phones fill the whole window and ignore both percentages.
        if (!ICDevice.isTablet()) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            return;
        }

        if (setSpecificSize(window)) {
            return;
        }

        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // A 1280 x 800 display gives 1216 x 800 with the defaults of 0.95 and 1.0; the cast drops
        // any fraction.
        int width = (int) (size.x * getDisplayWidthPercent());
        int height = (int) (size.y * getDisplayHeightPercent());
        window.setLayout(width, height);
    }

    @Override
    public void onPause() {
        super.onPause();

        ICDevice.showDeviceBars(getView(), getActiveFragmentUiVisibility(), false, true, false, getCheckUiVisibilityFlag());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Applies the system bar flags again each time the fragment resumes.
        onActivated();
    }

    @Override
    public void dismiss() {
        // The keyboard is hidden first, while the view still has a window token.
        hideKeyboard();

        // Only dismiss while the fragment is attached to an activity.
        if (getActivity() != null) {
            super.dismiss();
        }
    }

    public void onActivated() {
        ICDevice.showDeviceBars(getView(), getActiveFragmentUiVisibility(), true, true, true, getCheckUiVisibilityFlag());
    }

    public void hideKeyboard() {
        // Without a view there is no window token to hide the keyboard from.
        if (getView() == null) return;

		InputMethodManager inputManager =  (InputMethodManager) getActivity()
			.getSystemService(Context.INPUT_METHOD_SERVICE);

		if (inputManager != null) {
			inputManager.hideSoftInputFromWindow(getView().getWindowToken(), 0);
		}
	}

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // The optional listener is called after the fragment's own dismiss handling.
        if (mDismissListener != null) {
            mDismissListener.onDismiss(dialog);
        }
    }

    /**
     * DialogFragment.show adds the fragment under POPUP_TAG and commits this new transaction.
     */
    public static void show(final FragmentManager fragmentManager, final PopupFragment f) {
        final FragmentTransaction ft = fragmentManager.beginTransaction();
        f.show(ft, POPUP_TAG);
    }
}
