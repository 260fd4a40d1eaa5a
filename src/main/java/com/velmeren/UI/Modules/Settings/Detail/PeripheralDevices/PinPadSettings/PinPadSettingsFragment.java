/*
 * Shows and edits the settings of a PIN pad payment terminal: connection type, serial number, IP
 * and MAC address, port, timeout and feature switches, plus buttons to test the connection, find
 * the terminal's IP by serial number or network scan, and pick a Bluetooth device. onCreateView
 * binds the views, attaches validators and listeners, then calls modelToForm and
 * updateItemsVisibility, which subclasses override to load stored values and choose which fields
 * show. Each long-running search or device check enters the WAIT state, which locks the form and
 * shows the progress bar, and its callback returns to DEFAULT. onSave only validates, and
 * subclasses store values after it returns true.
 */
package com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.PinPadSettings;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Devices.PAX.PaxDeviceController;
import com.velmeren.Devices.PAX.PinPadSocketClient;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.R;
import com.velmeren.UI.Modules.Settings.Detail.PeripheralDevices.BaseDeviceSettingsSubPage;
import com.velmeren.UI.Shared.Components.Bluetooth.BluetoothDevicesDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.NumberInputFormItem;
import com.velmeren.UI.Shared.Forms.OptionFormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextInputFormItem;
import com.velmeren.UI.Shared.Forms.Validation.IPv4AddressValidator;
import com.velmeren.UI.Shared.Forms.Validation.MacAddressValidator;
import com.velmeren.UI.Shared.Forms.Validation.NumberValidator;
import com.velmeren.UI.Shared.Forms.Validation.TCPPortValidator;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.NetworkHelper;

public abstract class PinPadSettingsFragment extends BaseDeviceSettingsSubPage {
	/**
	 * Serves both as the lower bound of the timeout validator and as the number shown in the
	 * timeout item's title, so changing it updates both.
	 */
	public static final int MIN_TIMEOUT_SEC = 30;

	protected TextInputFormItem mIpAddressItem;
	protected TextInputFormItem mMacAddressItem;
	protected TextInputFormItem mSerialNumberItem;
	protected TextInputFormItem mTerminalIdItem;
	protected NumberInputFormItem mTimeoutNumberItem;
	protected NumberInputFormItem mPortNumberItem;
	protected SwitchFormItem mAutoRecoveryIpItem;
	protected SwitchFormItem mRequestSignatureItem;
	protected SwitchFormItem mTipsOnDeviceItem;
	protected SwitchFormItem mTokenizationItem;
	protected SwitchFormItem mNeedToSelectCardTypeItem;
	protected SwitchFormItem mGiftCardSupportItem;
	protected SwitchFormItem mLineItemsDisplayItem;

	protected Button mTestConnectionButton;
	protected Button mFindBySNButton;
	protected Button mScanNetworkButton;
    protected Button mDiscoverBluetoothButton;

	protected ProgressBar mProgressBar;

	protected OptionFormItem mConnectionTypeItem;

    /**
     * DEFAULT lets the user edit the form; WAIT is held while a terminal search or device check is
     * running.
     */
    protected enum State {
    	DEFAULT,
        WAIT
    }

    private State mState = State.DEFAULT;

    public State getState() {
        return mState;
    }

    /**
     * Returns early when the state is unchanged, so repeated calls cause no redundant UI updates.
     * WAIT makes the listed items read-only, disables the action buttons and shows the progress
     * bar, and DEFAULT undoes this.
     */
    public void setState(State newState) {
        if (newState == mState) {
            return;
        }

        mState = newState;

		boolean valueChangeEnabled = mState == State.DEFAULT;
        boolean showProgress = mState == State.WAIT;

		mConnectionTypeItem.setInEditableState(valueChangeEnabled);
		mSerialNumberItem.setInEditableState(valueChangeEnabled);
		mIpAddressItem.setInEditableState(valueChangeEnabled);
		mMacAddressItem.setInEditableState(valueChangeEnabled);
		mPortNumberItem.setInEditableState(valueChangeEnabled);
		mTimeoutNumberItem.setInEditableState(valueChangeEnabled);
		mTerminalIdItem.setInEditableState(valueChangeEnabled);
		mAutoRecoveryIpItem.setInEditableState(valueChangeEnabled);
		mRequestSignatureItem.setInEditableState(valueChangeEnabled);
		mTipsOnDeviceItem.setInEditableState(valueChangeEnabled);
		mNeedToSelectCardTypeItem.setInEditableState(valueChangeEnabled);
		mLineItemsDisplayItem.setInEditableState(valueChangeEnabled);
		mGiftCardSupportItem.setInEditableState(valueChangeEnabled);

		mProgressBar.setVisibility(showProgress ? View.VISIBLE : View.GONE);

		mFindBySNButton.setEnabled(valueChangeEnabled);
		mScanNetworkButton.setEnabled(valueChangeEnabled);
        mDiscoverBluetoothButton.setEnabled(valueChangeEnabled);

		mTestConnectionButton.setEnabled(valueChangeEnabled);

        // The buttons were just enabled unconditionally, so the subclass gets the last word here:
        // for example, the Telium subclass disables the test button again when the IP address is
        // invalid.
        if (valueChangeEnabled)
		    updateItemsVisibility();
    }

	private View.OnClickListener onTestButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Runs first so the values currently in the form are stored before the device is
			// checked.
			onSave();

			setState(State.WAIT);

			PaymentDevice device = DeviceManager.getDefaultPaymentDevice();
			if (device != null) {
				device.setOperationListener(new PaymentDevice.PinPadOperationListener() {
					@Override
					public void onPinPadOperationCompleted(boolean success, String errorMessage, Object data) {
						// The listener is installed before performOperation so the result of this
						// DEVICE_CHECK returns the form to DEFAULT and reports the outcome.
						setState(State.DEFAULT);
						if (success) {
							ICAlertDialog.success(LocalizationManager.getString(R.string.connection_established));
						} else {
							// A null error message from the device is replaced by the generic
							// localized connection-failed text.
							ICAlertDialog.error(errorMessage == null ? LocalizationManager.getString(R.string.pinpad_connection_failed) : errorMessage);
						}
					}
				});

				device.performOperation(PaymentDeviceController.DeviceOperation.DEVICE_CHECK, null);
			} else {
				ICAlertDialog.error(LocalizationManager.getString(R.string.no_default_payment_device));
			}
		}
	};

	protected void findTerminalIpByScan() {
		setState(State.WAIT);

		// The scan uses the port currently entered in the form.
		PinPadSocketClient.getInstance().searchForAnyAvailablePinPad(mPortNumberItem.getValue().intValue(), new Callback() {
			@Override
			public void onError(Exception e) {
				setState(State.DEFAULT);
				ICAlertDialog.error(e.getMessage());
			}

			@Override
			public void onSuccess(Object result) {
				// The callback's result is cast straight to String and taken as the terminal's IP
				// address.
				mIpAddressItem.setValue((String) result);

				setState(State.DEFAULT);

				// Called after the IP is filled in, so the found address is what gets validated
				// and stored.
				onSave();
			}
		});
	}

	protected void findTerminalIpBySn() {
		// Focus is cleared and the keyboard hidden first, since this also runs from the keyboard's
		// Done action.
		mSerialNumberItem.clearFocus();
		hideKeyboard();

		String serialNumber = mSerialNumberItem.getValue();
		// An empty serial number marks the field as failed and returns before entering WAIT, so no
		// search starts.
		if (TextUtils.isEmpty(serialNumber)) {
			mSerialNumberItem.showFailedValidationState();
			return;
		}

		setState(State.WAIT);

		PinPadSocketClient.getInstance().searchForTerminalBySerialNumber(serialNumber, new Callback() {
			@Override
			public void onSuccess(Object ip) {
				mIpAddressItem.setValue((String) ip);

				setState(State.DEFAULT);

				onSave();
			}

			@Override
			public void onError(Exception e) {
				setState(State.DEFAULT);
				ICAlertDialog.error(e.getMessage());
			}
		});
	}

	private View.OnClickListener onScanButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			findTerminalIpByScan();
		}
	};

	private View.OnClickListener onFindBySnButtonClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			findTerminalIpBySn();
		}
	};

    private View.OnClickListener onDiscoverBluetoothButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            BluetoothDevicesDialog dialog = new BluetoothDevicesDialog();
            dialog.setOnDeviceSelectedCallback(new Callback() {
                @Override
                public void onSuccess(Object result) {
                    // Results other than a BluetoothDevice are ignored and leave the MAC field
                    // unchanged.
                    if (!(result instanceof BluetoothDevice)) {
                        return;
                    }

                    BluetoothDevice device = (BluetoothDevice)result;
                    mMacAddressItem.setValue(device.getAddress());
                    // The selected device's name becomes the MAC item's title, so the user sees
                    // which device the address belongs to.
                    mMacAddressItem.setTitle(device.getName());
                }
            });
            dialog.show(getFragmentManager(), "");
        }
    };

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pinpad_settings, container, false);

		mConnectionTypeItem = (OptionFormItem) view.findViewById(R.id.connectionTypeItem);

		mSerialNumberItem = (TextInputFormItem) view.findViewById(R.id.serialNumberItem);
		mIpAddressItem = (TextInputFormItem) view.findViewById(R.id.ipAddressItem);
		mMacAddressItem = (TextInputFormItem) view.findViewById(R.id.macAddressItem);

		mPortNumberItem = (NumberInputFormItem) view.findViewById(R.id.portNumberItem);
		mTimeoutNumberItem = (NumberInputFormItem) view.findViewById(R.id.timeoutItem);
		mTerminalIdItem = (TextInputFormItem) view.findViewById(R.id.terminal_id_item);
		mAutoRecoveryIpItem = (SwitchFormItem) view.findViewById(R.id.autoRecoveryItem);
		mRequestSignatureItem = (SwitchFormItem) view.findViewById(R.id.requestSignatureItem);
		mTipsOnDeviceItem = (SwitchFormItem) view.findViewById(R.id.tipsOnDeviceItem);
		mNeedToSelectCardTypeItem = (SwitchFormItem) view.findViewById(R.id.debitPaymentsItem);
		mLineItemsDisplayItem = (SwitchFormItem) view.findViewById(R.id.lineItemsDisplayItem);
		mGiftCardSupportItem = (SwitchFormItem) view.findViewById(R.id.giftCardSupportItem);
		mTokenizationItem = (SwitchFormItem)view.findViewById(R.id.tokenizationItem);
		mTestConnectionButton = (Button) view.findViewById(R.id.testConnectionButton);
		mProgressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		mFindBySNButton = (Button) view.findViewById(R.id.findBySnButton);
		mScanNetworkButton = (Button) view.findViewById(R.id.scanNetworkButton);
        mDiscoverBluetoothButton = (Button) view.findViewById(R.id.discoverBluetoothButton);

		mIpAddressItem.setHint(getIpAddressPlaceholder());
		mIpAddressItem.addValidator(new IPv4AddressValidator());
		mPortNumberItem.addValidator(new TCPPortValidator());
		mMacAddressItem.addValidator(new MacAddressValidator());
		// Timeout must be at least MIN_TIMEOUT_SEC (30) seconds, with no upper bound.
		mTimeoutNumberItem.addValidator(new NumberValidator(MIN_TIMEOUT_SEC, Double.POSITIVE_INFINITY));

		mPortNumberItem.setFragmentManager(getFragmentManager());
		mTimeoutNumberItem.setFragmentManager(getFragmentManager());

		mTestConnectionButton.setOnClickListener(onTestButtonClickListener);
		mFindBySNButton.setOnClickListener(onFindBySnButtonClickListener);
		mScanNetworkButton.setOnClickListener(onScanButtonClickListener);
        mDiscoverBluetoothButton.setOnClickListener(onDiscoverBluetoothButtonClickListener);

	    // Pressing Done on the serial number field starts the serial-number search; returning
	    // false leaves the event to the default editor handling.
	    mSerialNumberItem.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					findTerminalIpBySn();
				}

				return false;
			}
		});

		// Shared by the IP and MAC fields: Done only clears focus and hides the keyboard.
		TextView.OnEditorActionListener onDoneListener = new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					v.clearFocus();
					hideKeyboard();
				}
				return false;
			}
		};

		mTimeoutNumberItem.setTitle(LocalizationManager.getString(R.string.pinpad_settings_time_out, MIN_TIMEOUT_SEC));
		mIpAddressItem.getEditText().setOnEditorActionListener(onDoneListener);
		mMacAddressItem.getEditText().setOnEditorActionListener(onDoneListener);

		mConnectionTypeItem.setOptionsModels(PaxDeviceController.ConnectionType.getAllAvailable());

		// Loads values before computing visibility, because subclasses decide visibility from
		// those values (for example, whether the IP validates).
		modelToForm();
		updateItemsVisibility();

		return view;
	}

	protected String getIpAddressPlaceholder() {
		String interfaceName = null;
		String deviceIp = NetworkHelper.getIPAddress(true);
		if (!TextUtils.isEmpty(deviceIp)) {
			String[] parts = deviceIp.split("\\.");
			if (parts.length > 3) {
				interfaceName = parts[0] + "." + parts[1] + "." + parts[2] + ".x";
			}
		}

		return interfaceName == null ? deviceIp : interfaceName;
	}

	/**
	 * Empty by default; subclasses fill the form items from their stored settings here.
	 */
	protected void modelToForm() {
    	// Should be overridden by a subclass
	}

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object newValue) {
        super.onFormItemValueChanged(formItem, newValue);

        // Only these three items affect which fields show, so other changes skip the visibility
        // update.
        if (formItem.equals(mConnectionTypeItem)
			|| formItem.equals(mIpAddressItem)
            || formItem.equals(mMacAddressItem)) {
            updateItemsVisibility();
        }
    }

    protected void updateItemsVisibility() {
    	// Can be overridden by a subclass
    }

    @Override
    protected boolean shouldSetFocusOnForm() {
        return false;
    }

    /**
     * Succeeds only when all items validate and the current company's merchant type is known;
     * storing the values is left to subclasses, which call this first.
     */
    @Override
    protected boolean onSave() {
    	return validateItemValues() && getMerchantType() != DBCompany.MerchantType.Unknown;
    }

	/**
	 * A missing current company is treated as merchant type Unknown, which makes onSave fail.
	 */
	private DBCompany.MerchantType getMerchantType() {
		DBCompany company = DBCompany.currentCompany();
		return company != null ? company.getMerchantType() : DBCompany.MerchantType.Unknown;
	}
}
