/*
 * Picks the payment controller for this device: the reader controller's singleton when the reader
 * SDK is enabled and its class was loaded, otherwise the POS controller. initSdk loads that class
 * by name and initialises it. Every call into it goes through invokeReaderClassMethod, which
 * returns null when the class is absent or the call fails, so callers fall back rather than fail.
 * Void and refund calls append the authorization code to the transaction id before delegating.
 */
package com.velmeren.Devices.Square;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PaymentDeviceController;
import com.velmeren.Devices.TransactionInfo;
import com.velmeren.Helpers.Settings;
import com.velmeren.R;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.reflect.Method;

public class SquarePaymentDevice extends PaymentDevice {

    public static final String USE_READER_SDK_KEY = "SQ_USE_SDK";

    @Override
    protected PaymentDeviceController getDeviceController() {
        if (!isReaderSdkEnabled()) {
            return SquarePosPaymentController.getInstance();
        }

        Class<? extends SquareBasePaymentController> controllerClass = getReaderControllerClass();

        SquareBasePaymentController controller = null;
        // getInstance is called by reflection; a null result or a failed call leads to the POS
        // controller below.
        if (controllerClass != null) {
            controller = (SquareBasePaymentController) invokeReaderClassMethod(
                "getInstance",null, null);
        }

        return controller != null ? controller  : SquarePosPaymentController.getInstance();
    }

    /**
     * Set only by initSdk; it stays null when loading is skipped or fails, which makes every
     * reflective call return null.
     */
    private static Class<? extends SquareBasePaymentController> sReaderControllerClass;
    private static Class<? extends SquareBasePaymentController> getReaderControllerClass() {
        return sReaderControllerClass;
    }

    public static boolean isReaderSdkSupported() {
        // Needs API level 21 or later and a configuration that is not the display app.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !Settings.isDisplayAppConfig();
    }

    public static boolean isReaderSdkEnabled() {
        return isReaderSdkSupported() && Settings.getBool(USE_READER_SDK_KEY);
    }

    public static void initSdk(Application application) {
        if (Settings.isDisplayAppConfig()) {
            return;
        }

        int appBuild = LocalizationManager.getAppBuild();
        // The class is loaded only for the register app configuration or an app build below 325;
        // otherwise the field stays null and reader features fall back.
        if (Settings.isSquareRegisterAppConfig() || appBuild < 325) {
            try {
                //noinspection unchecked
                sReaderControllerClass = (Class<? extends SquareBasePaymentController>) Class.forName(
                    "com.velmeren.Devices.Square.SquareReaderController");

                // Failures inside the reflective call are logged and swallowed there; a class that
                // cannot be found is caught below instead.
                invokeReaderClassMethod("initSquareReaderSdk", application, Application.class);
            } catch (Exception e) {
                LogManager.log(e);
            }
        }
    }

    public static void startReaderSettingsActivity(Context context) {
        invokeReaderClassMethod("startReaderSettingsActivity", context, Context.class);
    }

    public static String getAuthorizationStatus() {
        String status = (String) invokeReaderClassMethod("getAuthorizationStatus", null, null);
        // Null covers a missing class, a failed call or a null return, and each of these is shown
        // as the localized not-authorized text.
        return status == null ? LocalizationManager.getString(R.string.not_authorized) : status;
    }

    private static Object invokeReaderClassMethod(String methodName, Object argument, Class<?> argumentType) {
        Class<?> controllerClass = getReaderControllerClass();
        if (controllerClass == null) {
            return null;
        }

        try {
            // A null argument always selects the no-argument overload, so no method can be passed
            // a null value.
            if (argument == null) {
                Method method = controllerClass.getDeclaredMethod(methodName);
                // invoke with a null target only works for static methods.
                return method.invoke(null);
            }

            Method method = controllerClass.getDeclaredMethod(methodName,
                argumentType == null ? argument.getClass() : argumentType);
            return method.invoke(null, argument);
        } catch (Exception e) {
            LogManager.log(e, String.format("Failed to invoke Square reader controller method: %s", methodName));
            return null;
        }
    }

    public SquarePaymentDevice(Context context) throws PaymentDeviceController.ActivationFailedException {
        super(context, "", null, false);
    }

    @Override
    public void voidTransaction(TransactionInfo transactionInfo, double amount) {
        // The caller's object is changed in place, e.g. id "abc" with code "123" becomes
        // "abc:123", so a second call appends again.
        transactionInfo.mTransactionId += ":" + transactionInfo.mAuthorizationCode;
        super.voidTransaction(transactionInfo, amount);
    }

    @Override
    public void returnTransactionById(TransactionInfo transactionInfo, double amount) {
        transactionInfo.mTransactionId += ":" + transactionInfo.mAuthorizationCode;
        super.returnTransactionById(transactionInfo, amount);
    }
}
