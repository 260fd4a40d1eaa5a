/*
 * Asks the user to scan a fixed test barcode. Key events from the edit text are fed to a
 * KeyEventScanner, and the device that sent each key is remembered. When the scanner reports a
 * complete string, a match passes that device to the listener, and anything else shows an error.
 * The "do not remind" button stores a setting and tells the listener.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velmeren.Devices.KeyEventScanner;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Controls.ScannerEditText;
import com.velmeren.isskit.UI.Components.Navigation.ICFragment;

public class RegisterScannerFragment extends ICFragment implements KeyEventScanner.Listener {

    /**
     * The only scanned string that registers the device.
     */
    public static final String TEST_BARCODE = "1234567890";

    public interface EventListener extends ICFragment.EventListener {
        void onInputDeviceRegistered(InputDevice inputDevice);
        void doNotRemindButtonPressed();
    }


    private RegisterScannerFragment.EventListener mEventListener;
    @Override
    public RegisterScannerFragment.EventListener getListener() {
        return mEventListener;
    }

    public void setListener(RegisterScannerFragment.EventListener listener) {
        this.mEventListener = listener;
    }

    /**
     * Its listener is set to this fragment in onCreateView, before any key events are passed on.
     */
    private final KeyEventScanner mScanner = new KeyEventScanner(null);
    private InputDevice mInputDevice;
    private ScannerEditText mScannerEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_register_scanner_dialog, container, false);
        mScannerEditText = (ScannerEditText)fragmentView.findViewById(R.id.scannerEditText);
        Button mDoNotRemindButton = (Button)fragmentView.findViewById(R.id.doNotRemindButton);

        mScanner.setListener(this);
        mScannerEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Recorded on every key, so registration uses the device that sent the last key.
                // KeyEvent.getDevice() can return null, and registration is then skipped.
                mInputDevice = keyEvent.getDevice();
                return mScanner.notifyWithKeyEvent(keyEvent);
            }
        });

        mDoNotRemindButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stored before the listener runs, so the setting is kept even if no listener is
                // set.
                Settings.putBool("KES_DO_NOT_REMIND_TO_REGISTER_KEY", true);

                RegisterScannerFragment.EventListener listener = getListener();
                if (listener != null) {
                    listener.doNotRemindButtonPressed();
                }
            }
        });

        return fragmentView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Focus goes to the edit text so that the scanner's keystrokes reach its key listener.
        mScannerEditText.requestFocus();
    }

    @Override
    public void onScannedStringReceived(String scannedString) {
        // Only an exact match counts. Any other string shows an error and leaves the page open for
        // another scan.
        if (TEST_BARCODE.equals(scannedString)) {
            RegisterScannerFragment.EventListener listener = getListener();
            if (listener != null && mInputDevice != null) {
                listener.onInputDeviceRegistered(mInputDevice);
            }
        } else {
            ICAlertDialog.error(R.string.wrong_barcode);
        }
    }
}
