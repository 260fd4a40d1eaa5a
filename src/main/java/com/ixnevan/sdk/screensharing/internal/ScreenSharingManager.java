package com.ixnevan.sdk.screensharing.internal;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.widget.OverlayWidget;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.api.TVCreationError;
import com.ixnevan.sdk.screensharing.api.TVSession;
import com.ixnevan.sdk.screensharing.api.TVSessionCreationCallback;
import com.ixnevan.sdk.screensharing.api.TVSessionService;
import com.ixnevan.sdk.screensharing.internal.gui.widget.SessionOverlayWidget;
import com.ixnevan.sdk.screensharing.internal.gui.widget.TrashWidget;
import com.ixnevan.sdk.screensharing.internal.gui.widget.WebsiteUrlWidget;
import com.ixnevan.sdk.screensharing.internal.gui.widget.WidgetManager;
import com.ixnevan.sdk.screensharing.internal.gui.widget.content.PositionedContentWidget;
import com.ixnevan.sdk.screensharing.internal.gui.widget.content.customviews.ContentWaitingView;
import com.ixnevan.sdk.screensharing.internal.session.SessionInitializer;
import com.ixnevan.teamviewerlib.LibInitializer;
import com.ixnevan.teamviewerlib.NativeLibTvExt;
import com.ixnevan.teamviewerlib.callbacks.DialogCallback;
import com.ixnevan.teamviewerlib.callbacks.DialogRequest;
import com.ixnevan.teamviewerlib.gui.MessageDisplay;
import com.ixnevan.teamviewerlib.gui.dialogs.DialogProvider;
import com.ixnevan.teamviewerlib.helper.Dispatcher;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;
import com.ixnevan.teamviewerlib.manager.PreferenceStore;
import com.ixnevan.teamviewerlib.manager.SingletonManager;
import com.ixnevan.teamviewerlib.network.NetworkManager;
import com.ixnevan.teamviewerlib.settings.PreferenceKeysAdv;
import com.ixnevan.teamviewerlib.settings.Settings;
import com.ixnevan.teamviewerlib.swig.tvmodellocator.BackendFactoryAndroid;
import com.ixnevan.teamviewerlib.test.TestFlags;

import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * This class is used to create a session. It handles necessary initializations
 * and communication for that.
 */
public class ScreenSharingManager {

    /**
     * Eagerly created single instance; all state below is shared by every caller of start().
     */
    private static final ScreenSharingManager INSTANCE = new ScreenSharingManager();

    /**
     * Guards state, sessionController, session and cancelRequested, which are touched from the
     * caller thread, the background init thread and the session controller.
     */
    private final Object lock = new Object();

    private ManagerState state = ManagerState.Uninitialized;
    private SessionInitializer sessionController;
    private TVSession session;
    /**
     * Set by stopSession() while native init is still running; the init thread checks it once
     * before creating the SessionController.
     */
    private boolean cancelRequested = false;
    /**
     * Cached after the first successful pass so later start() calls skip the manifest and
     * permission lookups.
     */
    private boolean permissionsChecked = false;
    private boolean versionChecked = false;

    private ScreenSharingManager() {
        // Singleton
    }

    public static ScreenSharingManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the creation of a new {@link TVSession}. This method will return immediately, asynchronously
     * initiate the start process and notify the specified callback on completion.
     *
     * @param sessionName The unique session identifier for this session.
     * @param callback A {@link TVSessionCreationCallback} that will get notified or started or
     *                 failed Session.
     */
    public void start(Activity startActivity, String sessionName, TVSessionCreationCallback callback) {
        // Perform some early initial checks and stop execution
        if (!checkPermissions(startActivity)) {
            // Reached only after success, since checkPermissions throws IllegalStateException
            // instead of returning false; the callback is not notified here.
            return;
        }
        if (!checkOsVersion(callback)) {
            return;
        }
        if (!checkNetwork(callback, startActivity)) {
            return;
        }

        ManagerState currentState;
        synchronized (lock) {
            // The previous state decides the action below; the switch claims Initializing only
            // from Uninitialized or Idle, so a second concurrent start() sees Initializing and is
            // refused.
            currentState = state;
            switch (state) {
                case Uninitialized:
                case Idle:
                    state = ManagerState.Initializing;
                    break;
            }
        }

        // Only the very first start loads native code; after a session ends (Idle) just the
        // widgets and controller are set up again.
        if (currentState == ManagerState.Uninitialized) {
            // Initialize and then start session
            initialize(true, startActivity, sessionName, callback);
        }
        else if (currentState == ManagerState.Idle) {
            // Start session
            initialize(false, startActivity, sessionName, callback);
        }
        else if (currentState == ManagerState.InitializationFailed) {
            // No session can be started
            notifyFailure(callback, TVCreationError.INTERNAL_ERROR);
        }
        else if (currentState == ManagerState.Initializing ||
                currentState == ManagerState.SessionInitializing ||
                currentState == ManagerState.SessionRunning) {
            // Session already in progress
            notifyFailure(callback, TVCreationError.SESSION_ALREADY_RUNNING);
        }
        else {
            // Unreachable code
            Logging.error("SDKApplication", "Application is in an undefined state.");
            // Any state not listed above still reports a failure so the callback is always
            // answered.
            notifyFailure(callback, TVCreationError.INTERNAL_ERROR);
        }
    }

    /**
     * This method should be called by the session controller once a session has ended without
     * a running session.
     */
    public void setIdle() {
        synchronized (lock) {
            // Resets to Idle so the next start() skips native initialization.
            state = ManagerState.Idle;

            // sessionController is not used any longer and can be discarded
            sessionController = null;
        }
    }

    /**
     * This method should be called by the session controller once a session has started.
     * Consequently, the session controller must not be used after calling this method.
     *
     * @param session The currently running remote support session. The {@link TVSession}
     *                provides a way to stop the running session.
     */
    public void setSessionRunning(TVSession session) {
        synchronized (lock) {
            // Once running, stopSession() goes through the session and no longer through the
            // controller.
            state = ManagerState.SessionRunning;
            this.session = session;
            sessionController = null;
        }
    }

    /**
     * This method should be called after a running session has been terminated.
     */
    public void clearSession() {
        synchronized (lock) {
            // Returns to Idle, allowing another start() without reloading native code.
            state = ManagerState.Idle;
            session = null;
        }
    }

    /**
     * Forces the session to stop, if it has been started.
     */
    public void stopSession() {
        synchronized (lock) {
            if (state == ManagerState.Initializing) {
                // Cancellation is deferred; the background init thread sees the flag and reports
                // USER_CANCELLED.
                cancelRequested = true;
            }
            else if (state == ManagerState.SessionInitializing) {
                // Non-null here because the init thread sets state and controller together under
                // the same lock.
                sessionController.cancel();
            }
            else if (state == ManagerState.SessionRunning) {
                session.stop();
            }
            else {
                Logging.error("SDKApplication", "stopSession called in an invalid state");
            }
        }
    }

    /**
     * Returns the currently running session with the TeamViewer partner.
     *
     * @return The current {@link TVSession} or null if no session was created.
     */
    public TVSession getSession() {
        // Read without the lock, so a caller may see a session that is being cleared concurrently.
        return session;
    }

    private boolean checkPermissions(Context context) throws IllegalStateException {
        if (permissionsChecked) {
            return true;
        }

        // Check if necessary permissions were granted
        String systemWindow = null;
        // From Marshmallow on, SYSTEM_ALERT_WINDOW is not part of this check, and
        // the null entry is skipped in the loop.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            // SYSTEM_ALERT_WINDOW is only checked before Marshmallow.
            systemWindow = Manifest.permission.SYSTEM_ALERT_WINDOW;
        }

        String[] permissions = new String[] {
                systemWindow,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK
        };

        for (String permission : permissions) {
            if (permission != null && !HelperFuncs.hasPermission(context, permission)) {
                // Missing permissions are a setup error of the host app and are thrown rather than
                // reported through the callback.
                throw new IllegalStateException("Permission " + permission + " is missing");
            }
        }

        // Check that TVSessionService is added to manifest
        Intent serviceIntent = new Intent(context, TVSessionService.class);
        ResolveInfo info = context.getPackageManager().resolveService(serviceIntent, 0);
        if (info == null) {
            // The service must be declared in the manifest because SessionServiceController starts
            // it to show notifications.
            throw new IllegalStateException("TVSessionService not added to the app manifest.");
        }

        permissionsChecked = true;
        return true;
    }

    private boolean checkOsVersion(TVSessionCreationCallback callback) {
        if (versionChecked) {
            return true;
        }

        // API level 14 is the lowest supported; lower versions fail with DEVICE_OS_NOT_SUPPORTED.
        final int MIN_OS_VERSION = 14;
        if (android.os.Build.VERSION.SDK_INT < MIN_OS_VERSION) {
            Logging.error("SDKApplication", "Android Version too low.");
            notifyFailure(callback, TVCreationError.DEVICE_OS_NOT_SUPPORTED);
            return false;
        }

        versionChecked = true;
        return true;
    }

    private boolean checkNetwork(TVSessionCreationCallback callback, Context context) {
        // Check network connection
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // If the ConnectivityManager cannot be obtained, the connection state is unknown and start
        // proceeds rather than failing.
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                Logging.error("SDKApplication", "Network not connected.");
                MessageDisplay.showToast(context, R.string.tv_connectNoConnection);
                notifyFailure(callback, TVCreationError.NO_NETWORK_CONNECTION);
                return false;
            }
        }
        else {
            Logging.warning("SDKApplication", "Failed to retrieve ConnectivityManager.");
        }

        return true;
    }

    /**
     * Sets up the widgets and, in a background thread, initializes native code (if requested)
     * before creating the session controller.
     * This method may be called from the main thread as it starts its own background thread.
     */
    private void initialize(boolean nativeInit, Activity startActivity, String sessionName,
                            TVSessionCreationCallback callback) {
        // Gather all required data
        ApplicationLifecycleHandler lifecycleCallback =
                new ApplicationLifecycleHandlerImpl(startActivity);
        // Widgets get the Application, not the Activity, so they survive the starting activity
        // being destroyed.
        Application application = startActivity.getApplication();

        final SessionOverlayWidget overlayWidget = new SessionOverlayWidget(application,
                lifecycleCallback);
        PositionedContentWidget contentWidget = new PositionedContentWidget(application);
        overlayWidget.setContent(contentWidget);

        final TrashWidget trashWidget = new TrashWidget(application, lifecycleCallback);

        final WebsiteUrlWidget websiteUrlWidget = new WebsiteUrlWidget(application);

        // Initialize and show common widgets
        WidgetManager widgetManager = WidgetManager.getInstance();
        // Widgets are registered and the waiting view shown on the calling thread; only native
        // setup moves to the background.
        widgetManager.addMovingWidget(trashWidget);
        widgetManager.addMovingWidget(websiteUrlWidget);
        widgetManager.addPersistentWidget(overlayWidget);
        overlayWidget.show();
        overlayWidget.expand();

        // Show a waiting screen.
        final ContentWaitingView view = new ContentWaitingView(application);
        overlayWidget.showView(view);

        // Start initialization to be performed in background
        Dispatcher.CACHEDTHREADPOOL.post(new Runnable() {
            @Override
            public void run() {
                // Initialize the application
                if (nativeInit && !initializeNative(application)) {
                    Logging.error("SDKApplication", "Initialization failed.");
                    synchronized (lock) {
                        // InitializationFailed is terminal: every later start() fails with
                        // INTERNAL_ERROR.
                        state = ManagerState.InitializationFailed;
                    }

                    // Cleanup order: widgets removed, lifecycle callbacks unregistered, then the
                    // failure posted, so no widget outlives the failed attempt.
                    removeWidgets(overlayWidget, trashWidget, websiteUrlWidget);

                    lifecycleCallback.unregister();
                    notifyFailure(callback, TVCreationError.INTERNAL_ERROR);
                    return;
                }

                boolean startSession = false;
                synchronized (lock) {
                    // Checked under the lock together with the state change, so stopSession()
                    // either sets the flag before this point or finds SessionInitializing and
                    // stops the controller.
                    if (!cancelRequested) {
                        state = ManagerState.SessionInitializing;
                        sessionController = new SessionInitializer(application, lifecycleCallback,
                                sessionName, callback, overlayWidget, view, trashWidget, websiteUrlWidget);
                        startSession = true;
                    }
                    else {
                        // The flag is consumed here so it cannot cancel a later start.
                        cancelRequested = false;
                        state = ManagerState.Idle;
                    }
                }

                if (startSession) {
                    // Called outside the lock so a controller that calls back into setIdle() or
                    // setSessionRunning() does not block on it.
                    sessionController.start();
                }
                else {
                    // Session cancelled by stopSession() during initialization
                    Logging.warning("SDKApplication", "Initialization was cancelled by user.");

                    removeWidgets(overlayWidget, trashWidget, websiteUrlWidget);

                    lifecycleCallback.unregister();
                    notifyFailure(callback, TVCreationError.USER_CANCELLED);
                }
            }
        });
    }

    /**
     * Posts a call to {@link TVSessionCreationCallback} onTVSessionCreationFailed() to the UI thread
     * with the specified {@link TVCreationError} as an argument. This method MUST always be called
     * whenever creating a session without starting the session for whatever reason.
     */
    private void notifyFailure(final TVSessionCreationCallback callback, final TVCreationError error) {
        // Failures are always delivered on the main thread, even when raised from the background
        // init thread.
        Dispatcher.MAIN.post(new Runnable() {
            @Override
            public void run() {
                callback.onTVSessionCreationFailed(error);
            }
        });
    }

    // Helper method for cleaning up all widgets registered with the WidgetManager
    private void removeWidgets(OverlayWidget... widgets) {
        WidgetManager widgetManager = WidgetManager.getInstance();

        // Each widget is unregistered from the WidgetManager before it is destroyed.
        for (OverlayWidget widget : widgets) {
            widgetManager.removeWidget(widget);
            widget.destroy();
        }
    }

    /**
     * All actions required to initialize the native library are performed here.
     *
     * @return True if the operation was successful or false otherwise.
     */
    private boolean initializeNative(Application application) {
        // Load the GNU STL shared library
        try {
            // Must load before NativeLibTvExt.load() further down, which is only reached after
            // this succeeds.
            System.loadLibrary("gnustl_shared");
        } catch (UnsatisfiedLinkError e1) {
            e1.printStackTrace();
            return false;
        }

        // Initialize AppContextHelper first
        AppContextHelper.initialize(application);

        // Initialize DialogProvider
        DialogProvider.setDialogManager(new DialogFactory());

        // The files directory, not the cache directory, is used as the log location despite the
        // variable name.
        File cacheDir = application.getFilesDir();
        if (cacheDir != null) {
            Logging.setLogDirectory(cacheDir.getAbsolutePath());
        }

        // Start logging in the java layer
        if (Logging.isInitialized) {
            Logging.start(true, application);
            Logging.info("SDKApplication", "Initialization started.");
        }
        else {
            // If logging was not initialized properly, it is vital not to perform any
            // further initialization as the application is not set up correctly.
            return false;
        }

        // Initialize MessageDisplay
        MessageDisplay.initialize(application);

        // Initialize PreferenceStore
        PreferenceStore.initialize(application);

        TestFlags.isTestMode();

        // Now it is safe to initialize NativeLibTvExt
        NativeLibTvExt.load();

        // Stops here if the native library did not load, before anything calls into it.
        if (!NativeLibTvExt.isLoaded()) {
            return false;
        }

        LibInitializer.initialize();

        // Set default settings
        Settings.set(Settings.Scope.CLIENT, PreferenceKeysAdv.P_ADV_HIDE_ONLINESTATE_OF_TV, true);

        // Create a global frontend dispatcher instance, which is used by other parts of the
        // SDK connected with UI related logic. It MUST run in the UI thread!
        Future<?> result = Dispatcher.MAIN.post(new Runnable() {
            @Override
            public void run() {
                BackendFactoryAndroid.GetFrontendDispatcher();
            }
        });

        try {
            result.get();
        } catch (InterruptedException | ExecutionException e) {
            Logging.error("SDKApplication", "Exception during SingletonManager instance creation: " + e.getMessage());
            return false;
        }

        NetworkManager.initialize();

        // Set DialogCallbacks used for asking the user for permissions
        DialogProvider.setDialogCallbacks(new DialogCallback() {
            @Override
            public void showDialog(DialogRequest dialogRequest, DialogInterface.OnCancelListener onCancelListener) {
                Logging.info("ShowPasswordDialogInterface", "Should show password dialog.");
            }

            @Override
            public void onDialogDismissed() {
                Logging.info("ShowPasswordDialogInterface", "Should close password dialog.");
            }
        });

        // Initialize all session modules
        SingletonManager.setApplicationFactory(ScreenSharingModuleInitializer.createFactory());
        // SingletonManager is created on the main thread after the application factory is set, so
        // it starts ScreenSharingModuleInitializer there.
        result = Dispatcher.MAIN.post(new Runnable() {
            @Override
            public void run() {
                SingletonManager.getInstance();
            }
        });

        try {
            // Waits for the main thread; a main-thread caller waiting on this thread would
            // deadlock, which is why init runs in the background.
            result.get();
        } catch (InterruptedException | ExecutionException e) {
            Logging.error("SDKApplication", "Exception during SingletonManager instance creation: " + e.getMessage());
            return false;
        }

        Logging.info("SDKApplication", "Initialization finished.");
        return true;
    }

    /**
     * Defines the possible states of the {@link ScreenSharingManager}.
     */
    enum ManagerState {
        Uninitialized,
        InitializationFailed,
        Initializing,
        Idle,
        SessionInitializing,
        SessionRunning
    }
}
