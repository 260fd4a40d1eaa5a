/*
 * Application entry point that brings up the app's process-wide services in a fixed order when the
 * process starts, and logs memory-trim events afterwards. onCreate registers the activity manager
 * first, then sets up the diagnostic tools. It stops early in the LeakCanary analyzer process, so
 * that process never configures networking, logging, devices or payment SDKs. The static
 * sRefWatcher is set only in non-production builds, and watchForLeaks does nothing in production.
 */
package com.velmeren.UI.RootPage;

import android.os.StrictMode;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.velmeren.DB.Models.DBDeviceInfo;
import com.velmeren.Devices.PAX.PaxPaymentDevice;
import com.velmeren.Devices.Square.SquarePaymentDevice;
import com.velmeren.Helpers.DefaultExceptionHandler;
import com.velmeren.Helpers.DeviceManager;
import com.velmeren.Helpers.ICDevice;
import com.velmeren.Helpers.LeakReportingService;
import com.velmeren.Helpers.Settings;
import com.velmeren.Syncronization.Enablers.NetworkCommunicationEnabler;
import com.velmeren.UI.Shared.FontCache;
import com.velmeren.UI.Shared.MaterialExtendedModule;
import com.velmeren.UserSession;
import com.velmeren.Webservice.Webservice;
import com.velmeren.isskit.Helpers.ActivityManagerBase;
import com.velmeren.isskit.Helpers.BroadcastManager;
import com.velmeren.isskit.Helpers.Image.ImageLoadingManager;
import com.velmeren.isskit.Helpers.LogManager;
import com.velmeren.isskit.Webservice.NetworkingManager;
import com.velmeren.isskit.Webservice.WebTask;
import com.joanzapata.iconify.Iconify;
import com.joanzapata.iconify.fonts.FontAwesomeModule;
import com.joanzapata.iconify.fonts.MaterialModule;
import com.squareup.leakcanary.AndroidRefWatcherBuilder;
import com.squareup.leakcanary.LeakCanary;
import com.squareup.leakcanary.RefWatcher;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ICApplication extends MultiDexApplication {
    /**
     * Stays null when Settings.isProduction() is true, because the watcher is only built in
     * non-production builds.
     */
    private static RefWatcher sRefWatcher;

    @Override
    public void onCreate() {
        super.onCreate();

        ActivityManagerBase.setup(this);

        setupDiagnosticTools();

        // The LeakCanary analyzer process only needs the diagnostics above, so it returns before
        // any app service is set up.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            return;
        }

        // Change default system font
        FontCache.overrideFont(this, "SERIF", FontCache.TypeFaceName.FONT_ROBOTO_MEDIUM.name);

        Iconify.with(new FontAwesomeModule())
                .with(new MaterialModule()).with(new MaterialExtendedModule());

        // The overridden getters read the UserSession and Webservice singletons on every call, so
        // requests pick up the current session key and endpoint rather than the values present at
        // launch.
        NetworkingManager.setup(this, new NetworkingManager() {
            @Override
            public String getSessionKey() {
                return UserSession.getInstance().getSessionKey();
            }

            @Override
            public String getBaseUrl() {
                return Webservice.getInstance().getEndPointUrl();
            }

            @Override
            public Map<String, String> getDefaultHeaders() {
                // The DeviceUdid header is added on top of whatever defaults the base class
                // supplies.
                Map<String, String> headers = super.getDefaultHeaders();
                headers.put("DeviceUdid", ICDevice.getDeviceId());
                return headers;
            }
        });

        WebTask.setAbortEvent(UserSession.COMPANY_WILL_SWITCH_EVENT);
        WebTask.setGlobalEnabler(new NetworkCommunicationEnabler());

        // Must run before the first LogManager.log call below.
        LogManager.setup(this, ICDevice.getLogFilePrefix());

        BroadcastManager.setup(this);

        ImageLoadingManager.setup(this);

        ICDevice.setup(this);
        DeviceManager.setup(this);

        PaxPaymentDevice.initSdk(this);
        SquarePaymentDevice.initSdk(this);

        // Logged only after every setup step above has returned, so this line marks a completed
        // launch.
        LogManager.log("+++++++++++ APP LAUNCHED +++++++++++");

        DBDeviceInfo.logDeviceInfo();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        // Every trim level is logged; only TRIM_MEMORY_UI_HIDDEN, which the platform sends once
        // all of the app's UI is hidden, is also marked as the app going to the background.
        LogManager.log("Trim memory callback, level: %s", level);

        if (level == TRIM_MEMORY_UI_HIDDEN) {
            LogManager.log("+++++++++++ APP SENT TO BACKGROUND +++++++++++");
        }
    }

    private void setupDiagnosticTools() {
        // Firebase is initialized explicitly only when running in the analyzer process.
        if (LeakCanary.isInAnalyzerProcess(this)) {
            FirebaseApp.initializeApp(this);
        }

        // Crash collection is turned off for debug builds and on otherwise.
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(!Settings.isDebug());

        if (!Settings.isProduction()) {
            AndroidRefWatcherBuilder refWatcher = LeakCanary.refWatcher(this);
            // Retained objects are checked after 30 seconds, and leak results go to
            // LeakReportingService.
            refWatcher.watchDelay(30, TimeUnit.SECONDS);
            refWatcher.listenerServiceClass(LeakReportingService.class);
            sRefWatcher = refWatcher.buildAndInstall();
        }

        if (!Settings.isProduction()) {
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectNetwork()
                    .detectCustomSlowCalls()
                    .penaltyLog()
                    .build());

            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectAll()
                    .penaltyLog()
                    .build());
        } else {
            // Production keeps only file URI exposure detection, still logged and not fatal.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectFileUriExposure()
                    .penaltyLog()
                    .build());
        }

        // The custom crash handler is installed only in production, and only when self-ordering is
        // active or the app is not in the register configuration.
        if (Settings.isProduction() && (Settings.getBool(Settings.SELF_ORDERING_ACTIVE) || !Settings.isRegisterAppConfig())) {
            Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler());
        }
    }

    /**
     * Lets other code register an object to be checked for leaks.
     */
    public static void watchForLeaks(Object object) {
        if (sRefWatcher != null) {
            sRefWatcher.watch(object);
        }
    }
}
