/*
 * Wraps a single-line search field in a layout that also takes barcodes from a key-event scanner,
 * a camera or a POSLink scanner, and reports each event to one ScannerSearchBarListener. Typed
 * text is debounced through a main-thread handler before onSearchQueryChanged fires. Scanner key
 * events, the Enter key and the camera button send a finished code to processScannerInput instead.
 * A global layout listener keeps the soft-keyboard and on-screen flags current. Those flags decide
 * whether Enter counts as scanner input, whether lost focus is reclaimed after a delay, and what
 * shouldLoadSearchResults reports.
 */
package com.velmeren.UI.Shared.Controls;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velmeren.Devices.KeyEventScanner;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.pax.poslink.peripheries.POSLinkScanner;
import com.pax.poslink.peripheries.ProcessResult;

public class ScannerSearchBar extends RelativeLayout implements KeyEventScanner.Listener {
    /**
     * Delay in milliseconds shared by the query debounce, the focus reclaim and
     * focusOnSearchWithDelay.
     */
    private static final int FOCUS_DELAY = 300;

    private ClearableEditText mSearchEditText;
    private ScannerSearchBarListener mScannerSearchBarListener;
    /**
     * Set by the refresh runnable to whether the last debounced query was non-empty, whatever
     * device typed it.
     */
    private boolean mIsHardwareKeyboardInput;
    /**
     * Recomputed by checkKeyboard on every global layout pass.
     */
    private boolean mIsSoftwareKeyboardVisible;
    /**
     * Whether any part of the bar is on screen, recomputed on every global layout; it gates the
     * focus reclaim.
     */
    private boolean mIsViewVisible;
    /**
     * Bound to the main looper, so the delayed runnables run on the UI thread.
     */
    private final Handler mDelayedHandler = new Handler(Looper.getMainLooper());
    /**
     * Null when Settings holds no device descriptor; key events then reach the field untouched.
     */
    private KeyEventScanner mScanner;

    /**
     * Each text change cancels and reposts this runnable, so only text left unchanged for
     * FOCUS_DELAY ms reaches the listener; typing abc quickly gives one callback with abc.
     */
    private final Runnable mSearchResultsRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSearchEditText == null)
                return;

            Editable editable = mSearchEditText.getText();
            String query = (editable != null) ? editable.toString() : "";

            // An empty query clears the flag, so shouldLoadSearchResults then depends on the
            // keyboard alone.
            mIsHardwareKeyboardInput = !TextUtils.isEmpty(query);

            if (mScannerSearchBarListener != null) {
                mScannerSearchBarListener.onSearchQueryChanged(query);
            }
        }
    };

    private final Runnable mSearchFieldFocusRunnable = new Runnable() {
        @Override
        public void run() {
            // Refocus only while the bar is on screen and no other text field holds the focus, so
            // the field does not grab focus back from a hidden or covered view, or from the input
            // that the user went to.
            View focused = getRootView().findFocus();
            if (!mSearchEditText.hasFocus() && mIsViewVisible && (focused == null || !focused.onCheckIsTextEditor())) {
                focusOnSearch(true);
            }
        }
    };

    public ScannerSearchBar(Context context) {
        super(context);
        instanceInitialize();
    }

    public ScannerSearchBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        instanceInitialize();
    }

    public void setScannerSearchBarListener(ScannerSearchBarListener listener) {
        mScannerSearchBarListener = listener;
    }

    public void clear() {
        if (mSearchEditText == null) return;

        Editable editable = mSearchEditText.getText();
        if (editable == null) return;

        editable.clear();
    }

    public void setText(String searchText) {
        mSearchEditText.setText(searchText);
    }

    public TextView getSearchTextView() {
        return mSearchEditText;
    }

    public boolean shouldLoadSearchResults() {
        return mIsSoftwareKeyboardVisible || mIsHardwareKeyboardInput;
    }

    /**
     * Runs from both constructors, so the child views and listeners exist before any public method
     * is called.
     */
    private void instanceInitialize() {
        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.scanner_search_bar, this, true);

        mSearchEditText = (ClearableEditText)findViewById(R.id.searchEditText);
        final Button cameraButton = (Button) findViewById(R.id.scanner_button);

        mSearchEditText.setShowClearIconWhenNotInFocus(true);
        mSearchEditText.setSingleLine();
        // Labels the IME action key; pressing it sends IME_ACTION_DONE to receivedEditorAction,
        // which asks the listener to hide the keyboard.
        mSearchEditText.setImeActionLabel(LocalizationManager.getString(R.string.close_keyboard), EditorInfo.IME_ACTION_DONE);
        mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                receivedEditorAction(textView.getText().toString(), actionId, keyEvent);
                // Returning true marks the action as handled, so the default editor-action
                // handling does not run.
                return true;
            }
        });

        mSearchEditText.setListener(new ClearableEditText.Listener() {
            @Override
            public void didClearText() {
                // Tapping the clear icon asks the listener for a reload right away, without
                // waiting for the debounced query.
                if (mScannerSearchBarListener != null)
                    mScannerSearchBarListener.reloadData();
            }
        });

        mSearchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable editable) {
                mDelayedHandler.removeCallbacks(mSearchResultsRefreshRunnable);
                mDelayedHandler.postDelayed(mSearchResultsRefreshRunnable, FOCUS_DELAY);
            }
        });

        mSearchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true consumes the key, so keystrokes the scanner claims do not land in
                // the field; with no scanner every key passes through.
                return mScanner != null && mScanner.notifyWithKeyEvent(event);
            }
        });

        mSearchEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
				// A reclaim is scheduled only while the bar is visible, and the runnable rechecks
				// visibility and the focused view after the delay.
				if (!hasFocus && mIsViewVisible) {
					mDelayedHandler.removeCallbacks(mSearchFieldFocusRunnable);
					mDelayedHandler.postDelayed(mSearchFieldFocusRunnable, FOCUS_DELAY);
				}
            }
        });

		// The camera button shows on PAX smart POS terminals, or when the camera availability
		// check passes for the hosting activity.
		boolean showCameraButton = ICDevice.isPaxSmartPosTerminal() || FranposCamera.isAvailable(getActivity());
        cameraButton.setVisibility(showCameraButton ? VISIBLE : GONE);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                checkKeyboard();
                // Layout changes such as the keyboard opening or the bar scrolling off screen
                // update both flags here.
                mIsViewVisible = getGlobalVisibleRect(new Rect());
            }
        });

        cameraButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Away from PAX terminals the listener gets the first try at a camera scan, and
                // true means it handled the scan; otherwise the POSLink scanner is opened.
                if (mScannerSearchBarListener != null && !ICDevice.isPaxSmartPosTerminal()) {
                    if (mScannerSearchBarListener.getBarcodeFromCamera()) {
                        return;
                    }
                }

                // The laser reader is used when the device has one, otherwise the rear scanner.
                String scannerType = ICDevice.hasLaserBarcodeReader() ? "LASER" : "REAR";
                final POSLinkScanner posLinkScanner = POSLinkScanner.getPOSLinkScanner(getActivity(), scannerType);
                ProcessResult result = posLinkScanner.open();
                // When opening fails, the error message is shown and no scan is started.
                if (!result.getCode().equals(ProcessResult.CODE_OK)) {
                    ICAlertDialog.toastError(result.getMessage());
                    return;
                }
				posLinkScanner.start(new POSLinkScanner.ScannerListener() {
                    @Override
                    public void onRead(String content) {
                        if (mScannerSearchBarListener != null) {
                            // Codes read here go down the same path as key-event scans.
                            mScannerSearchBarListener.processScannerInput(content, true, true);
                        }
                    }
					@Override
					public void onFinish() {
						// The scanner is closed when its session ends, so each tap opens a new
						// one.
						posLinkScanner.close();
					}
				});
            }
        });
        initializeKeyEventScanner();
    }

    /**
     * Public so callers can rebuild the scanner after the stored descriptor changes; a null
     * descriptor drops any earlier scanner.
     */
    public void initializeKeyEventScanner() {
        String keEventScannerDescriptor = Settings.getString(KeyEventScanner.DEVICE_DESCRIPTOR_KEY);
        mScanner = (keEventScannerDescriptor != null) ? new KeyEventScanner(keEventScannerDescriptor) : null;

        if (mScanner != null) {
            mScanner.setListener(this);
        }
    }

    @Override
    public void onScannedStringReceived(String barcode) {
        if (mScannerSearchBarListener != null) {
            mScannerSearchBarListener.processScannerInput(barcode, true, true);
        }
    }

    public Activity getActivity() {
        return (getContext() instanceof Activity) ? (Activity)getContext() : null;
    }

    /**
     * The change is posted to the UI thread, so it applies after any UI work already queued.
     */
    public void focusOnSearch(final boolean focus) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (focus) {
                    mSearchEditText.requestFocus();
                    mSearchEditText.setActivated(true);
                } else {
                    mSearchEditText.clearFocus();
                    // The refocus that the focus loss scheduled would undo the clear.
                    mDelayedHandler.removeCallbacks(mSearchFieldFocusRunnable);
                    mSearchEditText.setActivated(false);
                }
            }
        });
    }

    /**
     * This runnable keeps no handle, so focusOnSearch(false) does not cancel it, and the refocus
     * still runs FOCUS_DELAY ms later.
     */
    public void focusOnSearchWithDelay() {
        mDelayedHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                focusOnSearch(true);
            }
        }, FOCUS_DELAY);
    }

    /**
     * Counts the keyboard as open when the root view is taller than the visible frame by more than
     * 100 times the density value; at density 2.0, a 1280 px root with a 700 px frame gives 580 >
     * 200, so open.
     */
    private void checkKeyboard() {
        Rect r = new Rect();
        getRootView().getWindowVisibleDisplayFrame(r);
        int screenHeight = getRootView().getHeight();
        int keypadHeight = screenHeight - (r.bottom - r.top);
        mIsSoftwareKeyboardVisible = keypadHeight > ICDevice.getScreenDensity() * 100;
    }

    /**
     * Done closes the keyboard. An Enter key-down counts as the end of a scanned code only while
     * the soft keyboard is hidden, and the field is then refocused.
     */
    private void receivedEditorAction(String query, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            if (mScannerSearchBarListener != null)
                mScannerSearchBarListener.hideKeyboard();
        }
        else if (keyEvent != null) {
            // Prevent canceling barcode scanner input if keyboard is visible.
            if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && keyEvent.getAction() == KeyEvent.ACTION_DOWN) {

                if (!mIsSoftwareKeyboardVisible) {
                    if (mScannerSearchBarListener != null)
                        mScannerSearchBarListener.processScannerInput(query, true, true);

                    // Refocusing keeps the next scan landing in this field.
                    focusOnSearch(true);
                }
            }
        }
    }

    /**
     * Each call site checks the listener for null, so events are dropped while none is set.
     */
    public interface ScannerSearchBarListener {
        /**
         * Both flags are passed as true from every call site in this control.
         */
        void processScannerInput(String input, boolean barcodeSearchIfCantFind, boolean focusOnSearch);

        void reloadData();

		void onSearchQueryChanged(String query);

		boolean getBarcodeFromCamera();

        void hideKeyboard();
    }

}
