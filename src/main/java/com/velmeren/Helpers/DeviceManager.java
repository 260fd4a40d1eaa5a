/*
 * Keeps one static set of point-of-sale peripherals for the current activity: pin pads, scale,
 * bills machine, customer-facing displays and receipt printers, plus crash and analytics
 * reporting. Lifecycle calls (setup, onStart, onStop, onDestroy) start and stop the USB and
 * printer services, the external display and the ANR watchdog, and they ignore any activity other
 * than the registered one. initializeDevices first tears everything down through closePeripherals,
 * then rebuilds the payment devices, the display managers and the bills machine, and rebinds the
 * services. When the services connect, their callbacks create the scale and may start printer
 * discovery. Discovery fans out to several vendor handlers, whose results are merged into
 * sAvailablePrinters, deduplicated by display address and sorted; getConnectedPrinters and
 * getDefaultPrinter read that list.
 */
package com.velmeren.Helpers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.commonsware.cwac.preso.PresentationHelper;
import com.github.anrwatchdog.ANRError;
import com.github.anrwatchdog.ANRWatchDog;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velmeren.DB.Models.DBCompany;
import com.velmeren.DB.Models.DBCustomerDisplay;
import com.velmeren.DB.Models.DBDeviceInfo;
import com.velmeren.DB.Models.DBKitchenDisplay;
import com.velmeren.Devices.BillsMachine;
import com.velmeren.Devices.CfdManager;
import com.velmeren.Devices.JalmeTro.EloDeviceManager;
import com.velmeren.Devices.Epson.EpsonPrinter;
import com.velmeren.Devices.FranposPrinter;
import com.velmeren.Devices.Ingenico.Telium.TeliumPinPad;
import com.velmeren.Devices.PAX.PaxDeviceController;
import com.velmeren.Devices.PAX.PaxPaymentDevice;
import com.velmeren.Devices.PAX.PaxPrinter;
import com.velmeren.Devices.PaymentDevice;
import com.velmeren.Devices.PrintJob;
import com.velmeren.Devices.Printer;
import com.velmeren.Devices.PrinterDiscoveryHandler;
import com.velmeren.Devices.ReceiptBuilder;
import com.velmeren.Devices.Scales.BrecknellScale;
import com.velmeren.Devices.Scales.CasScale;
import com.velmeren.Devices.Scales.DetectoScale;
import com.velmeren.Devices.Scales.LegacyScale;
import com.velmeren.Devices.Scales.Scale;
import com.velmeren.Devices.Scales.ToledoLegacyScale;
import com.velmeren.Devices.Scales.ToledoScale;
import com.velmeren.Devices.Seiko.SeikoPrinter;
import com.velmeren.Devices.Square.SquarePaymentDevice;
import com.velmeren.Devices.Star.StarPrinter;
import com.velmeren.Devices.T625.ICRNetworkBillsMachine;
import com.velmeren.Devices.T625.ICRPrinter;
import com.velmeren.Helpers.SerialPort.LCM.LCMManager;
import com.velmeren.R;
import com.velmeren.UI.Shared.Components.ICAlertDialog;
import com.velmeren.UserSession;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.ListHelper;
import com.velmeren.isskit.Helpers.LocalizationManager;
import com.velmeren.isskit.Helpers.LogManager;

import java.lang.reflect.Constructor;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import net.posprinter.posprinterface.IMyBinder;
import net.posprinter.service.PosprinterService;

/**
 * Every field and method here is static, so the whole process shares one device set, and each
 * lifecycle call changes it for everyone. The activity and context accessors come from
 * ActivityManagerBase.
 */
public class DeviceManager extends ActivityManagerBase {
    /**
     * Started in onStart and interrupted in onStop. Null means no watchdog is running, which is
     * what startWatchingForANRs checks.
     */
    private static ANRWatchDog sAnrWatchDog;

    /**
     * Chosen by the company's merchant type in initializeDevices. It stays null when card
     * processing is off, when the type has no mapped class, or when reflective construction fails.
     */
    private static PaymentDevice sDefaultPaymentDevice;
    /**
     * Built only when Square payments are enabled. It is kept apart from the default device, and
     * onActivityResult forwards results to both.
     */
    private static PaymentDevice sFallbackPaymentDevice; // Square payment device
    /**
     * Created by the USB service connection only after UsbService is available, and closed and
     * nulled again when that service disconnects.
     */
    private static Scale sDefaultScale;
    private static BillsMachine sDefaultBillsMachine;
    /**
     * closePeripherals only pauses this manager and does not null it. setupCustomerFacingDisplay
     * therefore reuses it instead of probing the display hardware again.
     */
    private static CfdManager sCfdManager;
    /**
     * Maps a service class's full name to the boolean that bindService returned. Only a stored
     * true counts as bound, and stopServicesIfNeeded does nothing while the map is empty.
     */
    private static WeakHashMap<String, Boolean> sServiceBindings = new WeakHashMap<>();

    /**
     * Built lazily by getDebugPrinter and listed only when the settings are not production.
     */
    private static Printer sDebugPrinter = null;
    /**
     * Printers found by discovery, deduplicated by display address and kept sorted.
     * disconnectPrinters closes and empties it.
     */
    private static ArrayList<Printer> sAvailablePrinters = new ArrayList<>();
    /**
     * Cache of printers rebuilt from saved preferences. Null means stale, so the next
     * getManuallyAddedPrinters call reloads it.
     */
    private static ArrayList<Printer> sManuallyAddedPrinters = null;
    /**
     * Handlers of the current discovery run. A non-empty list is what counts as discovery in
     * progress. A handler leaves the list only when it reports finished, or when closePeripherals
     * clears it.
     */
    private static ArrayList<PrinterDiscoveryHandler> sPrinterDiscoveryHandlers = new ArrayList<>();
    /**
     * Callers waiting for discovery results. Null and empty mean different things: null is the
     * state at start and after closePeripherals, and only in that state does a newly connected
     * printer service start discovery by itself.
     */
    private static WeakHashMap<PrinterDiscoveryHandler.DiscoveryListener, Boolean> sPrinterDiscoveryListeners = null;

    /**
     * Presentation helper for the secondary customer screen. getExternalDisplayHelper creates it
     * lazily and resetExternalDisplayHelper drops it.
     */
    private static PresentationHelper sExternalDisplayHelper;
    /**
     * Set only in setup(Context). Both recordAnalyticsEvent(String, String) and recordLoginEvent
     * use it directly, so setup(Context) must run before any event is recorded.
     */
    private static FirebaseAnalytics sFirebaseAnalytics;

    /**
     * Request code for the overlay settings screen; onActivityResult matches it when the user
     * comes back.
     */
    private static final int DRAW_OVERLAY_PERMISSION_REQUEST = 1012;
    /**
     * Base event name. The ANR listener adds a suffix for a missing company, for the company's
     * chain, or for a case-study location.
     */
    private static final String ANR_EVENT_NAME = "anr_detected";

    /**
     * Prefix of the preference keys that hold manually added printer addresses, built as
     * ManuallyAdded_ followed by the printer id.
     */
    public static final String MANUALLY_ADDED = "ManuallyAdded";

    /**
     * Listener for a built-in printer's discovery handler. It may make the first printer found the
     * default, then hands the results and the completion to the same shared routines that the
     * other vendors use.
     */
    private static class BuiltInPrinterDiscoveryListener implements PrinterDiscoveryHandler.DiscoveryListener {
        /**
         * Prefix that is compared with the saved default printer id to tell whether the saved
         * default is this built-in printer.
         */
        private final String mBuiltInPrinterId;

        public BuiltInPrinterDiscoveryListener(String builtInPrinterId) {
            mBuiltInPrinterId = builtInPrinterId;
        }

        @Override
        public void onPrintersFound(List<Printer> printerList) {
            // Only the first entry of a batch is treated as the built-in printer.
            Printer defaultPrinter = printerList.isEmpty() ? null : printerList.get(0);

            if (!printerList.isEmpty()) {
                String savedPrinterId = Settings.getString(Printer.SETTINGS_DEFAULT_PRINTER_ID_KEY);
                // Example: for the listener built with T625 and a saved id beginning with T625,
                // the default is applied again to the freshly found instance. A saved id belonging
                // to any other printer is left alone, so a chosen default survives rediscovery.
                if (TextUtils.isEmpty(savedPrinterId) || savedPrinterId.startsWith(mBuiltInPrinterId)) {
                    // Use built-in printer as default, if this is first initialization or the default printer is built-in
                    Printer.updateDefaultPrinter(true, defaultPrinter);
                }

                // Built-in printers still go through the common merge, so they land in
                // sAvailablePrinters and reach the waiting listeners.
                onPrintersDiscovered(printerList);
            }

            // Also logs for an empty batch, because defaultPrinter is null in that case.
            if (defaultPrinter == null || !defaultPrinter.isConnected() || !defaultPrinter.isEnabled()) {
                LogManager.log("DeviceManager > Printers > Built-in printer is not found or disabled...");
            }
        }

        @Override
        public void onDiscoveryFinished(PrinterDiscoveryHandler discoveryHandler) {
            onPrinterDiscoveryFinished(discoveryHandler);
        }
    }

    /**
     * Connection to PosprinterService. Its binder is handed to FranposPrinter before discovery
     * resumes or starts.
     */
    private static final ServiceConnection sPrinterServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            FranposPrinter.setPrinterService((IMyBinder) service);
            // Resume or start printer discovery now that the printer service is available
            if (isPrinterDiscoveryInProgress()) {
                // A run paused by a cancel in onStop still has its handlers listed, so this
                // restarts those handlers rather than building new ones.
                resumePrintersDiscovery();
            } else if (sPrinterDiscoveryListeners == null) {
                // The automatic start happens only while the listener map is null, which means
                // once after launch or after closePeripherals. Later reconnections leave discovery
                // to explicit callers.
                startPrintersDiscovery(null);
            }
            // Notifies broadcast receivers that printer availability may have changed.
            BroadcastManager.sendBroadcast(new Intent(Printer.PRINTER_CONNECTION_STATUS_CHANGED));
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The manual call from stopAndUnbindService passes null; in that case the binding
            // record has already been removed there.
            if (name != null) {
                sServiceBindings.remove(name.getClassName());
            }
            FranposPrinter.setPrinterService(null);
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // A dead binding is torn down and started again; the start step still applies the
            // configuration and foreground checks.
            restartService(PosprinterService.class, this);
        }
    };

    /**
     * Connection to UsbService. The scale depends on this service, so the scale is created here on
     * connect and closed on disconnect.
     */
    private static final ServiceConnection sUsbServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            UsbService.setCurrentService(((UsbService.UsbBinder) service).getService());

            // Scale instance is created once UsbService.getCurrentService() is available
            switch (Scale.getVendorType()) {
                // Each vendor type builds its own Scale. A vendor value that matches no case
                // leaves sDefaultScale as it was.
                case Debug:
                    sDefaultScale = new DebugScale();
                    break;
                case Detecto:
                    sDefaultScale = new DetectoScale();
                    break;
                case CAS:
                    sDefaultScale = new CasScale();
                    break;
                case Brecknell:
                    sDefaultScale = new BrecknellScale();
                    break;
                case Toledo:
                    sDefaultScale = new ToledoScale();
                    break;
                case ToledoLegacy:
                    sDefaultScale = new ToledoLegacyScale();
                    break;
                case Other:
                    sDefaultScale = new LegacyScale();
                    break;
            }

            PaxDeviceController.resetConnectionTypeCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            if (name != null) {
                sServiceBindings.remove(name.getClassName());
            }
            UsbService.setCurrentService(null);
            // A scale cannot work without the USB service, so it is closed and nulled; the next
            // connection creates a new one.
            disconnectScale();
        }

        @Override
        public void onBindingDied(ComponentName name) {
            restartService(UsbService.class, this);
        }
    };

    /**
     * Named assertion cases; each one supplies the message that assertError reports.
     */
    public enum AssertionType {
        OrderEditingNotAllowed("Order is edited while no changes allowed");

        private String mMessage;

        AssertionType(String message) {
            this.mMessage = message;
        }

        String getErrorMessage() {
            return mMessage;
        }
    }

    /**
     * Compares the expected fingerprint with the hex SHA-1 hashes from getApkSignatures. Colons
     * are stripped and letters are upper-cased first, so ab:0c and AB0C both become AB0C. Returns
     * false when there is no activity or when no certificate matches.
     */
    @SuppressLint({"PackageManagerGetSignatures", "NewApi"})
    public static boolean verifySignature(String validHash) {
        Activity activity = getActivity();
        if (activity == null) {
            return false;
        }

        String preparedHash = validHash.replace(":", "").toUpperCase();
        LogManager.log("DeviceManager > Verifying APK signature...");
        for (String shaHash : getApkSignatures()) {
            LogManager.log("DeviceManager > SHA hash: %s", shaHash);
            if (preparedHash.equals(shaHash)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns one upper-case hex SHA-1 string per signing certificate. The list is empty without
     * an activity, and after an exception it holds whatever was collected before the failure.
     */
    private static List<String> getApkSignatures() {
        List<String> hashes = new ArrayList<>();

        Activity activity = getActivity();
        if (activity == null) {
            return hashes;
        }

        try {
            PackageManager packageManager = activity.getPackageManager();
            String packageName = activity.getPackageName();
            Signature[] signatures;
            // From Android P on, signingInfo is used. A package with several signers reports its
            // current content signers; otherwise the method takes the certificate history, which
            // can include earlier rotated certificates.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                SigningInfo signingInfo = packageInfo.signingInfo;
                if (signingInfo.hasMultipleSigners()) {
                    signatures = signingInfo.getApkContentsSigners();
                } else {
                    signatures = signingInfo.getSigningCertificateHistory();
                }
            } else {
                // Older releases offer only the deprecated signatures array.
                PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                signatures = packageInfo.signatures;
            }

            for (Signature signature : signatures) {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA");
                messageDigest.update(signature.toByteArray());
                StringBuilder shaHash = new StringBuilder();
                for (byte b : messageDigest.digest()) {
                    // Masking to 0..255 keeps negative bytes from sign-extending. Single digits
                    // are zero padded so every byte gives two characters: byte 0x0A gives a, then
                    // 0a.
                    String shaPart = Integer.toHexString(b & 0xFF);
                    if (shaPart.length() == 1) {
                        shaHash.append("0");
                    }
                    shaHash.append(shaPart);
                }
                hashes.add(shaHash.toString().toUpperCase());
            }
        } catch (Exception e) {
            LogManager.log(e);
        }
        return hashes;
    }

    /**
     * Creates a watchdog only when none is running. A stopped watchdog is discarded rather than
     * restarted, because a Java thread cannot be started twice.
     */
    private static void startWatchingForANRs() {
        if (sAnrWatchDog == null) {
            sAnrWatchDog = new ANRWatchDog()
                    .setIgnoreDebugger(true)
                    .setANRListener(sAnrListener);
            sAnrWatchDog.start();
        }
    }

    /**
     * Tags Crashlytics reports with company, parent, partner, user, a redacted session and device
     * details. The company is looked up only when an activity exists; a missing company or id is
     * recorded as 0. It runs from setup(Context) and from initializeDevices, so the tags follow
     * the company current at those points.
     */
    private static void setupCrashReporting() {
        UserSession session = UserSession.getInstance();
        DBCompany company = getActivity() != null ? DBCompany.currentCompany() : null;

        int cid = session.getCurrentCompanyId();
        int currentUserId = session.getCurrentUserId();
        int parentId = company != null && company.parentCompanyId != null ? company.parentCompanyId : 0;
        int partnerId = company != null && company.resellerId != null ? company.resellerId : 0;

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        crashlytics.setUserId(String.valueOf(cid));
        crashlytics.setCustomKey("CID", cid);
        crashlytics.setCustomKey("ParentId", parentId);
        crashlytics.setCustomKey("PartnerId", partnerId);
        crashlytics.setCustomKey("CurrentUserId", currentUserId);
        // Only a redacted form of the session key is attached.
        crashlytics.setCustomKey("SessionID", LocalizationManager.redactToken(session.getClearSessionKey(), 16));
        crashlytics.setCustomKey("DeviceName", ICDevice.getDeviceName());
        crashlytics.setCustomKey("SystemInfo", ICDevice.getSystemInfo());
        crashlytics.setCustomKey("FirmwareVersion", ICDevice.getFirmwareInfo());
    }

    /**
     * Reads this process's importance, and foreground or visible counts as in the foreground. A
     * null activity gives false, but if the query throws the method answers true, which lets
     * startAndBindService proceed.
     */
    public static boolean isInForeground(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(myProcess);
            return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND ||
                    myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
        } catch (Exception e) {
            LogManager.log(e);
        }
        return true;
    }

    /**
     * Interrupting ends the watchdog thread. Clearing the field lets the next start build a fresh
     * one.
     */
    private static void stopWatchingForANRs() {
        if (sAnrWatchDog != null) {
            sAnrWatchDog.interrupt();
        }
        sAnrWatchDog = null;
    }

    /**
     * Services are needed only in a checkout-capable app configuration that has a current company.
     */
    private static boolean isServicesConnectionRequired() {
        return Settings.isCheckoutCapableAppConfig() &&
                DBCompany.currentCompany() != null;
    }

    /**
     * startAndBindService checks each start again against configuration, foreground state and any
     * existing binding; a repeat call for a bound service only logs.
     */
    private static void startServicesIfNeeded() {
        startAndBindService(UsbService.class, sUsbServiceConnection);
        startAndBindService(PosprinterService.class, sPrinterServiceConnection);
    }

    /**
     * Skipped while no binding is recorded, so the manual disconnect callbacks in
     * stopAndUnbindService don't run in that case either.
     */
    private static void stopServicesIfNeeded() {
        if (sServiceBindings.isEmpty()) {
            return;
        }
        stopAndUnbindService(UsbService.class, sUsbServiceConnection);
        stopAndUnbindService(PosprinterService.class, sPrinterServiceConnection);
    }

    /**
     * Stop comes before start. Without it the bound check would turn the start into a no-op, and a
     * changed company or configuration would not take effect.
     */
    public static void restartServicesIfNeeded() {
        stopServicesIfNeeded();
        startServicesIfNeeded();
    }

    /**
     * Starts the service and binds it with BIND_AUTO_CREATE, but only when services are required,
     * the activity is in the foreground and the class is not already bound. Each refusal is logged
     * and leaves the binding map unchanged.
     */
    private static void startAndBindService(Class<? extends Service> serviceClass, ServiceConnection serviceConnection) {
        String serviceName = serviceClass.getSimpleName();
        Activity activity = getActivity();

        if (!isServicesConnectionRequired()) {
            LogManager.log("DeviceManager > Services > %s disabled, ignoring", serviceName);
            return;
        }

        if (!isInForeground(activity)) {
            LogManager.log("DeviceManager > Services > Cannot start %s, activity is not in foreground", serviceName);
            return;
        }

        if (isServiceBound(serviceClass)) {
            LogManager.log("DeviceManager > Services > %s already bound, ignoring", serviceName);
            return;
        }

        Intent serviceIntent = new Intent(activity, serviceClass);
        // A bind is attempted only when startService reported a component. Its boolean result is
        // stored, so a failed bind is recorded as false and the next start tries again. The
        // Binding log line is written either way.
        if (activity.startService(serviceIntent) != null) {
            sServiceBindings.put(serviceClass.getName(), activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE));
        }
        LogManager.log("DeviceManager > Services > Binding %s", serviceName);
    }

    /**
     * Unbinds and stops a recorded service. It then always runs the connection's disconnect
     * callback by hand, so FranposPrinter's service, UsbService's reference and the scale are
     * cleared even when nothing was bound.
     */
    private static void stopAndUnbindService(Class<? extends Service> serviceClass, ServiceConnection serviceConnection) {
        String serviceName = serviceClass.getSimpleName();
        Activity activity = getActivityReference();
        // Without an activity nothing can be unbound, so every binding record is dropped; the next
        // start then binds afresh.
        if (activity == null) {
            LogManager.log("DeviceManager > Services > Cannot stop %s, activity is null", serviceName);
            sServiceBindings.clear();
            return;
        }

        if (isServiceBound(serviceClass)) {
            LogManager.log("DeviceManager > Services > Unbinding %s", serviceName);
            try {
                // The platform throws when asked to unbind a connection it doesn't know. The
                // finally block removes the record either way, and the service is still asked to
                // stop.
                activity.unbindService(serviceConnection);
            } catch (Exception e) {
                LogManager.log(e);
            } finally {
                sServiceBindings.remove(serviceClass.getName());
            }
            try {
                activity.stopService(new Intent(activity, serviceClass));
            } catch (Exception e) {
                LogManager.log(e);
            }
        }

        // service doesn't call the onServiceDisconnected() callback when stopping
        serviceConnection.onServiceDisconnected(null);
        LogManager.log("DeviceManager > Services > %s disconnected", serviceName);
    }

    /**
     * Used by onBindingDied. The start step runs the same checks as any fresh start.
     */
    private static void restartService(Class<? extends Service> serviceClass, ServiceConnection serviceConnection) {
        stopAndUnbindService(serviceClass, serviceConnection);
        startAndBindService(serviceClass, serviceConnection);
    }

    /**
     * A missing entry and a stored false (a failed bind) both count as unbound.
     */
    private static boolean isServiceBound(Class serviceClass) {
        return Boolean.TRUE.equals(sServiceBindings.get(serviceClass.getName()));
    }

    /**
     * Application-level setup: the base context, the crash tags, and a single FirebaseAnalytics
     * instance that the event methods depend on.
     */
    public static void setup(Context context) {
        ActivityManagerBase.setup(context);
        setupCrashReporting();
        if (sFirebaseAnalytics == null) {
            sFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
        }
    }

    /**
     * Runs the teardown for the previously registered activity (display helper, discovery,
     * services, watchdog) before the new activity is registered.
     */
    public static void setup(Activity activity) {
        onDestroy(getActivityReference());
        ActivityManagerBase.setup(activity);
    }

    /**
     * A null activity passes the check as if it were the registered one. Services start first. The
     * idle external display service then runs only when no customer display helper is enabled, so
     * the second screen shows either the presentation or the idle service.
     */
    public static void onStart(Activity activity) {
        if (activity != null && getActivity() != activity) {
            // Ignore if currently registered activity is different
            return;
        }
        startServicesIfNeeded();
        PresentationHelper helper = getExternalDisplayHelper();
        boolean useCustomerDisplay = helper != null && helper.isEnabled();
        setExternalDisplayIdle(!useCustomerDisplay);
        if (useCustomerDisplay) {
            helper.onResume();
        }
        if (sCfdManager != null) {
            sCfdManager.resume();
        }
        startWatchingForANRs();
        boolean isRegisterApp = Settings.isRegisterAppConfig();
        // Register-app configurations pass true for both arguments and other configurations pass
        // false; onStop sets both back to true.
        ICDevice.showDeviceBars(isRegisterApp, isRegisterApp);
    }

    /**
     * The reverse of onStart. Discovery is cancelled but its handlers stay listed, so a later
     * printer-service connection can resume them; the idle display service takes over from the
     * presentation.
     */
    public static void onStop(Activity activity) {
        Activity startedActivity = getActivityReference();
        if (activity != null && startedActivity != activity) {
            // Ignore if currently registered activity is different
            return;
        }
        cancelPrintersDiscovery();
        stopServicesIfNeeded();
        setExternalDisplayIdle(true);
        if (sExternalDisplayHelper != null) {
            sExternalDisplayHelper.onPause();
        }
        if (sCfdManager != null) {
            sCfdManager.pause();
        }
        stopWatchingForANRs();
        ICDevice.showDeviceBars(true, true);
    }

    /**
     * Drops the presentation helper, then runs onStop for the registered activity. setup(Activity)
     * calls this with the previous activity before switching to the new one.
     */
    public static void onDestroy(Activity activity) {
        Activity startedActivity = getActivityReference();
        if (activity != null && startedActivity != activity) {
            // Ignore if currently registered activity is different
            return;
        }
        resetExternalDisplayHelper();
        onStop(startedActivity);
    }

    /**
     * Maps three merchant types to device classes. Any other type gives null, and
     * initializeDevices then builds no pin pad.
     */
    private static Class<? extends PaymentDevice> getPaymentDeviceClassForMerchantType(DBCompany.MerchantType merchantType) {
        if (merchantType == DBCompany.MerchantType.PAX) {
            return PaxPaymentDevice.class;
        } else if (merchantType == DBCompany.MerchantType.Square) {
            return SquarePaymentDevice.class;
        } else if (merchantType == DBCompany.MerchantType.Telium) {
            return TeliumPinPad.class;
        }
        return null;
    }

    /**
     * Returns the cached helper, creating it only when this is not the display app, a session is
     * open, the activity listens for presentation events and the current customer display is
     * enabled. Otherwise it returns null and leaves any cached helper untouched.
     */
    private static PresentationHelper getExternalDisplayHelper() {
        Activity activity = getActivity();
        if (!Settings.isDisplayAppConfig() &&
                UserSession.getInstance().isOpened() &&
                activity instanceof PresentationHelper.Listener) {

            DBCustomerDisplay customerDisplay = DBCustomerDisplay.currentDisplay();
            if (customerDisplay != null && customerDisplay.isEnabled) {
                if (sExternalDisplayHelper == null) {
                    sExternalDisplayHelper = new PresentationHelper(activity, (PresentationHelper.Listener)activity);
                }
                return sExternalDisplayHelper;
            }
        }
        return null;
    }

    /**
     * The helper is paused and disabled before the reference is dropped, so it stops before it is
     * forgotten.
     */
    private static void resetExternalDisplayHelper() {
        if (sExternalDisplayHelper != null) {
            sExternalDisplayHelper.onPause();
            sExternalDisplayHelper.disable();
        }
        sExternalDisplayHelper = null;
    }

    /**
     * Turns the customer presentation on or off, switching the idle display service the opposite
     * way. Example: enabled is true, the display record is enabled and no helper exists. The reset
     * does nothing, the idle service is stopped, and a new helper is created and enabled.
     */
    public static void setExternalDisplayEnabled(boolean enabled) {
        if (Settings.isDisplayAppConfig()) {
            return;
        }
        DBCustomerDisplay customerDisplay = DBCustomerDisplay.currentDisplay();
        // Both the request and the stored display record must allow it. A disabled or missing
        // record gives false even when enabled is true.
        boolean useCustomerDisplay = enabled & (customerDisplay != null && customerDisplay.isEnabled);
        boolean isExternalDisplayActive = sExternalDisplayHelper != null && sExternalDisplayHelper.isEnabled();
        // Already showing and still wanted, so nothing is redone.
        if (useCustomerDisplay && isExternalDisplayActive) {
            return;
        }
        resetExternalDisplayHelper();
        setExternalDisplayIdle(!useCustomerDisplay);
        if (!useCustomerDisplay) {
            return;
        }
        PresentationHelper helper = getExternalDisplayHelper();
        if (helper != null) {
            helper.enable();
        }
    }

    /**
     * Answers whether overlays can be drawn on a secondary screen. It can also open the settings
     * page after a confirmation dialog, but it still returns false in that case, because the grant
     * arrives later through onActivityResult.
     */
    public static boolean checkOverlaysPermission(boolean requestPermission) {
        final Context context = getApplicationContext();
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        // Fewer than two displays means there is no secondary screen, so the answer is false
        // whatever the permission.
        if (displayManager.getDisplays().length < 2) {
            return false;
        }
        // Before Android M, overlays need no runtime grant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!android.provider.Settings.canDrawOverlays(context)) {
                if (requestPermission) {
                    ICAlertDialog.alert(
                            LocalizationManager.getString(R.string.permission_request),
                            LocalizationManager.getString(R.string.permission_draw_overlays),
                            R.string.app_general_cancel,
                            R.string.permission_open_settings, null, null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the overlay settings page for this package. The result
                                    // returns through onActivityResult with
                                    // DRAW_OVERLAY_PERMISSION_REQUEST.
                                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));

                                    // The activity is looked up when the button is clicked, not
                                    // when the dialog was built.
                                    Activity activity = DeviceManager.getActivity();
                                    if (activity != null) {
                                        activity.startActivityForResult(intent, DRAW_OVERLAY_PERMISSION_REQUEST);
                                    }
                                }
                            },
                            null);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * True starts ExternalDisplayService and false stops it. Nothing happens in the display app,
     * or when there is no second screen or no overlay grant; passing false to
     * checkOverlaysPermission never prompts.
     */
    private static void setExternalDisplayIdle(boolean isDisplayIdle) {
        if (Settings.isDisplayAppConfig()) {
            return;
        }
        Context context = getApplicationContext();
        if (!checkOverlaysPermission(false)) {
            return;
        }
        if (isDisplayIdle) {
            context.startService(new Intent(context, ExternalDisplayService.class));
        } else {
            context.stopService(new Intent(context, ExternalDisplayService.class));
        }
    }

    /**
     * Rebuilds every peripheral for the current company. Without a company, or in the display app,
     * only the crash tags are refreshed.
     */
    public static void initializeDevices() {
        setupCrashReporting();

        if (Settings.isDisplayAppConfig()) {
            return;
        }

        DBCompany company = DBCompany.currentCompany();
        if (company == null) {
            return;
        }

        // Everything is closed first, so calling this again replaces the devices rather than
        // stacking them.
        closePeripherals();

        if (company.isCreditCardProcessingEnabled()) {
            DBCustomerDisplay customerDisplay = DBCustomerDisplay.currentDisplay();

            boolean isCustomerDisplayCapableOfTips = customerDisplay != null && customerDisplay.isEnabled && customerDisplay.enableTips;

            // Tips go to the pin pad only when the company allows tips, check printing is off and
            // the customer display can't take them. Example: tips on, check print off and an
            // enabled display with tips on give false.
            boolean enableTips = company.tipsEnabled && !company.isCheckPrintEnabled() && !isCustomerDisplayCapableOfTips;
            String merchantId = company.getCreditCardMerchantId();
            String passwordToken = company.getCreditCardPasswordToken();
            Class deviceClass = getPaymentDeviceClassForMerchantType(company.getMerchantType());

            if (deviceClass != null) {
                try {
                    // Each mapped device class needs a (Context, String, String, boolean)
                    // constructor. A missing constructor or a failing one is only logged, and
                    // sDefaultPaymentDevice stays null as closePeripherals left it.
                    Class[] signature = {Context.class, String.class, String.class, boolean.class};
                    Constructor constructor = deviceClass.getDeclaredConstructor(signature);
                    sDefaultPaymentDevice = (PaymentDevice)constructor.newInstance(
                            getApplicationContext(),
                            merchantId,
                            passwordToken,
                            enableTips
                    );
                } catch (Exception e) {
                    LogManager.log("DeviceManager > Peripherals > Failed to load pin pad instance");
                }
            }
        }

        if (company.isSquarePaymentEnabled()) {
            try {
                // The SquarePaymentDevice fallback is built whatever the merchant type, using a
                // Context-only constructor.
                Class[] signature = {Context.class};
                Constructor constructor = SquarePaymentDevice.class.getDeclaredConstructor(signature);
                sFallbackPaymentDevice = (PaymentDevice)constructor.newInstance(getApplicationContext());
            } catch (Exception e) {
                LogManager.log("DeviceManager > Peripherals > Failed to load Square pin pad instance");
            }
        }

        setupCustomerFacingDisplay();
        sDefaultBillsMachine = new ICRNetworkBillsMachine();
        // The restart rebinds the services for the current company. Their connections then create
        // the scale and may start printer discovery.
        restartServicesIfNeeded();
        LogManager.log("DeviceManager > Peripherals > Devices initialized");
    }

    /**
     * Order: discovery is cancelled while its handlers are still listed, then the handler list and
     * listener map are dropped. Printers, payment devices and the bills machine are closed, and
     * the CFD manager is only paused for reuse. Services and the presentation helper stop last.
     * The null listener map lets the next printer-service connection start discovery again.
     */
    public static void closePeripherals() {
        LogManager.log("DeviceManager > Peripherals > Close all devices");

        cancelPrintersDiscovery();
        sPrinterDiscoveryHandlers.clear();
        sPrinterDiscoveryListeners = null;

        disconnectPrinters();
        disconnectPaymentDevice();
        disconnectBillMachine();
        if (sCfdManager != null) {
            sCfdManager.pause();
        }
        stopServicesIfNeeded();
        resetExternalDisplayHelper();
    }

    /**
     * Handles the return from the overlay settings screen and passes every result on to the
     * payment devices.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Activity activity = getActivity();
            // The overlay grant has just arrived and no presentation is showing, so the idle
            // display can now start.
            if (activity != null && requestCode == DRAW_OVERLAY_PERMISSION_REQUEST && android.provider.Settings.canDrawOverlays(activity)) {
                boolean isExternalDisplayActive = sExternalDisplayHelper != null && sExternalDisplayHelper.isEnabled();
                if (!isExternalDisplayActive) {
                    setExternalDisplayIdle(true);
                }
            }
        }

        // Results are forwarded to both payment devices whatever the request code.
        if (sDefaultPaymentDevice != null) {
            sDefaultPaymentDevice.onActivityResult(requestCode, resultCode, data);
        }
        if (sFallbackPaymentDevice != null) {
            sFallbackPaymentDevice.onActivityResult(requestCode, resultCode, data);
        }
    }

    private static void disconnectPaymentDevice() {
        if (sDefaultPaymentDevice != null) {
            sDefaultPaymentDevice.close();
            sDefaultPaymentDevice = null;
        }
        if (sFallbackPaymentDevice != null) {
            sFallbackPaymentDevice.close();
            sFallbackPaymentDevice = null;
        }
    }

    private static void disconnectBillMachine() {
        if (sDefaultBillsMachine != null) {
            sDefaultBillsMachine.disconnect();
            sDefaultBillsMachine = null;
        }
    }

    private static void disconnectScale() {
        if (sDefaultScale != null) {
            sDefaultScale.close();
            sDefaultScale = null;
        }
    }

    /**
     * Closes only discovered printers. Manually added and debug printers are held in other fields
     * and stay open.
     */
    private static void disconnectPrinters() {
        for (Printer printer : sAvailablePrinters) {
            printer.close();
        }
        sAvailablePrinters.clear();
    }

    /**
     * Tries EloDeviceManager first and falls back to LCMManager; if neither initializes, there is
     * no CFD. It ends by enabling the external display.
     */
    private static void setupCustomerFacingDisplay() {
        if (sCfdManager == null) {
            sCfdManager = new EloDeviceManager(getApplicationContext());
            if (!sCfdManager.initialize()) {
                LogManager.log("DeviceManager > Peripherals > Elo CFD initialization failed, trying to connect to standard LCM");
                sCfdManager = new LCMManager();
                if (!sCfdManager.initialize()) {
                    LogManager.log("DeviceManager > Peripherals > LCM CFD initialization failed, CFD not available");
                    sCfdManager = null;
                }
            }
        }
        // A manager kept from an earlier initialization was paused by closePeripherals().
        if (sCfdManager != null) {
            sCfdManager.resume();
        }
        setExternalDisplayEnabled(true);
    }

    /**
     * Creates the map on demand. This also ends the null state that lets the printer service start
     * discovery by itself.
     */
    private static WeakHashMap<PrinterDiscoveryHandler.DiscoveryListener, Boolean> getPrinterDiscoveryListeners() {
        if (sPrinterDiscoveryListeners == null) {
            sPrinterDiscoveryListeners = new WeakHashMap<>();
        }
        return sPrinterDiscoveryListeners;
    }

    /**
     * A run counts as in progress while any handler has not reported finished, even after a
     * cancel.
     */
    public static boolean isPrinterDiscoveryInProgress() {
        return !sPrinterDiscoveryHandlers.isEmpty();
    }

    /**
     * Handlers are only told to stop. They stay listed, so resumePrintersDiscovery can start them
     * again.
     */
    private static void cancelPrintersDiscovery() {
        if (!isPrinterDiscoveryInProgress()) {
            return;
        }
        LogManager.log("DeviceManager > Printers > Discovery cancelled");
        for (PrinterDiscoveryHandler discoveryHandler : sPrinterDiscoveryHandlers) {
            discoveryHandler.cancelDiscovery();
        }
    }

    /**
     * Starts every listed handler. It serves both to launch a new run and to continue a cancelled
     * one.
     */
    private static void resumePrintersDiscovery() {
        if (!isPrinterDiscoveryInProgress()) {
            return;
        }
        LogManager.log("DeviceManager > Printers > Discovery resumed");
        for (PrinterDiscoveryHandler discoveryHandler : sPrinterDiscoveryHandlers) {
            discoveryHandler.startDiscovery();
        }
    }

    /**
     * Registers the caller and starts a new run unless one is already going. In that case the
     * caller joins the running run and hears its later results and its completion.
     */
    public static void startPrintersDiscovery(PrinterDiscoveryHandler.DiscoveryListener listener) {
        if (listener != null) {
            getPrinterDiscoveryListeners().put(listener, true);
        }
        if (isPrinterDiscoveryInProgress()) {
            return;
        }
        Context context = getApplicationContext();
        LogManager.log("DeviceManager > Printers > Discovery started");

        // Earlier results are closed and cleared, because the new run fills sAvailablePrinters
        // again.
        disconnectPrinters();

        // Each built-in listener carries the id prefix of its printer type; only one of the two is
        // used, depending on the terminal.
        BuiltInPrinterDiscoveryListener paxDiscoveryListener = new BuiltInPrinterDiscoveryListener("PAXA920");
        BuiltInPrinterDiscoveryListener t625DiscoveryListener = new BuiltInPrinterDiscoveryListener("T625");

        PrinterDiscoveryHandler.DiscoveryListener commonListener = new PrinterDiscoveryHandler.DiscoveryListener() {
            @Override
            public void onPrintersFound(List<Printer> printerList) {
                onPrintersDiscovered(printerList);
            }

            @Override
            public void onDiscoveryFinished(PrinterDiscoveryHandler discoveryHandler) {
                onPrinterDiscoveryFinished(discoveryHandler);
            }
        };

        // Five handlers in all: one built-in (PaxPrinter on PAX smart POS terminals, ICRPrinter
        // otherwise), plus the SeikoPrinter, FranposPrinter, StarPrinter and EpsonPrinter
        // handlers.
        if (ICDevice.isPaxSmartPosTerminal()) {
            sPrinterDiscoveryHandlers.add(PaxPrinter.getDiscoveryHandler(context, paxDiscoveryListener));
        } else {
            sPrinterDiscoveryHandlers.add(ICRPrinter.getDiscoveryHandler(context, t625DiscoveryListener));
        }
        sPrinterDiscoveryHandlers.add(SeikoPrinter.getDiscoveryHandler(context, commonListener));
        sPrinterDiscoveryHandlers.add(FranposPrinter.getDiscoveryHandler(context, commonListener));
        sPrinterDiscoveryHandlers.add(StarPrinter.getDiscoveryHandler(context, commonListener));
        sPrinterDiscoveryHandlers.add(EpsonPrinter.getDiscoveryHandler(context, commonListener));
        // All handlers are created first and then started together here.
        resumePrintersDiscovery();
    }

    /**
     * The printer object only serves to derive the preference key from its id. The address is
     * stored as the value, and the cache is cleared so the next read includes the new entry.
     */
    public static void addFranposPrinter(String address) {
        Context context = getApplicationContext();
        Printer printer = new FranposPrinter(context, address);
        Settings.putString(getManuallyAddedPrinterKey(printer), address);
        invalidateManuallyAddedPrinters();
    }

    public static String getManuallyAddedPrinterKey(Printer printer) {
        return MANUALLY_ADDED + "_" + printer.getPrinterId();
    }

    /**
     * Merges one batch from any handler into sAvailablePrinters and then notifies the waiting
     * listeners.
     */
    private static void onPrintersDiscovered(final List<Printer> printerList) {
        if (printerList.isEmpty()) {
            return;
        }
        LogManager.log("DeviceManager > Printers > Discovered printers:\n%s\n", printerList);

        ArrayList<Printer> printersToInitialize = new ArrayList<>();
        for (final Printer printer : printerList) {
            // A printer is already known when its display address equals one in
            // sAvailablePrinters. New printers are initialized; repeats are closed and discarded.
            // Entries within the same batch are not compared with each other.
            Printer existingPrinter = ListHelper.firstOrDefault(sAvailablePrinters,
                    new ListHelper.ItemDelegate<Printer, Boolean>() {
                        @Override
                        public Boolean getItem(Printer item) {
                            return printer.getDisplayAddress().equals(item.getDisplayAddress());
                        }
                    });

            if (existingPrinter == null) {
                printer.initialize();
                printersToInitialize.add(printer);
            } else {
                printer.close();
            }
        }

        sAvailablePrinters.addAll(printersToInitialize);
        // Sorted by interface type, then name, then address. Example: two printers on the same
        // interface with the same name are ordered by address, so the list order stays stable
        // across batches.
        Collections.sort(sAvailablePrinters, new Comparator<Printer>() {
            @Override
            public int compare(Printer printer1, Printer printer2) {
                int interfaceCompare = printer1.getInterfaceType().compareTo(printer2.getInterfaceType());
                if (interfaceCompare != 0) {
                    return interfaceCompare;
                }
                int nameCompare = printer1.getName().compareTo(printer2.getName());
                if (nameCompare != 0) {
                    return nameCompare;
                }
                return printer1.getAddress().compareTo(printer2.getAddress());
            }
        });

        // Each listener receives the full connected list, including debug and manually added
        // printers, not only this batch.
        for (PrinterDiscoveryHandler.DiscoveryListener listener : getPrinterDiscoveryListeners().keySet()) {
            if (listener != null) {
                listener.onPrintersFound(getConnectedPrinters());
            }
        }
    }

    /**
     * Removes a finished handler. When the last one is gone, it retries unconnected printers, logs
     * them and notifies and clears the listeners.
     */
    private static void onPrinterDiscoveryFinished(PrinterDiscoveryHandler discoveryHandler) {
        if (discoveryHandler != null) {
            sPrinterDiscoveryHandlers.remove(discoveryHandler);
        }
        if (sPrinterDiscoveryHandlers.isEmpty()) {

            // A null handler means no handler actually finished. The retry and logging are
            // skipped, but the listeners are still notified and cleared.
            if (discoveryHandler != null) {
                LogManager.log("DeviceManager > Printers > Discovery finished");

                // Initialize printers that are still not connected when discovery is finished
                for (Printer printer : sAvailablePrinters) {
                    if (!printer.isConnected()) {
                        printer.initialize();
                    }
                }
                logPrinters();
            }

            for (PrinterDiscoveryHandler.DiscoveryListener listener : getPrinterDiscoveryListeners().keySet()) {
                if (listener != null) {
                    // Listeners receive null rather than a handler, because completion here covers
                    // the whole run.
                    listener.onDiscoveryFinished(null);
                }
            }
            // Listeners are one-shot per run. The map is emptied rather than nulled, so the
            // printer service won't start discovery by itself afterwards.
            getPrinterDiscoveryListeners().clear();
        }
    }

    /**
     * Logs the saved default id, then every discovered printer, then the connected list, which
     * also holds the debug and manual entries.
     */
    public static void logPrinters() {
        LogManager.log("DeviceManager > Printers > Last saved default printer id: %s",
                Settings.getString(Printer.SETTINGS_DEFAULT_PRINTER_ID_KEY));

        StringBuilder printersList = new StringBuilder();
        printersList.append("DeviceManager > Printers > Available printers:\n");
        for (Printer printer : sAvailablePrinters) {
            printersList.append(String.format("%s\n", printer));
        }
        LogManager.log(printersList.toString());

        printersList = new StringBuilder();
        List<Printer> connectedPrinters = getConnectedPrinters();
        printersList.append("DeviceManager > Printers > Ready printers:\n");
        for (Printer printer : connectedPrinters) {
            printersList.append(String.format("%s\n", printer));
        }
        LogManager.log(printersList.toString());
    }

    /**
     * Builds the list that callers see from discovered printers that report connected, plus the
     * debug printer and the manually added ones.
     */
    public static ArrayList<Printer> getConnectedPrinters() {
        ArrayList<Printer> connectedPrinters = new ArrayList<>();
        ArrayList<Printer> unconnectedNetworkPrinters = new ArrayList<>();
        for (Printer printer : sAvailablePrinters) {
            if (!printer.isConnected()) {
                continue;
            }
            // FranposPrinter instances that are connected are held back. Each is added only if no
            // other connected printer has the same display address. Example: a StarPrinter and a
            // FranposPrinter showing the same address give just the StarPrinter entry.
            if (printer instanceof FranposPrinter) {
                unconnectedNetworkPrinters.add(printer);
            } else {
                connectedPrinters.add(printer);
            }
        }

        for (Printer networkPrinter : unconnectedNetworkPrinters) {
            boolean isDuplicate = false;
            for (Printer connectedPrinter : connectedPrinters) {
                if (networkPrinter.getDisplayAddress().equals(connectedPrinter.getDisplayAddress())) {
                    isDuplicate = true;
                    break;
                }
            }
            if (!isDuplicate) {
                connectedPrinters.add(networkPrinter);
            }
        }

        // The debug printer is added whenever the settings are not production.
        if (!Settings.isProduction()) {
            connectedPrinters.add(getDebugPrinter());
        }

        // Manually added printers are appended without a connection check or an address dedupe.
        connectedPrinters.addAll(getManuallyAddedPrinters());

        return connectedPrinters;
    }

    /**
     * Scans every shared preference. Each key starting with ManuallyAdded whose value is a String
     * becomes an initialized FranposPrinter at that address, and the list stays cached until it is
     * invalidated.
     */
    private static List<Printer> getManuallyAddedPrinters() {
        if (sManuallyAddedPrinters != null) {
            return sManuallyAddedPrinters;
        }

        Map<String, ?> preferenceEntries = Settings.getSharedPreferences().getAll();
        Context applicationContext = getApplicationContext();

        sManuallyAddedPrinters = new ArrayList<>();
        for (Map.Entry<String, ?> preferenceEntry : preferenceEntries.entrySet()) {
            Object prototypeAddress = preferenceEntry.getValue();
            if (preferenceEntry.getKey().startsWith(MANUALLY_ADDED) && prototypeAddress instanceof String) {
                FranposPrinter printer = new FranposPrinter(applicationContext, (String) prototypeAddress);
                printer.initialize();
                sManuallyAddedPrinters.add(printer);
            }
        }

        return sManuallyAddedPrinters;
    }

    private static void invalidateManuallyAddedPrinters() {
        sManuallyAddedPrinters = null;
    }

    /**
     * Removing the key and dropping the cache is enough: the next read builds the list without
     * this printer.
     */
    public static void removeManuallyAddedPrinter(Printer printer) {
        Settings.removeKey(getManuallyAddedPrinterKey(printer));
        invalidateManuallyAddedPrinters();
    }

    /**
     * Both filters read getConnectedPrinters, so debug and manually added printers qualify when
     * they report the matching role and are enabled.
     */
    private static ArrayList<Printer> getEnabledPosPrinters() {
        ArrayList<Printer> posPrinters = new ArrayList<>();
        for (Printer printer : getConnectedPrinters()) {
            if (printer.isPosPrinter() && printer.isEnabled()) {
                posPrinters.add(printer);
            }
        }
        return posPrinters;
    }

    public static ArrayList<Printer> getEnabledKitchenPrinters() {
        ArrayList<Printer> posPrinters = new ArrayList<>();
        for (Printer printer : getConnectedPrinters()) {
            if (printer.isKitchenPrinter() && printer.isEnabled()) {
                posPrinters.add(printer);
            }
        }
        return posPrinters;
    }

    /**
     * True when an enabled kitchen printer exists or a kitchen display is active.
     */
    public static boolean hasConnectedKitchenDevices() {
        return !getEnabledKitchenPrinters().isEmpty() ||
                DBKitchenDisplay.isActive();
    }

    /**
     * Picks the default from the enabled POS printers, or returns null when no single candidate
     * stands out.
     */
    public static Printer getDefaultPrinter() {
        ArrayList<Printer> posPrinters = getEnabledPosPrinters();
        ArrayList<Printer> usbPrinters = new ArrayList<>();
        ArrayList<Printer> btPrinters = new ArrayList<>();
        ArrayList<Printer> systemPrinters = new ArrayList<>();
        for (Printer printer : posPrinters) {
            // A printer marked as default wins as soon as the loop reaches it in list order.
            if (printer.isDefaultPrinter()) {
                // Current default printer just found...
                return printer;
            }
            if (printer.getInterfaceType() == Printer.InterfaceType.USB) {
                usbPrinters.add(printer);
            }
            if (printer.getInterfaceType() == Printer.InterfaceType.BT) {
                btPrinters.add(printer);
            }
            if (!(printer instanceof FranposPrinter)) {
                systemPrinters.add(printer);
            }
        }
        // Otherwise a lone candidate is picked, in this order: the only enabled POS printer, the
        // only USB printer, the only Bluetooth printer when there is no USB, the only non-Franpos
        // printer when there is neither. Example: one USB and one Franpos printer give the USB
        // one; two non-Franpos Bluetooth printers give null.
        if (posPrinters.size() == 1) {
            // All other printers are disabled
            return posPrinters.get(0);
        }
        if (usbPrinters.size() == 1) {
            // Single USB printer found
            return usbPrinters.get(0);
        } else if (usbPrinters.size() == 0 && btPrinters.size() == 1) {
            // Single Bluetooth printer found
            return btPrinters.get(0);
        } else if (usbPrinters.size() == 0 && btPrinters.size() == 0 && systemPrinters.size() == 1) {
            // Single non-Franpos printer found
            return systemPrinters.get(0);
        }
        return null;
    }

    public static PaymentDevice getDefaultPaymentDevice() {
        return sDefaultPaymentDevice;
    }

    public static PaymentDevice getFallbackPaymentDevice() {
        return sFallbackPaymentDevice;
    }

    public static Scale getDefaultScale() {
        return sDefaultScale;
    }

    public static BillsMachine getDefaultBillsMachine() {
        return sDefaultBillsMachine;
    }

    public static CfdManager getCfdManager() {
        return sCfdManager;
    }

    /**
     * Created once with the application context and reused in every connected list.
     */
    private static Printer getDebugPrinter() {
        if (sDebugPrinter == null) {
            sDebugPrinter = new DebugPrinter(getApplicationContext());
        }
        return sDebugPrinter;
    }

    /**
     * Turns a throwable's cause trace into a compact attribute string, then records the event
     * through the string overload. A null throwable records the event with no attributes.
     */
    public static void recordAnalyticsEvent(String eventName, Throwable throwable) {
        if (throwable == null) {
            recordAnalyticsEvent(eventName, (String)null);
            return;
        }
        String attributes = "";
        try {
            // Frames come from the throwable's cause. Without a cause this call throws; the catch
            // logs it and finally still records the event with empty attributes.
            StackTraceElement[] stackTrace = throwable.getCause().getStackTrace();
            int fromIndex = 0;
            int toIndex = stackTrace.length;
            // Traces of more than ten frames lose their last five. Example: 30 frames are scanned
            // as indexes 0 to 24, while a 10-frame trace is scanned whole.
            if (toIndex > 10) {
                toIndex -= 5;
            }

            attributes = "";
            // Append stack trace to custom attributes, skip frames waiting on locks and threads, shorten package names
            for (int i = fromIndex; i < toIndex; i++) {
                String stackItem = String.valueOf(stackTrace[i]);
                if (!stackItem.startsWith("java.lang.Object.wait") &&
                        !stackItem.startsWith("java.lang.Thread") &&
                        !stackItem.startsWith("sun.misc.Unsafe.park") &&
                        !stackItem.startsWith("java.util.concurrent.locks")) {

                    stackItem = stackItem
                            .replace("android.database.sqlite.", "adbsql.")
                            .replace("com.velmeren.", "ic.")
                            .replace("com.activeandroid.", "aa.");

                    // Each kept frame is written as STnn: frame; using its original index, so
                    // skipped frames leave gaps such as ST00 followed by ST03.
                    attributes += String.format(Locale.US, "ST%02d: %s;", i, stackItem);
                    if (attributes.length() >= 100) {
                        // Maximal size allowed by Firebase Analytics
                        break;
                    }
                }
            }
        } catch (Exception e) {
            LogManager.log(e);
        } finally {
            // The finally block makes sure exactly one event is recorded, even when building the
            // attributes fails.
            recordAnalyticsEvent(eventName, attributes);
        }
    }

    /**
     * Logs device info, then sends the event with company, partner and device fields, plus the
     * custom attributes when any are given.
     */
    public static void recordAnalyticsEvent(String eventName, String customAttributes) {
        LogManager.log("DeviceManager > Analytics event recorded: %s", eventName);

        DBDeviceInfo.logDeviceInfo();

        DBCompany company = DBCompany.currentCompany();
        DBDeviceInfo deviceInfo = DBDeviceInfo.getCurrent();

        String companyId = String.valueOf(UserSession.getInstance().getCurrentCompanyId());
        String companyName = company != null ? company.name : null;
        // A missing company or a missing id becomes the text null, not an empty value.
        String parentId = String.valueOf(company != null ? company.parentCompanyId : null);
        String partnerId = String.valueOf(company != null ? company.resellerId : null);

        Bundle bundle = new Bundle();
        bundle.putString("company_id", companyId);
        bundle.putString("parent_id", parentId);
        bundle.putString("partner_id", partnerId);

        // Example: name Shop and id 42 give Shop (42). The next field also appends the app version
        // from the device info.
        bundle.putString("company_name", String.format("%s (%s)", companyName, companyId));
        bundle.putString("company_name_app_version", String.format("%s (%s) - %s", companyName, companyId, deviceInfo.iConnectVersion));
        bundle.putString("device_name", deviceInfo.deviceName);
        bundle.putString("firmware_version", deviceInfo.firmwareVersion);

        if (!TextUtils.isEmpty(customAttributes)) {
            // A fixed prefix is removed before the 100-character cut, which leaves more room for
            // the rest of the text.
            customAttributes = customAttributes.replace("Exception did happen while perform communication: ", "");
            // Maximal size allowed by Firebase Analytics
            if (customAttributes.length() > 100) {
                customAttributes = customAttributes.substring(0, 100);
            }
            bundle.putString("custom_attributes", customAttributes);
        }

        sFirebaseAnalytics.logEvent(eventName, bundle);
    }

    public static void recordAnalyticsEvent(String eventName) {
        recordAnalyticsEvent(eventName, (String) null);
    }

    /**
     * Uses Firebase's standard login event, with the sign-in method as its parameter.
     */
    public static void recordLoginEvent(String method) {
        LogManager.log("DeviceManager > Analytics event recorded: Login");

        Bundle bundle = new Bundle();
        bundle.putString("method", method);
        sFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.LOGIN, bundle);
    }

    /**
     * Looks up the message for the assertion type and reports it through the string overload.
     */
    public static void assertError(boolean condition, AssertionType assertionType) {
        assertError(condition, assertionType.getErrorMessage());
    }

    /**
     * A true condition means the failure happened. With debug settings an error dialog appears;
     * otherwise the message is only logged.
     */
    public static void assertError(boolean condition, String assertionError) {
        if (!condition) {
            return;
        }

        if (Settings.isDebug()) {
            ICAlertDialog.error(assertionError);
        } else {
            LogManager.log("DeviceManager > AssertionError silenced: %s", assertionError);
        }
    }

    /**
     * Creates an exception that is never thrown and drops its first frame, which is this method,
     * so the report starts at the caller. Any failure while reporting is ignored.
     */
    public static void recordException(String message) {
        try {
            Exception e = new RuntimeException(message);
            StackTraceElement[] stackTrace = e.getStackTrace();
            if (stackTrace.length > 1) {
                stackTrace = Arrays.copyOfRange(stackTrace, 1, stackTrace.length);
                e.setStackTrace(stackTrace);
            }
            FirebaseCrashlytics.getInstance().recordException(e);
        } catch (Exception e) {
        }
    }

    /**
     * Fake printer for non-production use. Its print jobs draw the receipt image over the current
     * screen.
     */
    private static class DebugPrinter extends Printer {
        private static final String DEFAULT_DEBUG_PRINTER_ID = "DEBUG_PRINTER_ID";
        private static final String DEFAULT_DEBUG_PRINTER_NAME = "Debug Printer";

        DebugPrinter(Context context) {
            super(context, DEFAULT_DEBUG_PRINTER_ID, DEFAULT_DEBUG_PRINTER_NAME);
            setAddress("TCP:127.0.0.1");
            setAddress("TCP:127.0.0.1");
            initialize();
        }

        /**
         * Every job type and option goes to DebugPrintJob.
         */
        @Override
        protected PrintJob createPrintJob(PrintJob.Type printerType, Bitmap receiptImage, ReceiptBuilder receiptBuilder, boolean openCashDrawer) {
            return new DebugPrintJob(this, printerType, receiptImage, receiptBuilder, openCashDrawer);
        }

        public class DebugPrintJob extends PrintJob {
            DebugPrintJob(Printer printer, Type printerType, Bitmap receiptImage, ReceiptBuilder receiptBuilder, boolean openCashDrawer) {
                super(printer, printerType, receiptImage, receiptBuilder, openCashDrawer);
            }

            /**
             * Needs an activity; without one it throws before drawing anything.
             */
            @Override
            protected void sendToPrinter(final Bitmap image, boolean openCashDrawer) throws Exception {
                final Activity activity = ActivityManagerBase.getActivity();
                if (activity == null) {
                    throw new Exception("Current activity is null");
                }
                // View changes must run on the UI thread. This method keeps going on the print
                // job's thread without waiting for them.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The overlay goes onto the window's decor view so it covers the whole
                        // screen. The scroll view lets a long receipt be read, and tapping the
                        // image removes the overlay.
                        final ViewGroup backdrop = (ViewGroup) activity.getWindow().getDecorView();
                        final ScrollView scrollView = new ScrollView(activity);

                        ImageView imageView = new ImageView(activity);
                        imageView.setBackgroundColor(Color.LTGRAY);
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        imageView.setImageBitmap(image);
                        imageView.setPadding(50, 50, 50, 50);
                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                backdrop.removeView(scrollView);
                            }
                        });

                        ViewGroup.LayoutParams screenParams = new ViewGroup.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.MATCH_PARENT);

                        FrameLayout.LayoutParams receiptParams = new FrameLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT);
                        // Small top margin for the receipt inside the scroll view.
                        receiptParams.setMargins(0, 10, 0, 0);

                        scrollView.addView(imageView, receiptParams);
                        backdrop.addView(scrollView, screenParams);
                    }
                });

                // Block the print job thread for 2 seconds to model the printing time of the physical printer device
                Thread.sleep(2000);

                // Success is reported after the delay, whether or not the overlay has been drawn
                // yet.
                onPrintJobSuccess();
            }
        }
    }

    /**
     * Fake scale: it counts as connected when the company has scale support enabled, and it
     * answers each request with a simulated reading.
     */
    private static class DebugScale extends Scale {
        /**
         * Shared by all instances, so a new scale or any close() cancels readings still pending
         * from an earlier instance. The no-argument Handler binds to the looper of the thread that
         * initializes the class.
         */
        private static Handler sHandler = new Handler();

        DebugScale() {
            sHandler.removeCallbacksAndMessages(null);
        }

        @Override
        public boolean isConnected() {
            return isEnabled();
        }

        @Override
        public boolean isEnabled() {
            DBCompany company = DBCompany.currentCompany();
            return company != null && company.isScaleEnabled();
        }

        /**
         * Each request posts one simulated reading after 300 ms through the shared handler.
         */
        @Override
        public void requestWeight() {
            sHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // nextInt can be negative, so the range is 1 to 19. Example: 37 gives 37 % 20
                    // = 17, then 17 / 2 = 8, then 18; -37 gives -17, then -8, then 2.
                    int weight = 10 + new Random().nextInt() % 20 / 2;
                    // Half an ounce is added, so every reading ends in .5, such as 18.5.
                    Intent intent = createScaleResponseIntent(null, String.valueOf(weight + 0.5), "oz");
                    postIntent(intent, null);
                }
            }, 300);
        }

        @Override
        public void close() {
            sHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * Called by the watchdog thread when the main thread stops responding. It sends the hang to
     * Crashlytics and to analytics.
     */
    private static ANRWatchDog.ANRListener sAnrListener = new ANRWatchDog.ANRListener() {
        @Override
        public void onAppNotResponding(ANRError anrError) {
            DBCompany company = DBCompany.currentCompany();
            // The cause's trace is used for the log, for the Crashlytics breadcrumb and for the
            // synthetic exception.
            StackTraceElement[] stackTrace = anrError.getCause().getStackTrace();

            LogManager.log("+++++++++++ ANR DETECTED +++++++++++: %s", anrError.getMessage());
            LogManager.log(stackTrace);

            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(DBDeviceInfo.getCurrent().toString());
            crashlytics.log(LogManager.getStackTraceString(stackTrace));

            // A RuntimeException carrying that trace makes the hang appear as a non-fatal
            // Crashlytics report.
            Exception anrException = new RuntimeException("App Not Responding");
            anrException.setStackTrace(stackTrace);
            crashlytics.recordException(anrException);

            // Without a company, one event with the _no_cid suffix is sent. Otherwise the listener
            // sends a plain event, one suffixed with the company's chain, and one suffixed with
            // the case-study location when the company id maps to a location listed in ALL.
            if (company == null) {
                DeviceManager.recordAnalyticsEvent(String.format("%s_no_cid", ANR_EVENT_NAME), anrError);
                return;
            }

            DeviceManager.recordAnalyticsEvent(ANR_EVENT_NAME, anrError);
            DeviceManager.recordAnalyticsEvent(String.format("%s_%s", ANR_EVENT_NAME, company.getChain()), anrError);

            DBCompany.Chain.CaseStudyLocation caseStudyLocation = DBCompany.Chain.CaseStudyLocation.fromId(company.id);
            if (caseStudyLocation != null && DBCompany.Chain.CaseStudyLocation.ALL.contains(caseStudyLocation)) {
                DeviceManager.recordAnalyticsEvent(String.format("%s_%s", ANR_EVENT_NAME, caseStudyLocation), anrError);
            }
        }
    };
}
