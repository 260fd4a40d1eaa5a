/*
 * Payment device for PAX hardware that hands all device work to the controller from
 * PaxDeviceController.getInstance(). The static initSdk prepares the libraries once per
 * application. It starts the PAXSTORE SDK only on smart POS terminals, then on every device turns
 * on POSLink debug logging and initializes POSLinkAndroid. The PaymentProcessor enum maps
 * processor code strings to constants.
 */
package com.velmeren.Devices.PAX;

import android.app.Application;
import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;

import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.Settings;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.isskit.Helpers.AssetManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.pax.market.android.app.sdk.BaseApiService;
import com.pax.market.android.app.sdk.StoreSdk;
import com.pax.poslink.LogSetting;
import com.pax.poslink.POSLinkAndroid;

public class PaxPaymentDevice extends PaymentDevice {

    public static final int PAX_VID = 0x1234;
    public static final int PAX_S300_PID =  0x101;

    /**
     * Key and secret are fixed once, when the class loads, from Settings.isProduction(); changing
     * that setting later does not change them.
     */
    private static final String PAX_STORE_APP_SECRET = Settings.isProduction() ? "PAX_STORE_APP_SECRET_PRODUCTION" : "PAX_STORE_APP_SECRET_DEVELOPMENT";
    private static final String PAX_STORE_APP_KEY = Settings.isProduction() ? "PAX_STORE_APP_KEY_PRODUCTION" : "PAX_STORE_APP_KEY_DEVELOPMENT";

    public enum PaymentProcessor {
        Unknown("Unknown", "Unknown"),
        Tsys("TSYS", "TSYS"),
        Moneris("Moneris", "Moneris"),
        Heartland("Heartland", "Heartland"),
        Global("Global", "Global"),
        FirstData("FirstData", "FirstData"),
        Chase("Chase", "Chase"),
        TD("TD", "TD");

        private String mCode;
        private String mName;

        PaymentProcessor(String code, String name) {
            mCode = code;
            mName = name;
        }

        public String getCode() {
            return mCode;
        }

        public String getName() {
            return mName;
        }

        /**
         * Matching is exact and case-sensitive: "TSYS" gives Tsys, but "tsys" falls through to
         * Unknown, as do null and "".
         */
        public static PaymentProcessor fromString(String code) {
            if (TextUtils.isEmpty(code)) {
                return PaymentProcessor.Unknown;
            }

            for (PaymentProcessor pp : values()) {
                if (pp.getCode().equals(code)) {
                    return pp;
                }
            }

            return PaymentProcessor.Unknown;
        }
    }

    public PaxPaymentDevice(Context context, String deviceId, String deviceName, boolean manual)
            throws PaymentDeviceController.ActivationFailedException {
        super(context, deviceId, deviceName, manual);
    }

    @Override
    protected PaymentDeviceController getDeviceController() {
        // Returns the shared instance from getInstance rather than building a controller per
        // device.
        return PaxDeviceController.getInstance();
    }

    public static void initSdk(Application application) {
        // Only the PAXSTORE setup depends on the terminal type; the logging and POSLinkAndroid
        // steps below run on every device.
        if (ICDevice.isPaxSmartPosTerminal()) {
            StoreSdk.getInstance().init(application, PAX_STORE_APP_KEY, PAX_STORE_APP_SECRET, new BaseApiService.Callback() {
                @Override
                public void initSuccess() {
                    // Registered only after init succeeds; the inquirer answers true to every
                    // isReadyUpdate query.
                    StoreSdk.getInstance().initInquirer(new StoreSdk.Inquirer() {
                        @Override
                        public boolean isReadyUpdate() {
                            return true;
                        }
                    });
                }

                @Override
                public void initFailed(RemoteException e) {
                    // Failure is shown as a toast only; nothing is thrown, so the POSLink setup
                    // below still runs.
                    ICAlertDialog.toastError("Cannot get API URL from PAXSTORE, Please install PAXSTORE first.");
                }
            });
        }

        // Logging and POSLinkAndroid setup each have their own try, so a logging failure cannot
        // stop POSLinkAndroid.init.
        try {
            LogSetting.setLogMode(true);
            LogSetting.setLevel(LogSetting.LOGLEVEL.DEBUG);
            // Log files go to the app's files directory from AssetManager.
            LogSetting.setOutputPath(AssetManager.getFilesDir());
        } catch (Exception e) {
            LogManager.log(e);
        }

        try {
            POSLinkAndroid.init(application.getApplicationContext());
        } catch (Exception e) {
            LogManager.log(e);
        }
    }
}
