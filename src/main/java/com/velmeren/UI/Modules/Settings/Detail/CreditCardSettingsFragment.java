/*
 * Settings page that reports the company's credit card setup and lets the user toggle use of the
 * Square reader SDK. invalidateView reads the current company and derives the status text and
 * colour, the provider and fallback provider rows, and which rows and buttons are visible. It runs
 * again whenever a company data-change broadcast arrives. Toggling the SDK switch asks for
 * confirmation, may deauthorize the fallback payment device, stores the choice and requests an app
 * restart. Cancelling flips the switch back.
 */
package com.velmeren.UI.Modules.Settings.Detail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import com.velmeren.DB.Models.DBCompany;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.Square.SquarePaymentDevice;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.UI.RootPage.Info.InfoWebView.InfoWebViewDialog;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UI.Shared.Components.ICProgressDialog;
import com.velmeren.UI.Shared.Forms.FormItem;
import com.velmeren.UI.Shared.Forms.SwitchFormItem;
import com.velmeren.UI.Shared.Forms.TextViewFormItem;
import com.velmeren.isskit.DB.SyncableEntity;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Callback;
import com.velmeren.isskit.Helpers.LocalizationManager;

public class CreditCardSettingsFragment extends SettingsSubPageFragment {
    private TextViewFormItem mCreditCardServicesItem;
    private TextViewFormItem mProviderItem;
    private TextViewFormItem mFallbackProviderItem;
    private SwitchFormItem mSquareUseSDKItem;
    private TextViewFormItem mDeviceStatusItem;
    private Button mDeviceSettingsButton;
    private Button mResyncButton;
    private ProgressBar mProgressBar;
    private Button mSetupManualButton;

    @Override
    protected void observeBroadcasts(boolean observing) {
        super.observeBroadcasts(observing);

        // Registers or unregisters the company change receiver together with the inherited
        // broadcasts, following the caller's flag.
        BroadcastManager.observeBroadcast(observing, SyncableEntity.getDataDidChangeEventName(DBCompany.class), mCompanyDataDidChangeReceiver);
    }

    // BroadcastReceiver instances

    public BroadcastReceiver mCompanyDataDidChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Recomputes the whole page from the freshly changed company.
            invalidateView();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_credit_card_services, container, false);

        mCreditCardServicesItem = (TextViewFormItem) view.findViewById(R.id.credit_card_services_item);
        mProviderItem = (TextViewFormItem) view.findViewById(R.id.merchant_provider_item);
        mFallbackProviderItem = (TextViewFormItem) view.findViewById(R.id.secondary_merchant_provider_item);
        mSquareUseSDKItem = (SwitchFormItem) view.findViewById(R.id.use_square_sdk_item);
        mDeviceStatusItem = (TextViewFormItem) view.findViewById(R.id.device_settings_item);
        mDeviceSettingsButton = (Button) view.findViewById(R.id.reader_settings_button);
        mResyncButton = (Button) view.findViewById(R.id.resync_button);
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        mSetupManualButton = (Button) view.findViewById(R.id.setup_manual_button);

        mSetupManualButton.setOnClickListener(onSetupManualButtonClickListener);
        mDeviceSettingsButton.setOnClickListener(onDeviceSettingButtonClickListener);

        mSquareUseSDKItem.setTooltipText(LocalizationManager.getString(R.string.square_use_reader_sdk_tooltip));

        return view;
    }

    @Override
    protected void invalidateView() {
        DBCompany company = DBCompany.currentCompany();
        // With no current company, the view is left as it was.
        if(company == null) return;

        DBCompany.MerchantType merchantType = company.getMerchantType();
        boolean creditCardPaymentEnabled =
                company.isCreditCardProcessingEnabled()
                || company.isSquarePaymentEnabled();
        // Card payment counts as fully set up only when it is enabled and a credit card password
        // is present.
        boolean reader2Enabled = creditCardPaymentEnabled && !TextUtils.isEmpty(company.creditCardPassword);

        // PayPal Here and eMoney merchants need a credit card password
        boolean paymentEnabled = reader2Enabled || !(merchantType == DBCompany.MerchantType.PayPalHere || merchantType == DBCompany.MerchantType.Emoney);

        boolean verifonePay = merchantType == DBCompany.MerchantType.PAX;
        boolean squareUseSDKSwitchVisible = merchantType == DBCompany.MerchantType.Square || company.isSquarePaymentEnabled();

        // There are three states. Disabled gives cc_inactive in opaque red, enabled but not ready
        // gives cc_action_required in yellow, and ready gives cc_active in green.
        int statusTextId = creditCardPaymentEnabled ? (paymentEnabled ? R.string.cc_active : R.string.cc_action_required) : R.string.cc_inactive;
        int statusColor = creditCardPaymentEnabled ? (paymentEnabled ? 0xFF00FF00 : 0xFFFFFF00) : 0xFFFF0000;

        // Only Square payments enabled: Square is the provider
        DBCompany.MerchantType providerMerchantType = (creditCardPaymentEnabled && !company.isCreditCardProcessingEnabled()) ? DBCompany.MerchantType.Square : merchantType;
        mCreditCardServicesItem.setValue(LocalizationManager.getString(statusTextId));
        mCreditCardServicesItem.getValueTextView().setTextColor(statusColor);

        mSquareUseSDKItem.setHidden(!squareUseSDKSwitchVisible);
        // The switch mirrors the stored Reader SDK state and is editable only where the SDK is
        // supported.
        mSquareUseSDKItem.invalidateValue(SquarePaymentDevice.isReaderSdkEnabled());
        mSquareUseSDKItem.setInEditableState(SquarePaymentDevice.isReaderSdkSupported());

        // Reads the switch right after it was updated, so the status row shows only while the
        // switch is both visible and on.
        mDeviceStatusItem.setHidden(mSquareUseSDKItem.isHidden() || !mSquareUseSDKItem.getValue());
        mDeviceStatusItem.setValue(SquarePaymentDevice.getAuthorizationStatus());

        mResyncButton.setVisibility(View.GONE);
        mProgressBar.setVisibility(View.GONE);

        mProviderItem.setHidden(!creditCardPaymentEnabled);
        mProviderItem.setValue(providerMerchantType.getProviderName());

        // The fallback row appears only when both card processing and Square are enabled, and it
        // always names Square.
        mFallbackProviderItem.setHidden(!company.isCreditCardProcessingEnabled() || !company.isSquarePaymentEnabled());
        mFallbackProviderItem.setValue(DBCompany.MerchantType.Square.getProviderName());

        mSetupManualButton.setVisibility(verifonePay ? View.VISIBLE : View.GONE);
    }

    private View.OnClickListener onSetupManualButtonClickListener = new View.OnClickListener(){
        @Override public void onClick(View v) {
            // Shows the PAX setup manual dialog, tagged with the enum constant's name. The button
            // is visible only for PAX merchants.
            new InfoWebViewDialog().setType(InfoWebViewDialog.Type.PAXSetupManual)
                    .show(getFragmentManager(), InfoWebViewDialog.Type.PAXSetupManual.name());
        }
    };

    @Override
    public void onFormItemValueChanged(FormItem formItem, Object value) {
        super.onFormItemValueChanged(formItem, value);

        // Only the Square SDK switch gets extra handling; other items just go through the
        // inherited handler.
        if (formItem == mSquareUseSDKItem) {
            final Boolean enableSDK = (Boolean) value;
            ICAlertDialog.confirm(R.string.app_general_please_confirm, Integer.valueOf(R.string.cc_restart_required), R.string.restart, R.string.app_general_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    Callback<Object> callback = new Callback<Object>() {
                        @Override
                        public void onSuccess(Object obj) {
                            ICProgressDialog.dismiss();
                            // The new value is stored only inside the success callback, after
                            // deauthorization completes, or straight away when none is needed.
                            Settings.putBool("SQ_USE_SDK", enableSDK);
                            mDeviceStatusItem.setHidden(mSquareUseSDKItem.isHidden() || !enableSDK);
                            BroadcastManager.sendBroadcast(new Intent(Settings.APP_RESTART_REQUEST));
                        }
                    };
                    PaymentDevice paymentDevice = DeviceManager.getFallbackPaymentDevice();
                    // Deauthorization happens only when turning the SDK off and a fallback device
                    // exists. Turning it on, or having no device, calls the callback directly
                    // without a loading dialog.
                    if (paymentDevice != null && !enableSDK) {
                        ICProgressDialog.loading();
                        paymentDevice.deauthorize(callback);
                    } else {
                        callback.onSuccess(null);
                    }
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Detaching the listener while reverting keeps the programmatic change from
                    // reaching onFormItemValueChanged and opening the confirmation again. The form
                    // is reattached afterwards.
                    mSquareUseSDKItem.setListener(null);
                    mSquareUseSDKItem.setValue(!enableSDK);
                    mSquareUseSDKItem.setListener(getForm());
                }
            });
        }

    }

    private View.OnClickListener onDeviceSettingButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the Square reader settings screen from the hosting activity.
            SquarePaymentDevice.startReaderSettingsActivity(getActivity());
        }
    };
}
