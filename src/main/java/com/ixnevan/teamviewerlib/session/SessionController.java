/*
 * Runs the life of one remote session, from connecting through authentication to teardown. The
 * constructor reports the start, sends a statistics command, takes Wi-Fi and wake locks, attaches
 * an authenticator and starts the SessionConnection. setAuthenticated then either builds the
 * Session2 through SessionCreator and wires it into the connection, or closes everything. Commands
 * for this session id come in through the listener: they drive the reconnect dialog, refresh
 * ConnectionStats, and pass bandwidth reports to the registered SessionCallback or queue them
 * until one is set. close tears everything down once; later calls only log a warning.
 */
package com.ixnevan.teamviewerlib.session;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.LibraryConfig;
import com.ixnevan.teamviewerlib.authentication.BaseAuthenticator;
import com.ixnevan.teamviewerlib.authentication.AuthenticationHandler;
import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.bcommands.RSCommandHandler;
import com.ixnevan.teamviewerlib.bcommands.TVCommandHandler;
import com.ixnevan.teamviewerlib.bcommands.MeetingCommand;
import com.ixnevan.teamviewerlib.bcommands.MeetingCommandType;
import com.ixnevan.teamviewerlib.bcommands.SessionBCommand;
import com.ixnevan.teamviewerlib.bcommands.SessionCommand;
import com.ixnevan.teamviewerlib.bcommands.parameter.CommandParameter;
import com.ixnevan.teamviewerlib.bcommands.parameter.StringParameter;
import com.ixnevan.teamviewerlib.callbacks.SessionAuthCallback;
import com.ixnevan.teamviewerlib.event.EventData;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.event.EventParamKey;
import com.ixnevan.teamviewerlib.gui.dialogs.DialogHandle;
import com.ixnevan.teamviewerlib.gui.dialogs.DialogProvider;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.interfaces.CommandListener;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;
import com.ixnevan.teamviewerlib.manager.SessionManager;
import com.ixnevan.teamviewerlib.manager.StatisticManager;
import com.ixnevan.teamviewerlib.meeting.MeetingErrors;
import com.ixnevan.teamviewerlib.network.CommandDispatcher;
import com.ixnevan.teamviewerlib.network.InterProcessGUIConnector;
import com.ixnevan.teamviewerlib.network.SessionConnection;
import com.ixnevan.teamviewerlib.session.SessionEvents.Event;
import com.ixnevan.teamviewerlib.session.properties.MeetingProperties;
import com.ixnevan.teamviewerlib.session.properties.SessionProperties;
import com.ixnevan.teamviewerlib.swig.tvguibackend.IAccountAndroid;
import com.ixnevan.teamviewerlib.swig.tvmodellocator.BackendFactoryAndroid;
import com.ixnevan.teamviewerlib.swig.tvmodellocator.IBackendRootAndroid;
import com.ixnevan.teamviewerlib.swig.tvpartnerlist.PListDyngateID;
import com.ixnevan.teamviewerlib.swig.tvviewmodel.DyngateViewModel;
import com.ixnevan.teamviewerlib.swig.tvviewmodel.PartnerlistViewModelLocator;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SessionController {
   public final int sessionId;
   private final PowerManager.WakeLock wakeLock;
   private final StatisticManager statisticManager;
   /**
    * Set by the first close() before any cleanup, so teardown runs at most once.
    */
   private boolean closed;
   /**
    * Read only when the session is created, for the CanMeetingCommands flag and the meeting sync,
    * so it only takes effect if set before AuthOk arrives.
    */
   private boolean partnerCanMeetings;
   /**
    * Read and written only while holding the pendingCommands monitor.
    */
   private SessionCallback callback;
   /**
    * Bandwidth reports retained while no callback is set, delivered in FIFO order by
    * setCommandListener; the queue object is also the lock for callback.
    */
   private final Queue<SessionBCommand> pendingCommands;
   /**
    * True only after sendSessionLogging sent a TVConsole command; sendSessionComment reads and
    * clears it so the comment event fires at most once.
    */
   private boolean sessionLoggingActive;
   private final ConnectionStats connectionStats;
   private final SessionConnection connection;
   /**
    * Stays null when no WifiManager is available, and is reset to null once released in close().
    */
   private WifiManager.WifiLock wifiLock;
   private final SessionProperties properties;
   /**
    * Remembers whether the reconnect dialog was already opened, so a burst of show commands opens
    * only one dialog.
    */
   private AtomicBoolean reconnectMessageShown;
   private DialogHandle reconnectDialog;
   private final CommandListener commandListener;

   public SessionController(SessionProperties properties) {
      this.closed = false;
      this.partnerCanMeetings = false;
      this.sessionLoggingActive = false;
      this.wifiLock = null;
      this.reconnectMessageShown = new AtomicBoolean(false);
      this.reconnectDialog = null;
      // The listener reads sessionId each time a command arrives, not when it is created, and
      // forwards only commands carrying this controller's id.
      this.commandListener = new CommandListener() {
         @Override
         public void onCommand(SessionBCommand command) {
            if(command.getIntParam(CommandParameter.TeamViewerSessionID).value == sessionId) {
               SessionController.this.handleCommand(command);
            }

         }
      };
      SessionManager.getInstance().reportConnectionState(properties.sessionNumber, Event.ACTION_START_SESSION_CONTROLLER);
      this.pendingCommands = new LinkedList<>();
      this.connectionStats = new ConnectionStats();
      this.connection = new SessionConnection(properties.sessionNumber);
      InterProcessGUIConnector.setCommandListener(this.commandListener);
      this.properties = properties;
      this.sessionId = properties.sessionNumber;
      this.statisticManager = new StatisticManager(this.sessionId);
      this.statisticManager.setClientStatistic(StatisticManager.StatisticField.SessionType, properties.connectionType.getValue());
      // For example, with the library flag off but a relayed connection, sendInfo is still true;
      // it is false only when both are false.
      boolean sendInfo = LibraryConfig.sendInfo || properties.hasRelay;

      SessionBCommand statisticsCommand = new SessionBCommand(SessionCommand.Statistics, this.sessionId);
      statisticsCommand.addParam(SessionCommand.StatisticsParameter.SendInfo, sendInfo);
      CommandDispatcher.send(statisticsCommand);
      // The Wi-Fi lock is taken only if the service is available; high-performance mode keeps the
      // radio from entering power save during the session.
      WifiManager wifiManager = (WifiManager)AppContextHelper.getSystemService(Context.WIFI_SERVICE);
      if(wifiManager != null) {
         this.wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Vantora_WifiLock");
         this.wifiLock.acquire();
      }

      Logging.info("SessionController", "Acquire partial wakelock");
      // A partial wake lock keeps the CPU running with the screen off, so the session survives;
      // close() releases it.
      this.wakeLock = ((PowerManager)AppContextHelper.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Vantora_SessionWakeLock");
      this.wakeLock.acquire();
      // The authenticator is set before start() so it is in place when the connection begins.
      this.connection.setAuthenticator(BaseAuthenticator.create(this));
      this.connection.start();
   }

   private void handleCommand(SessionBCommand command) {
      // Only ReconnectMessage and ConnectionInfo are handled here; all other types fall through to
      // the bandwidth check below.
      switch(command.getSessionType()) {
      case ReconnectMessage:
         // The Show flag opens the dialog; a false flag means the reconnect is done, so the dialog
         // is hidden and EVENT_RECONNECT_SUCCEEDED is fired.
         if(command.getBoolParam(SessionCommand.ParticipantShowMode.Show).enabled) {
            // getAndSet returns the previous value, so repeated show commands while the dialog is
            // already up do nothing.
            if(!this.reconnectMessageShown.getAndSet(true)) {
               Logging.info("SessionController", "Got reconnect command. Showing message");
               this.showReconnectDialog();
            }
         } else {
            // The flag is cleared first so the next show command can open a new dialog.
            this.reconnectMessageShown.set(false);
            Logging.info("SessionController", "Reconnect finished. Hiding message.");
            this.hideReconnectDialog();
            EventHub.getInstance().trigger(EventHub.EventType.EVENT_RECONNECT_SUCCEEDED);
         }
         break;
      case ConnectionInfo:
         StringParameter protocolParam = command.getStringParam(SessionCommand.ConnectionStatisticsParameter.ConnectionProtocol);
         // A report without a protocol keeps the earlier protocol, while both byte counters are
         // overwritten rather than added to.
         if(protocolParam.data != null) {
            this.connectionStats.protocol = protocolParam.data;
         }

         this.connectionStats.bytesReceived = command.getLongParam(SessionCommand.ConnectionStatisticsParameter.BytesReceived).value;
         this.connectionStats.bytesSent = command.getLongParam(SessionCommand.ConnectionStatisticsParameter.BytesSent).value;
      }

      if(command.getSessionType() == SessionCommand.BandwidthReport) {
         // Locking the queue here and in setCommandListener means each report either reaches the
         // callback directly or lands in the queue that registration drains, never in neither.
         synchronized(this.pendingCommands) {
            if(this.callback != null) {
               this.callback.onCommandReceived(command);
            } else if(this.properties.isInteractive()) {
               // Keep the report until a callback is registered.
               command.retain();
               // The retain above is balanced by release() after the queued report is delivered;
               // reports for non-interactive sessions with no callback are dropped.
               this.pendingCommands.offer(command);
            }
         }
      }

   }

   public final SessionProperties getProperties() {
      return this.properties;
   }

   private boolean isPartnerMeetingsAllowed() {
      return this.partnerCanMeetings;
   }

   /**
    * Only for a logged-in account: flags the partner-list entry for the remote id as having had a
    * connection, and does nothing if no view model exists.
    */
   private void markHadConnection() {
      IAccountAndroid account = BackendFactoryAndroid.GetBackendRootAndroid().GetAccount();
      if(account != null && account.IsLoggedIn()) {
         DyngateViewModel viewModel = PartnerlistViewModelLocator.GetDyngateViewModel(new PListDyngateID(this.getProperties().remoteId));
         if(viewModel != null) {
            viewModel.SetHadConnectionFlag();
         }
      }

   }

   /**
    * Called from createSession only when the session reports that it needs no mode change. It
    * packs connection type, license, GUID, the meeting flag and the own display name into one
    * ChangeMode command. AllowToInteract is always 1.
    */
   private void sendChangeMode() {
      SessionBCommand command = new SessionBCommand(SessionCommand.ChangeMode, this.sessionId);
      command.addParam(SessionCommand.ConnectionParameter.ConnectionMode, this.getProperties().connectionType.getValue());
      command.addParam(SessionCommand.ConnectionParameter.RemoteLicense, com.ixnevan.teamviewerlib.definitions.SettingsHolder.getInstance().getFirstValue());
      command.addParam(SessionCommand.ConnectionParameter.UsedLicense, this.getProperties().timeout);
      command.addParam(SessionCommand.ConnectionParameter.IsDirectLANConnection, this.getProperties().isAuthorized());
      command.addParam(SessionCommand.ConnectionParameter.TimeOutSecs, this.getProperties().connectionMode);
      command.addParam(SessionCommand.ConnectionParameter.AllowToInteract, 1);
      command.addParam(SessionCommand.ConnectionParameter.LocalGUID, this.getProperties().getUuid());
      // Uses the partner-meetings flag as it stands at creation time.
      command.addParam(SessionCommand.ConnectionParameter.CanMeetingCommands, this.isPartnerMeetingsAllowed());
      command.addParam(SessionCommand.ConnectionParameter.RemoteOSType, this.getProperties().networkState.getValue());
      command.addParam(SessionCommand.ConnectionParameter.OwnParticipantName, HelperFuncs.getDisplayNameOrDevice());
      CommandDispatcher.send(command);
   }

   /**
    * Takes a snapshot of the logging flag and clears it, then fires EVENT_COMMENT_SESSION only if
    * logging was active and the logged-in account has commenting enabled. The GUID is wrapped in
    * braces, e.g. uuid abc becomes "{abc}".
    */
   private void sendSessionComment() {
      boolean loggingWasActive = this.sessionLoggingActive;
      this.sessionLoggingActive = false;
      IBackendRootAndroid backendRoot = BackendFactoryAndroid.GetBackendRootAndroid();
      if(backendRoot != null) {
         IAccountAndroid account = backendRoot.GetAccount();
         if(account.IsLoggedIn()) {
            String sessionGuid = "{" + this.getProperties().getUuid() + "}";
            if(loggingWasActive && account.IsSessionCommentingEnabled()) {
               EventData eventData = new EventData();
               eventData.put(EventParamKey.EP_COMMENT_SESSION_GUID, sessionGuid);
               EventHub.getInstance().deliverOrQueue(EventHub.EventType.EVENT_COMMENT_SESSION, eventData);
            }
         }
      }

   }

   /**
    * Sends a TVConsole command with the account and company ids narrowed to int, but only for a
    * logged-in account, read-only properties and session logging enabled. It then marks logging
    * active so close() can raise the comment event.
    */
   private void sendSessionLogging() {
      IAccountAndroid account = BackendFactoryAndroid.GetBackendRootAndroid().GetAccount();
      if(account.IsLoggedIn()) {
         if(this.getProperties().isReadOnly() && account.IsSessionLoggingEnabled()) {
            SessionBCommand command = new SessionBCommand(SessionCommand.TVConsole, this.sessionId);
            command.addParam(SessionCommand.SessionInfoParameter.AccountID, (int)account.GetAccountID());
            command.addParam(SessionCommand.SessionInfoParameter.CompanyID, (int)account.GetCompanyID());
            command.addParam(SessionCommand.SessionInfoParameter.SessionType, this.getProperties().getSessionType().getValue());
            command.addParam(SessionCommand.SessionInfoParameter.ParticipantSessionGuid, this.getProperties().getUuid());
            command.addParam(SessionCommand.SessionInfoParameter.CurrentUsername, "Android");
            command.addParam(SessionCommand.SessionInfoParameter.PartnerBuddyName, this.getProperties().getDisplayName());
            CommandDispatcher.send(command);
            this.sessionLoggingActive = true;
         }

      }
   }

   public final StatisticManager getSessionManager() {
      return this.statisticManager;
   }

   public final void setPartnerCanMeetings(boolean partnerCanMeetings) {
      Logging.info("SessionController", "partner can meetings: " + partnerCanMeetings);
      this.partnerCanMeetings = partnerCanMeetings;
   }

   /**
    * The field is cleared before dismissing, so a second call finds null and does nothing.
    */
   public void hideReconnectDialog() {
      DialogHandle dialog = this.reconnectDialog;
      this.reconnectDialog = null;
      if(dialog != null) {
         dialog.dismiss();
      }

   }

   /**
    * Calls onAuthStarted on every lifecycle callback in array order; an empty array does nothing,
    * and an exception from one callback skips the rest. The other three dispatch methods follow
    * the same pattern.
    */
   public void dispatchLoginCreated(AuthenticationHandler login) {
      Logging.debug("SessionController", "dispatchLoginCreated: login=" + login.toString());
      SessionAuthCallback[] callbacks = SessionManager.getInstance().getLifecycleCallbacks();
      int count = callbacks.length;

      for(int index = 0; index < count; ++index) {
         SessionAuthCallback lifecycleCallback = callbacks[index];
         lifecycleCallback.onAuthStarted(login);
      }

   }

   public void dispatchLoginFinished(AuthenticationHandler login) {
      Logging.debug("SessionController", "dispatchLoginFinished: login=" + login.toString());
      SessionAuthCallback[] callbacks = SessionManager.getInstance().getLifecycleCallbacks();
      int count = callbacks.length;

      for(int index = 0; index < count; ++index) {
         SessionAuthCallback lifecycleCallback = callbacks[index];
         lifecycleCallback.onAuthFinished(login);
      }

   }

   public void dispatchSessionCreated(Session2 session) {
      Logging.debug("SessionController", "dispatchSessionCreated: session=" + session.toString());
      SessionAuthCallback[] callbacks = SessionManager.getInstance().getLifecycleCallbacks();
      int count = callbacks.length;

      for(int index = 0; index < count; ++index) {
         SessionAuthCallback lifecycleCallback = callbacks[index];
         lifecycleCallback.onSessionStarted(session);
      }

   }

   public void dispatchSessionFinished(Session2 session) {
      Logging.debug("SessionController", "dispatchSessionFinished: session=" + session.toString());
      SessionAuthCallback[] callbacks = SessionManager.getInstance().getLifecycleCallbacks();
      int count = callbacks.length;

      for(int index = 0; index < count; ++index) {
         SessionAuthCallback lifecycleCallback = callbacks[index];
         lifecycleCallback.onSessionFinished(session);
      }

   }

   /**
    * On AuthOk the session is created before success is reported, then the partner entry is marked
    * and logging is sent. Denied and every other result clear the logging flag, report their own
    * error event and close.
    */
   public final void setAuthenticated(BaseAuthenticator.AuthResult result) {
      Logging.info("SessionController", "setAuthenticated " + result);
      switch(result) {
      case AuthOk:
         this.createSession();
         SessionManager.getInstance().reportConnectionState(this.sessionId, Event.SUCCESS_AUTHENTICATION);
         this.markHadConnection();
         this.sendSessionLogging();
         break;
      case AuthDenied:
         this.sessionLoggingActive = false;
         SessionManager.getInstance().reportConnectionState(this.sessionId, Event.ERROR_AUTHENTICATION_DENIED);
         this.close();
         break;
      default:
         this.sessionLoggingActive = false;
         Logging.error("SessionController", "authentication error: " + result);
         SessionManager.getInstance().reportConnectionState(this.sessionId, Event.ERROR_AUTHENTICATION);
         this.close();
      }

   }

   /**
    * SessionCreator returns null when no creator is registered, and that counts as a failure that
    * closes the controller. A session may implement both handler interfaces and is then wired as
    * both command and stream handler. Meeting sync is started before session.start().
    */
   private void createSession() {
      Logging.info("SessionController", "create session");
      Session2 session = SessionCreator.createSession(this.getProperties(), this);
      if(session != null) {
         Logging.info("SessionController", "Session " + this.getProperties().connectionType + " created");
         if(session instanceof TVCommandHandler) {
            this.connection.setCommandHandler((TVCommandHandler)session);
         }

         if(session instanceof RSCommandHandler) {
            this.connection.setStreamHandler((RSCommandHandler)session);
         }

         if(!session.needsModeChange()) {
            this.sendChangeMode();
         }

         if(this.isPartnerMeetingsAllowed()) {
            session.getMeeting().startFullSynchronisation();
         }

         session.start();
      } else {
         Logging.error("SessionController", "Session creation failed!");
         this.close();
      }

   }

   /**
    * closed is set before any cleanup, so a call made during teardown, for example from a
    * callback, only logs a warning.
    */
   public final void close() {
      Logging.info("SessionController", "close");
      boolean wasClosed = this.closed;
      this.closed = true;
      if(wasClosed) {
         Logging.warning("SessionController", "close called more than once");
      } else {
         // isHeld is checked because releasing a reference-counted lock that is not held throws on
         // Android.
         if(this.wakeLock.isHeld()) {
            Logging.info("SessionController", "Release partial wakelock");
            this.wakeLock.release();
         }

         if(this.wifiLock != null && this.wifiLock.isHeld()) {
            this.wifiLock.release();
            this.wifiLock = null;
         }

         // The comment event and the participant removal go out before the connection is closed,
         // while it can still send.
         this.sendSessionComment();
         // A meeting ends by sending MeetingRemoveParticipant with the no-error code.
         if(this.getProperties() instanceof MeetingProperties) {
            MeetingCommand meetingCommand = new MeetingCommand(MeetingCommandType.MeetingRemoveParticipant);
            meetingCommand.addParam(MeetingCommandType.MeetingStreamParameter.Error, MeetingErrors.MeetingError.MeetingError_None.getValue());
            this.send(meetingCommand);
         }

         this.connection.close();
         // The listener and command handler are removed so no more commands reach this controller,
         // then the dispatcher drops the session id.
         InterProcessGUIConnector.setCommandListener(null);
         this.connection.setCommandHandler(null);
         CommandDispatcher.removeSession(this.sessionId);
         SessionManager.getInstance().reportConnectionState(this.sessionId, Event.ACTION_CLOSE_SESSION_CONTROLLER);
      }
   }

   /**
    * Goes straight to the SessionConnection, with no check of the closed flag.
    */
   public final void send(BCommand command) {
      this.connection.send(command);
   }

   /**
    * Creates a cancelable dialog and keeps its handle so hideReconnectDialog can dismiss it later.
    */
   public void showReconnectDialog() {
      DialogHandle dialog = DialogProvider.getDialogManager().createDialog();
      dialog.setCancelable(true);
      dialog.setContentView(R.layout.tv_dialog_reconnect);
      dialog.show();
      this.reconnectDialog = dialog;
   }

   /**
    * Sets the callback under the queue lock, then drains the queued reports in arrival order,
    * delivering and releasing each one. Passing null only clears the callback, so later reports
    * for interactive sessions queue again.
    */
   public final void setCommandListener(SessionCallback callback) {
      synchronized(this.pendingCommands) {
         this.callback = callback;
         if(callback != null) {
            for(SessionBCommand queuedCommand = this.pendingCommands.poll(); queuedCommand != null; queuedCommand = this.pendingCommands.poll()) {
               callback.onCommandReceived(queuedCommand);
               queuedCommand.release();
            }
         }
      }

   }
}
