/*
 * Edits the settings EZLinksSyncManager uses to reach an EVIM server (its IP address and port),
 * the port of the local POS HTTP server, an outlet code and an ETN API endpoint. The fields are
 * filled from the manager when the view is created and validated before each save. Saving writes
 * all five values back and restarts the HTTP server. The test button first saves and then enters a
 * wait state that locks every field and the button and shows a progress bar. The showETN callback
 * returns the page to the default state and shows success or an error.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.velmeren.R;
import com.velmeren.Syncronization.Specific.EZLinks.EZLinksSyncManager;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.IPv4AddressValidator;
import com.velmeren.UI.Shared.Forms.Validation.NonEmptyStringValidator;
import com.velmeren.UI.Shared.Forms.Validation.TCPPortValidator;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.NetworkHelper;

public class EVIMSettingsFragment extends BaseDeviceSettingsSubPage {

    private TextInputFormItem mEvimIpAddressItem;
    private NumberInputFormItem mEvimPortNumberItem;
    private NumberInputFormItem mPOSHttpServerPortNumberItem;
    private TextInputFormItem mOutletCodeTextItem;
    private TextInputFormItem mEtnApiEndPointTextItem;
    private Button mTestConnectionButton;
    private ProgressBar mProgressBar;

    /**
     * DEFAULT allows editing; WAIT means a connection test is in progress.
     */
    private enum State {
        DEFAULT,
        WAIT;
    }

    private State mState = State.DEFAULT;

    public State getState() {
        return mState;
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    public void setState(State newState) {
        // Setting the current state again changes nothing, so the views are only updated on a real
        // change.
        if (newState == mState) return;

        mState = newState;

        // With only two states these flags are always opposite: DEFAULT makes the fields editable,
        // enables the button and hides the progress bar, while WAIT does the reverse.
        boolean isDefaultState = mState == State.DEFAULT;
        boolean isWaitState = mState == State.WAIT;

        mEvimIpAddressItem.setInEditableState(isDefaultState);
        mEvimPortNumberItem.setInEditableState(isDefaultState);
        mPOSHttpServerPortNumberItem.setInEditableState(isDefaultState);
        mOutletCodeTextItem.setInEditableState(isDefaultState);
        mEtnApiEndPointTextItem.setInEditableState(isDefaultState);

        mTestConnectionButton.setEnabled(isDefaultState);
        mProgressBar.setVisibility(isWaitState ? View.VISIBLE : View.GONE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_evim_settings, container, false);

        mEvimIpAddressItem = (TextInputFormItem) view.findViewById(R.id.ipAddressItem);
        mEvimPortNumberItem = (NumberInputFormItem) view.findViewById(R.id.portNumberItem);
        mPOSHttpServerPortNumberItem = (NumberInputFormItem) view.findViewById(R.id.posPortNumberItem);
        mOutletCodeTextItem = (TextInputFormItem) view.findViewById(R.id.outletCodeTextItem);
        mEtnApiEndPointTextItem = (TextInputFormItem) view.findViewById(R.id.etnApiUrlTextItem);
        mTestConnectionButton = (Button) view.findViewById(R.id.testConnectionButton);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);

        // The device's own address is overwritten below by the stored server IP, so the field ends
        // up showing the stored value.
        mEvimIpAddressItem.setValue(NetworkHelper.getIPAddress(true));

        // The IP must pass IPv4 validation and both port fields TCP port validation; the outlet
        // code has no validator.
        mEvimIpAddressItem.addValidator(new IPv4AddressValidator());
        mEvimPortNumberItem.addValidator(new TCPPortValidator());
        mEvimPortNumberItem.setFragmentManager(getFragmentManager());
        mPOSHttpServerPortNumberItem.addValidator(new TCPPortValidator());
        mPOSHttpServerPortNumberItem.setFragmentManager(getFragmentManager());


        mTestConnectionButton.setOnClickListener(onTestButtonClickListener);

        mEvimIpAddressItem.setValue(EZLinksSyncManager.getEvimServerIp());
        mEvimPortNumberItem.setValue(EZLinksSyncManager.getEvimServerPort());
        mPOSHttpServerPortNumberItem.setValue(EZLinksSyncManager.getPosServerPort());
        mOutletCodeTextItem.setValue(EZLinksSyncManager.getOutletCode());
        mEtnApiEndPointTextItem.setValue(EZLinksSyncManager.getEtnApiEndPoint());

        // The endpoint must be non-empty and uses a URI keyboard; validators are only checked when
        // validateItemValues runs at save time.
        mEtnApiEndPointTextItem.addValidator(new NonEmptyStringValidator());
        mEtnApiEndPointTextItem.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);

        mOutletCodeTextItem.setHint(LocalizationManager.getString(R.string.evim_outlet_item_hint));
        mEtnApiEndPointTextItem.setHint("api.ezlinks.com");

        return view;
    }

    @Override
    protected boolean onSave() {
        // Any invalid field aborts before anything is written and returns false, which also stops
        // the connection test.
        if (!validateItemValues()) return false;

        EZLinksSyncManager.setEvimServerIp(mEvimIpAddressItem.getValue());
        EZLinksSyncManager.setEvimServerPort(mEvimPortNumberItem.getValue().intValue());
        EZLinksSyncManager.setPosServerPort(mPOSHttpServerPortNumberItem.getValue().intValue());
        EZLinksSyncManager.setOutletCode(mOutletCodeTextItem.getValue());
        EZLinksSyncManager.setEtnApiEndPoint(mEtnApiEndPointTextItem.getValue());
        // The HTTP server is restarted on every successful save, even when no value changed.
        EZLinksSyncManager.restartHttpServer();

        return true;
    }

    private View.OnClickListener onTestButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The test always uses the values just saved, so it never runs against input that
            // fails validation.
            if (!onSave()) return;

            setState(State.WAIT);
            // The stored session id is cleared before the test, so showETN starts without one.
            EZLinksSyncManager.setEvimSessionId(null);
            EZLinksSyncManager.showETN(new Callback() {
                @Override
                public void onSuccess(Object data) {
                    // Both outcomes return to DEFAULT before the dialog appears, so the fields are
                    // editable again whichever way the test ends.
                    setState(State.DEFAULT);
                    ICAlertDialog.success(R.string.communication_succeeded);
                }

                @Override
                public void onError(Exception exception) {
                    setState(State.DEFAULT);
                    String message = LocalizationManager.getString(R.string.failed_to_communicate_with_evim);

                    // Without an exception only the localized text is shown; with one its message
                    // is appended after ": ", so a timeout message "timeout" reads as the
                    // localized text followed by ": timeout".
                    if (exception != null) {
                        message += ": " + exception.getMessage();
                    }

                    ICAlertDialog.error(message);
                }
            });
        }
    };
}
