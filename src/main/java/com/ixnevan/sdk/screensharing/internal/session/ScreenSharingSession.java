/*
 * Drives one incoming screen-sharing support session through a forward-only state of Created,
 * Running and Stopped, guarded by stateLock. start either has SessionCodeGenerator produce a
 * session code from a configuration id, reusing the stored code when the id matches, or uses the
 * supplied code. It then creates an InstantSupportProvider and listens for lifecycle and
 * keep-alive events. Authentication opens an allow/deny dialog whose answer goes to the
 * AuthenticationHandler. A started session attaches the overlay widget and answers remote-control
 * requests with a second dialog. Errors, a denied connection, session end and going offline all
 * lead into stopSession.
 */
package com.ixnevan.sdk.screensharing.internal.session;

import android.app.Application;
import android.view.View;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.instantsupport.InstantSupportProvider;
import com.ixnevan.incomingsessionlib.manager.ScreenListManager;
import com.ixnevan.incomingsessionlib.session.IncomingRemoteSupportSession;
import com.ixnevan.incomingsessionlib.widget.OverlayWidget;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.sdk.screensharing.api.TVSession;
import com.ixnevan.sdk.screensharing.api.TVSessionCallback;
import com.ixnevan.sdk.screensharing.api.TVSessionConfiguration;
import com.ixnevan.sdk.screensharing.api.TVSessionError;
import com.ixnevan.sdk.screensharing.internal.ApplicationLifecycleHandler;
import com.ixnevan.sdk.screensharing.internal.ScreenSharingManager;
import com.ixnevan.sdk.screensharing.internal.SessionServiceController;
import com.ixnevan.sdk.screensharing.internal.VisibilityInformationSender;
import com.ixnevan.sdk.screensharing.internal.gui.widget.SessionOverlayWidget;
import com.ixnevan.sdk.screensharing.internal.gui.widget.TrashWidget;
import com.ixnevan.sdk.screensharing.internal.gui.widget.WebsiteUrlWidget;
import com.ixnevan.sdk.screensharing.internal.gui.widget.WidgetManager;
import com.ixnevan.sdk.screensharing.internal.instantsupport.SessionCodeGenerator;
import com.ixnevan.sdk.screensharing.internal.method.ScreenSourceProvider;
import com.ixnevan.teamviewerlib.authentication.AuthenticationHandler;
import com.ixnevan.teamviewerlib.authentication.ConfirmationChoice;
import com.ixnevan.teamviewerlib.callbacks.AuthenticationCallback;
import com.ixnevan.teamviewerlib.callbacks.SessionAuthCallback;
import com.ixnevan.teamviewerlib.event.EventData;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.event.EventListener;
import com.ixnevan.teamviewerlib.event.EventParamKey;
import com.ixnevan.teamviewerlib.gui.MessageDisplay;
import com.ixnevan.teamviewerlib.gui.dialogs.DialogCallback;
import com.ixnevan.teamviewerlib.gui.dialogs.DialogEvent;
import com.ixnevan.teamviewerlib.gui.dialogs.DialogHandle;
import com.ixnevan.teamviewerlib.gui.dialogs.DialogManager;
import com.ixnevan.teamviewerlib.gui.dialogs.DialogProvider;
import com.ixnevan.teamviewerlib.helper.Dispatcher;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.manager.SessionManager;
import com.ixnevan.teamviewerlib.manager.StatisticManager;
import com.ixnevan.teamviewerlib.network.NetworkManager;
import com.ixnevan.teamviewerlib.rsmodules.DisconnectReason;
import com.ixnevan.teamviewerlib.session.Session2;
import com.ixnevan.teamviewerlib.session.settings.SessionSettings;
import com.ixnevan.teamviewerlib.settings.SettingKey;
import com.ixnevan.teamviewerlib.settings.Settings;

/**
 * The library drives this object through the interface methods: instant support registration
 * results, authentication start and finish, session start and finish, and authentication outcome.
 */
public class ScreenSharingSession implements InstantSupportProvider.InstantSupportCallback, TVSession, AuthenticationCallback, SessionAuthCallback
{
    private final Application application;
    /**
     * Shared with the SessionServiceController, the screen source provider and each
     * VisibilityInformationSender. It is unregistered near the end of stopSession.
     */
    private final ApplicationLifecycleHandler screenSharingManager;
    /**
     * Each of the three widgets is removed from WidgetManager and then destroyed in stopSession.
     * Only the destroy calls are guarded by null checks.
     */
    private final SessionOverlayWidget sessionWidget;
    private final View rootView;
    private final TrashWidget toolbarWidget;
    private final WebsiteUrlWidget overlayWidget;

    /**
     * Used only as a client statistic, recorded once a session has started.
     */
    private final String sdkToken;

    /**
     * Optional. While it is null, end and error notifications are dropped without being posted.
     */
    private TVSessionCallback callback;
    /**
     * Non-null only while a session code is being generated from a configuration id. The
     * completion callback releases the generator and clears this field on both success and
     * failure.
     */
    private SessionCodeGenerator codeGenerator;
    /**
     * Set once a session code is known. Whether it is null decides whether stopSession finishes
     * the teardown itself or leaves it to unregistrationFinished.
     */
    private InstantSupportProvider instantSupportProvider;
    /**
     * Held from onAuthStarted until onAuthFinished. The connection dialog answers go to it, and
     * stopSession denies it if it is still present.
     */
    private AuthenticationHandler login;
    /**
     * Asks the user to accept the incoming connection. It is cleared when either button is pressed
     * or when authentication fails.
     */
    private DialogHandle connectionDialog;
    /**
     * The live session, held from onSessionStarted until releaseAccessControl clears it.
     */
    private Session2 session;

    /**
     * Dialog for a remote-control access request. Each answer callback clears it.
     */
    private DialogHandle accessDialog;

    /**
     * Covers only the state check and transition. All teardown work runs after the lock is
     * released.
     */
    private final Object stateLock = new Object();
    /**
     * Only moves forward, from Created to Running to Stopped. As a result, start takes effect at
     * most once, and so does the teardown in stopSession.
     */
    private SessionState state = SessionState.Created;
    private final SessionServiceController sessionHelper;
    private VisibilityInformationSender remoteControlHandler;

    /**
     * Registers this instance as the running session with ScreenSharingManager straight away,
     * before start is called. notifySessionEnded clears that registration again.
     */
    ScreenSharingSession(Application application, ApplicationLifecycleHandler screenSharingManager, SessionOverlayWidget sessionWidget, View rootView, TrashWidget toolbarWidget, WebsiteUrlWidget overlayWidget, String sdkToken)
    {
        this.application = application;
        this.screenSharingManager = screenSharingManager;
        this.sessionWidget = sessionWidget;
        this.rootView = rootView;
        this.toolbarWidget = toolbarWidget;
        this.overlayWidget = overlayWidget;

        this.sessionHelper = new SessionServiceController(application, this.screenSharingManager);

        this.sdkToken = sdkToken;

        ScreenSharingManager.getInstance().setSessionRunning(this);
    }

    @Override
    public void setTVSessionCallback(TVSessionCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void start(final TVSessionConfiguration configuration)
    {
        if (configuration == null)
        {
            throw new IllegalArgumentException("TVSessionConfiguration must not be null.");
        }

        synchronized (this.stateLock)
        {
            if (this.state != SessionState.Created)
            {
                return;
            }

            // Running is set before any work begins, so a stop triggered by a failing callback
            // further down actually performs the teardown.
            this.state = SessionState.Running;
        }

        Logging.info("ScreenSharingSDKSession", "Starting session using " + (configuration.getUsesConfigId() ? "configID " + configuration.getConfigId() : "session code " + configuration.getSessionCode()));

        // Installs a ScreenSourceProvider in ScreenListManager. stopSession calls
        // ScreenListManager.clear as its last step.
        registerScreenSharingMethod(this.application, this.screenSharingManager);

        // Paired with sessionHelper.unregister in stopSession.
        this.sessionHelper.register();

        // Config-id path: the session code is generated asynchronously, and the callback continues
        // with startInstantSupport or stops. Otherwise the supplied session code is used directly.
        if (configuration.getUsesConfigId())
        {
            // The stored session id is only reused for the same configuration.
            final String lastConfigurationId = Settings.getString(Settings.Scope.USER, SettingKey.P_CQS_LAST_CONFIGURATION_ID);
            // Zero is passed when nothing is reused. For example, a stored id "cfgA" with
            // configuration "cfgA" passes the stored session id, while "cfgB" passes 0.
            int oldSessionId = 0;
            if (lastConfigurationId != null && configuration.getConfigId().equals(lastConfigurationId))
            {
                oldSessionId = Settings.getInt(Settings.Scope.USER, SettingKey.P_CQS_LAST_INSTANTSUPPORT_SESSIONID);
            }

            int finalOldSessionId = oldSessionId;
            this.codeGenerator = new SessionCodeGenerator(
                    configuration.getConfigId(),
                    configuration.getSessionCodeName(),
                    configuration.getDescription(),
                    finalOldSessionId,
                    (result, sessionCode) -> {
                        // On success the config id and code are stored, so a later start with the
                        // same config id hands this code back to the generator.
                        if (result == SessionCodeGenerator.Result.Success)
                        {
                            Settings.set(Settings.Scope.USER, SettingKey.P_CQS_LAST_CONFIGURATION_ID, configuration.getConfigId());
                            Settings.set(Settings.Scope.USER, SettingKey.P_CQS_LAST_INSTANTSUPPORT_SESSIONID, sessionCode);

                            ScreenSharingSession.this.startInstantSupport(sessionCode);

                            // The generator is released only after startInstantSupport. The field
                            // is then nulled, so stopSession no longer tries to cancel a finished
                            // generation.
                            ScreenSharingSession.this.codeGenerator.release();
                            ScreenSharingSession.this.codeGenerator = null;
                        }
                        else
                        {
                            // Released and nulled before stop runs, so stopSession finds no
                            // generator to cancel.
                            ScreenSharingSession.this.codeGenerator.release();
                            ScreenSharingSession.this.codeGenerator = null;

                            Logging.info("ScreenSharingSDKSession", "Session code generation failed with error " + result);
                            MessageDisplay.showMessage(R.string.tv_IDS_SESSION_CODE_CREATION_FAILED);

                            // Invalid and nonexistent configurations each get their own public
                            // error. Every other failure result is reported as
                            // SERVICE_CASE_GENERATION_FAILED.
                            if (result == SessionCodeGenerator.Result.Error_InvalidConfig)
                            {
                                notifySessionError(TVSessionError.CONFIGURATION_INVALID);
                            }
                            else if (result == SessionCodeGenerator.Result.Error_ConfigNotExisting)
                            {
                                notifySessionError(TVSessionError.CONFIGURATION_ID_NONEXISTENT);
                            }
                            else
                            {
                                notifySessionError(TVSessionError.SERVICE_CASE_GENERATION_FAILED);
                            }

                            // stop passes clearLastSession true, so the stored config id and
                            // session code are wiped as well.
                            stop();
                        }
                    }
            );
            // Generation is given the absolute path of the app's private files directory.
            this.codeGenerator.generate(this.application.getFilesDir().getAbsolutePath());
        }
        else
        {
            // Resets the stored config id and session code, in the same way stop does, before
            // using the supplied code.
            Settings.set(Settings.Scope.USER, SettingKey.P_CQS_LAST_INSTANTSUPPORT_SESSIONID, 0);
            Settings.set(Settings.Scope.USER, SettingKey.P_CQS_LAST_CONFIGURATION_ID, "");

            startInstantSupport(configuration.getSessionCode());
        }
    }

    @Override
    public void stop()
    {
        stopSession(true);
    }

    /**
     * Only a Running session proceeds, so repeated calls from the many error paths, and calls made
     * before start, return at once. With clearLastSession false, the stored config id and code are
     * kept for reuse.
     */
    private void stopSession(boolean clearLastSession)
    {
        synchronized (this.stateLock)
        {
            if (this.state != SessionState.Running)
            {
                return;
            }

            this.state = SessionState.Stopped;
        }

        Logging.info("ScreenSharingSDKSession","Stopping session");

        if (clearLastSession)
        {
            Settings.set(Settings.Scope.USER, SettingKey.P_CQS_LAST_INSTANTSUPPORT_SESSIONID, 0);
            Settings.set(Settings.Scope.USER, SettingKey.P_CQS_LAST_CONFIGURATION_ID, "");
        }

        // Cancels a code generation still in progress. Once generation has completed, its callback
        // has already set the field to null.
        final SessionCodeGenerator gen = this.codeGenerator;
        if (gen != null)
        {
            gen.cancelCreation();
        }

        if (this.login != null)
        {
            this.login.deny();
        }

        // Disconnects the live session, then removes the access-control listener and stops the
        // visibility sender.
        if (this.session != null)
        {
            this.session.disconnect(DisconnectReason.ByUser);
            releaseAccessControl();
        }

        final WidgetManager widgetManager = WidgetManager.getInstance();
        widgetManager.removePersistentWidget(this.sessionWidget);
        widgetManager.removeMovingWidget(this.toolbarWidget);
        widgetManager.removeMovingWidget(this.overlayWidget);

        if (this.sessionWidget != null)
        {
            this.sessionWidget.destroy();
        }
        if (this.toolbarWidget != null)
        {
            this.toolbarWidget.destroy();
        }
        if (this.overlayWidget != null)
        {
            this.overlayWidget.destroy();
        }

        // Undoes the register call made in start.
        this.sessionHelper.unregister();

        // With a provider, the end is deferred: unregistrationFinished later stops the network and
        // reports the end. Without one, for example while a code is still being generated, the
        // session ends here.
        if (this.instantSupportProvider != null)
        {
            this.instantSupportProvider.unregister();
        }
        else
        {
            NetworkManager.stopNetwork();
            notifySessionEnded();
        }

        // Removes the keep-alive listener added in startInstantSupport. The lifecycle callback
        // added there is removed on the next line.
        EventHub.getInstance().removeListener(this.onlineStateListener);

        SessionManager.getInstance().removeLifecycleCallback(this);
        this.screenSharingManager.unregister();

        ScreenListManager.clear();
    }

    public OverlayWidget getWidget()
    {
        return sessionWidget;
    }

    /**
     * Registers the lifecycle callback and the keep-alive listener first.
     * InstantSupportProvider.create, with this object as callback, then reports back through
     * registrationFinished and onError.
     */
    private void startInstantSupport(int sessionCode)
    {
        SessionManager.getInstance().addLifecycleCallback(this);

        EventHub.getInstance().addListener(this.onlineStateListener, EventHub.EventType.EVENT_KEEP_ALIVE_STATE_CHANGED);

        this.instantSupportProvider = InstantSupportProvider.create(sessionCode, this);
    }

    /**
     * Clears the running-session registration first. It then posts onTVSessionEnd to the main
     * dispatcher, binding the callback that is set at posting time.
     */
    private void notifySessionEnded()
    {
        ScreenSharingManager.getInstance().clearSession();

        if (this.callback != null)
        {
            Dispatcher.MAIN.post(ScreenSharingSession.this.callback::onTVSessionEnd);
        }
    }

    private void notifySessionError(final TVSessionError error)
    {
        // Copied into a local so the posted lambda uses the callback that was set when the error
        // was reported.
        final TVSessionCallback sessionCallback = this.callback;
        if (sessionCallback != null)
        {
            Dispatcher.MAIN.post(() -> sessionCallback.onTVSessionError(error));
        }
    }

    @Override
    public void registrationFinished(InstantSupportProvider.RegistrationResult registrationResult)
    {
        if (registrationResult == InstantSupportProvider.RegistrationResult.Success)
        {
            Logging.info("ScreenSharingSDKSession","Successfully registered provider");
        }
        else
        {
            Logging.error("ScreenSharingSDKSession","Registration failed: " + registrationResult);

            notifySessionError(TVSessionError.INTERNAL_ERROR);
            stop();
        }
    }

    @Override
    public void unregistrationFinished(InstantSupportProvider.RegistrationResult registrationResult)
    {
        this.instantSupportProvider.release();
        this.instantSupportProvider = null;

        NetworkManager.stopNetwork();
        notifySessionEnded();
    }

    @Override
    public void onError(InstantSupportProvider.InstantSupportError error, String errorMessage)
    {
        Logging.error("ScreenSharingSDKSession","Session code invalid: " + error.name());

        switch (error)
        {
            case Closed:
                MessageDisplay.showMessage(R.string.tv_sdk_IDS_STATUS_MSG_NOROUTE_SessionClosed);
                notifySessionError(TVSessionError.SESSIONCODE_CLOSED);
                break;

            case Expired:
                MessageDisplay.showMessage(R.string.tv_sdk_IDS_STATUS_MSG_NOROUTE_SessionExpired);
                notifySessionError(TVSessionError.SESSIONCODE_EXPIRED);
                break;

            case IDInvalid:
                MessageDisplay.showMessage(R.string.tv_sdk_IDS_STATUS_MSG_NOROUTE_SessionInvalid);
                notifySessionError(TVSessionError.SESSIONCODE_INVALID);
                break;

            default:
                notifySessionError(TVSessionError.INTERNAL_ERROR);
                break;
        }

        stop();
    }

    @Override
    public void onAuthStarted(AuthenticationHandler handle)
    {
        this.login = handle;
        this.login.setCallback(this);
    }

    @Override
    public void onAuthFinished(AuthenticationHandler handle)
    {
        if (this.login != null)
        {
            // The cast selects the AuthenticationCallback overload of setCallback for the null
            // argument.
            this.login.setCallback((AuthenticationCallback)null);
            this.login = null;
        }
    }

    @Override
    public void onSessionStarted(Session2 handle)
    {
        this.session = handle;
        this.sessionHelper.onConnected();

        // The cast requires every started session to be an IncomingRemoteSupportSession. Any other
        // Session2 type throws ClassCastException here.
        this.remoteControlHandler = new VisibilityInformationSender(this.screenSharingManager, (IncomingRemoteSupportSession)handle);
        EventHub.getInstance().addListener(this.accessControlListener, EventHub.EventType.EVENT_RS_ACCESS_CONTROL_CONFIRMATION_REQUEST);

        StatisticManager statisticManager = this.session.getManager();
        statisticManager.setClientStatistic(StatisticManager.StatisticField.SdkToken, this.sdkToken);
        statisticManager.setClientStatistic(StatisticManager.StatisticField.SdkSupportedAppIdentifier, this.application.getPackageName());

        // The supporter account id is recorded only when an authentication handle is still held at
        // this point.
        if (this.login != null)
        {
            statisticManager.setClientStatistic(StatisticManager.StatisticField.SupporterAccountID, this.login.getProperties().accountId);
        }

        Dispatcher.MAIN.post(() ->
        {
            sessionWidget.attach(rootView);
        });
    }

    @Override
    public void onSessionFinished(Session2 handle)
    {
        releaseAccessControl();

        stop();
    }

    /**
     * Reads and clears remoteControlHandler before stopping it, so a second call finds null and
     * does not stop the sender again. It also drops the session reference.
     */
    private void releaseAccessControl()
    {
        EventHub.getInstance().removeListener(this.accessControlListener);

        final VisibilityInformationSender rch = this.remoteControlHandler;
        this.remoteControlHandler = null;
        if (rch != null)
        {
            rch.stopListening();
        }

        this.session = null;
    }

    /**
     * Answers a remote-control access request with an allow/deny dialog titled with the current
     * session's display name. Each button leads to one of the two callbacks below.
     */
    private final EventListener accessControlListener = new EventListener()
    {
        @Override
        public void onEvent(EventHub.EventType eventType, EventData eventData)
        {
            Logging.info("ScreenSharingSDKSession", "Access control for control requested.");

            DialogManager diaMan = DialogProvider.getDialogManager();
            accessDialog = diaMan.createDialog();
            String sessionName = SessionManager.getInstance().getSessionProperties().getDisplayName();
            accessDialog.setTitle(application.getString(R.string.tv_IDS_ACCESS_CONFIRMFOR, sessionName));
            accessDialog.setMessage(R.string.tv_IDS_ACCESS_ASKCONFIRMATION_FORREMOTECONTROL);
            accessDialog.setPositiveButton(R.string.tv_qs_allow);
            accessDialog.setNegativeButton(R.string.tv_qs_deny);
            // Each event name matches a public DialogCallback field on this object, so keep the
            // names in step when renaming either side.
            diaMan.registerEvent(ScreenSharingSession.this, new DialogEvent("m_AllowAccessConfirmDialogPositive", accessDialog.getDialogID(), DialogEvent.ButtonType.Positive));
            diaMan.registerEvent(ScreenSharingSession.this, new DialogEvent("m_AllowAccessConfirmDialogNegative", accessDialog.getDialogID(), DialogEvent.ButtonType.Negative));

            accessDialog.show();
        }
    };

    /**
     * Dispatches a confirmation result for RemoteControlAccess with true, answering the request
     * event that the listener above handled.
     */
    public final DialogCallback m_AllowAccessConfirmDialogPositive = new DialogCallback()
    {
        @Override
        public void onResult(DialogHandle dialog)
        {
            dialog.dismiss();

            Logging.info("ScreenSharingSDKSession", "User confirmed the remote control access.");

            EventData eventData = new EventData();
            eventData.put(EventParamKey.EP_RS_ACCESS_CONTROL_WHAT_ACCESS,
                    SessionSettings.AccessSetting.RemoteControlAccess.getValue());
            eventData.put(EventParamKey.EP_RS_ACCESS_CONTROL_CONFIRMATION_RESULT, true);
            EventHub.getInstance().dispatch(EventHub.EventType.EVENT_RS_ACCESS_CONTROL_CONFIRMATION_RESULT, eventData);

            accessDialog = null;
        }
    };

    /**
     * Sends the same reply with false. The session itself keeps running.
     */
    public final DialogCallback m_AllowAccessConfirmDialogNegative = new DialogCallback()
    {
        @Override
        public void onResult(DialogHandle dialog)
        {
            dialog.dismiss();

            Logging.info("ScreenSharingSDKSession", "User denied the remote control access.");

            EventData eventData = new EventData();
            eventData.put(EventParamKey.EP_RS_ACCESS_CONTROL_WHAT_ACCESS,
                    SessionSettings.AccessSetting.RemoteControlAccess.getValue());
            eventData.put(EventParamKey.EP_RS_ACCESS_CONTROL_CONFIRMATION_RESULT, false);
            EventHub.getInstance().dispatch(EventHub.EventType.EVENT_RS_ACCESS_CONTROL_CONFIRMATION_RESULT, eventData);

            accessDialog = null;
        }
    };

    @Override
    public void onAuthenticationSucceeded(AuthenticationHandler handle)
    {
        Logging.debug("ScreenSharingSDKSession", "Confirmation requested.");
        String sessionName = handle.getProperties().getDisplayName();

        this.sessionHelper.onSessionStarted(sessionName);

        DialogManager diaMan = DialogProvider.getDialogManager();
        this.connectionDialog = diaMan.createDialog();
        this.connectionDialog.setTitle(R.string.tv_qs_incomingRemoteSupportConnectionTitle);
        this.connectionDialog.setMessage(HelperFuncs.formatString2(R.string.tv_sdk_incomingRemoteSupportConnectionMessage, sessionName));
        this.connectionDialog.setPositiveButton(R.string.tv_qs_allow);
        this.connectionDialog.setNegativeButton(R.string.tv_qs_deny);
        diaMan.registerEvent(this, new DialogEvent("m_ConfirmDialogPositive", this.connectionDialog.getDialogID(), DialogEvent.ButtonType.Positive));
        diaMan.registerEvent(this, new DialogEvent("m_ConfirmDialogNegative", this.connectionDialog.getDialogID(), DialogEvent.ButtonType.Negative));
        this.connectionDialog.show();
    }

    @Override
    public void onAuthenticationFailed(AuthenticationHandler handle)
    {
        final DialogHandle dialog = this.connectionDialog;
        this.connectionDialog = null;
        if (dialog != null)
        {
            dialog.dismiss();
        }
    }

    /**
     * Forwards the accept choice to the authentication handle. If that handle is already gone, it
     * only logs.
     */
    public final DialogCallback m_ConfirmDialogPositive = new DialogCallback()
    {
        @Override
        public void onResult(final DialogHandle dialog)
        {
            dialog.dismiss();

            ScreenSharingSession.this.sessionHelper.onSessionEnded();

            if (ScreenSharingSession.this.login != null)
            {
                ScreenSharingSession.this.login.onUserDecision(ConfirmationChoice.CONFIRMATION_ACCEPT);
            }
            else
            {
                Logging.error("ScreenSharingSDKSession", "login is null");
            }

            ScreenSharingSession.this.connectionDialog = null;
        }
    };

    /**
     * Forwards the deny choice and then stops the whole session, which also wipes the stored
     * config id and code.
     */
    public final DialogCallback m_ConfirmDialogNegative = new DialogCallback()
    {
        @Override
        public void onResult(final DialogHandle dialog)
        {
            dialog.dismiss();

            ScreenSharingSession.this.sessionHelper.onSessionEnded();

            if (ScreenSharingSession.this.login != null)
            {
                ScreenSharingSession.this.login.onUserDecision(ConfirmationChoice.CONFIRMATION_DENY);
            }
            else
            {
                Logging.error("ScreenSharingSDKSession", "login is null");
            }

            ScreenSharingSession.this.connectionDialog = null;

            stop();
        }
    };

    /**
     * Static helper that sets the screen source provider on ScreenListManager.
     */
    private static void registerScreenSharingMethod(Application application, ApplicationLifecycleHandler screenSharingManager)
    {
        ScreenListManager.setProvider(new ScreenSourceProvider(application, screenSharingManager));
    }

    // Going offline ends the session but keeps the stored session data.
    private final EventListener onlineStateListener = new EventListener() {
        @Override
        public void onEvent(EventHub.EventType eventType, EventData eventData) {
            // Any keep-alive state other than Offline returns at once. On Offline the teardown
            // runs and a reconnect-failed message is shown.
            NetworkManager.KeepAliveState onlineState = (NetworkManager.KeepAliveState)eventData.getObject(EventParamKey.EP_ONLINE_STATE);

            if (onlineState != NetworkManager.KeepAliveState.Offline) {
                return;
            }

            ScreenSharingSession.this.stopSession(false);
            MessageDisplay.showMessage(R.string.tv_errorMessage_SdkReconnectFailed);
        }
    };

    /**
     * State transitions happen only inside synchronized blocks on stateLock, in start and
     * stopSession.
     */
    enum SessionState
    {
        Created,
        Running,
        Stopped
    }
}
