/*
 * Keeps the process-wide state of one session connection in a singleton. createSession marks the
 * manager as connecting and starts a ConnectSessionThread. Connection events then arrive through
 * handleConnectionEvent, which updates the connecting and sessionRunning flags, shows user
 * messages and dispatches a connection-state update on EventHub. Failure and end events go through
 * notifySessionShutdown, which posts to ShutdownHandler so that releaseSession later closes the
 * SessionController and clears currentSession on the main thread. The controller given to
 * setSession backs the property queries and sendCommand until that release, and lifecycle
 * callbacks sit in a list guarded by its own lock.
 */
package com.ixnevan.teamviewerlib.manager;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.DateFormat;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.audio.AudioStreamManager;
import com.ixnevan.teamviewerlib.authentication.AuthRequest;
import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.callbacks.SessionAuthCallback;
import com.ixnevan.teamviewerlib.event.EventData;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.event.EventParamKey;
import com.ixnevan.teamviewerlib.gui.MessageDisplay;
import com.ixnevan.teamviewerlib.gui.dialogs.ProgressDialog2;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.history.ConnectionHistory;
import com.ixnevan.teamviewerlib.history.SessionResult;
import com.ixnevan.teamviewerlib.network.NetworkEnums.ConnectionMode;
import com.ixnevan.teamviewerlib.rsmodules.DisconnectReason;
import com.ixnevan.teamviewerlib.session.Session2;
import com.ixnevan.teamviewerlib.session.SessionBase;
import com.ixnevan.teamviewerlib.session.SessionController;
import com.ixnevan.teamviewerlib.session.SessionEvents;
import com.ixnevan.teamviewerlib.session.SessionInfo;
import com.ixnevan.teamviewerlib.session.ConnectSessionThread;
import com.ixnevan.teamviewerlib.session.properties.InvalidProperties;
import com.ixnevan.teamviewerlib.session.properties.SessionProperties;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The constructor is private and the static instance is created when the class loads, so
 * getInstance never returns null.
 */
public class SessionManager {
	// Singleton
	private static SessionManager instance = new SessionManager();
	
	/**
	 * Static, so setCurrentSession on the singleton and the static getCurrentSession share one
	 * value; releaseSession resets it to null.
	 */
	private static Session2 currentSession = null;
	
	/**
	 * True from createSession until a success, failure or end event clears it; createSession
	 * refuses to start while it is set.
	 */
	private boolean connecting = false;
	/**
	 * Set only by SUCCESS_AUTHENTICATION received while connecting, and cleared only by
	 * terminateSession on the first ACTION_SESSION_ENDED for a connection id.
	 */
	private boolean sessionRunning = false;

	private AtomicInteger refCount = new AtomicInteger(2);
	/**
	 * The active session's controller, stored by setSession. Null means no session for
	 * getSessionProperties, getSessionType, sendCommand and hasSession, and releaseSession returns
	 * it to null.
	 */
	private SessionController controller = null;

    /**
     * Posting any message here makes releaseSession run later on the main thread, whichever thread
     * posted it.
     */
    private SessionManager.ShutdownHandler handler = new SessionManager.ShutdownHandler();

	/**
	 * Connection ids already passed to terminateSession, so a repeated ACTION_SESSION_ENDED for
	 * the same id skips the history update and a second shutdown notification.
	 */
	private final Set<Integer> terminatingSessions = new HashSet<Integer>();

    /**
     * Guarded by synchronizing on the list itself in the add, remove and snapshot methods; the
     * same callback may be added more than once.
     */
    private final List<SessionAuthCallback> lifecycleCallbacks = new ArrayList<SessionAuthCallback>();

    /**
     * A static nested class, so it holds no hidden reference to an outer object; it reaches the
     * manager through the static instance field.
     */
    static class ShutdownHandler extends Handler {
        private ShutdownHandler() {
            // Binding to the main looper makes handleMessage run on the main thread.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // The message content is ignored; each message received triggers one releaseSession
            // call.
            if (instance != null)
                instance.releaseSession();
        }
    }

	// private c'tor for singleton-pattern
	private SessionManager(){
        Logging.info("SessionManager", "starting session manager");
	}
	
	// get the instance of sessionmanager
	public static SessionManager getInstance(){
		return instance;
	}
	
	// get the instance of session2
	public static Session2 getCurrentSession(){
		return currentSession;
	}
	
	/**
	 * Writes the static field, so it replaces the session seen by every getCurrentSession caller.
	 */
	public final void setCurrentSession(Session2 currentSession){
		SessionManager.currentSession = currentSession;
	}

    /**
     * Returns the SessionProperties, if there is currently a session ongoing, or InvalidProperties otherwise.
     */
    public final SessionProperties getSessionProperties() {
        // When no controller is set, the shared InvalidProperties.INSTANCE sentinel is returned
        // instead of null, and callers detect it by reference.
        return (controller != null) ? controller.getProperties() : InvalidProperties.INSTANCE;
    }

    /**
     * Returns the ConnectionMode, if there is currently a session ongoing, or ConnectionMode.CM_Unknown otherwise.
     */
    public final ConnectionMode getConnectionMode() {
        ConnectionMode connectionMode = ConnectionMode.CM_Unknown;
        SessionProperties properties = getSessionProperties();

        // This is a reference test against the sentinel. The mode comes from any real properties
        // object, and CM_Unknown is kept, with a warning, when there is no session.
        if (properties != InvalidProperties.INSTANCE) {
            connectionMode = properties.connectionType;
        } else {
            Logging.warning("SessionManager", "getCurrentConnectionMode: no session properties");
        }
        return connectionMode;
    }

    /**
     * Returns the session type, if there is currently a session ongoing, or 1 otherwise.
     */
    public final int getSessionType() {
        // Reads sessionId from the controller; with no controller the fixed value 1 is returned.
        return (controller != null) ? controller.sessionId : 1;
    }

    public void addLifecycleCallback(SessionAuthCallback callback) {
        synchronized (lifecycleCallbacks) {
            lifecycleCallbacks.add(callback);
        }
    }

    public void removeLifecycleCallback(SessionAuthCallback callback) {
        synchronized (lifecycleCallbacks) {
            // List.remove drops only the first equal entry, so a callback added twice must be
            // removed twice; a missing one is only logged.
            if (!lifecycleCallbacks.remove(callback)) {
                Logging.error("SessionManager", "Unable to remove lifecycle callback: Not found.");
            }
        }
    }

    public SessionAuthCallback[] getLifecycleCallbacks() {
        synchronized (lifecycleCallbacks) {
            // Copies into an array while holding the lock, so callers can iterate without locking,
            // and later adds or removes do not change the returned array.
            SessionAuthCallback[] callbacks = new SessionAuthCallback[lifecycleCallbacks.size()];
            lifecycleCallbacks.toArray(callbacks);
            return callbacks;
        }
    }
	
	// create a new session
	public final void createSession(AuthRequest authreq, int type) {
        Logging.info("SessionManager", "createSession");
		// A null request, or a call while connecting or running, becomes ERROR_CONNECT_PENDING
		// with connection id -1. Example: createSession(null, type) with both flags false reaches
		// the branch that clears connecting and notifies shutdown, while a duplicate call during a
		// connection leaves that connection alone.
		if (authreq == null || isConnecting() || isSessionRunning()){
			reportConnectionState(-1, SessionEvents.Event.ERROR_CONNECT_PENDING);
			return;
		}

		// Set before the thread starts, so a later createSession call sees the flag and is
		// rejected.
		setConnecting(true); 
		// The connection itself runs on a new thread, and this call returns once the thread is
		// started.
		new ConnectSessionThread(authreq, type).start();
	}

	// report a connection-event
	public final synchronized void reportConnectionState(int connectionId, SessionEvents.Event event) {
        handleConnectionEvent(connectionId, event, null);
	}
	/**
	 * Synchronized on the manager, so events from different threads are handled one at a time.
	 * Each case logs and may change the connecting or sessionRunning flags, show a message or
	 * start shutdown. Afterwards the event and its info string are dispatched as
	 * EVENT_SESSION_CONNECTION_STATE_UPDATE, unknown events included.
	 */
	public final synchronized void handleConnectionEvent(int connectionId, SessionEvents.Event event, SessionBase base){
		// the state update is dispatched for every event except an authentication in the wrong state
		boolean dispatchState = true;
		// Info string sent with the dispatched update. It stays empty except for the
		// master-response names that set it below and the unknown-name fallback.
		String param = "";
		
		switch (event) {
			case ERROR_INVALID_INPUT : {
				Logging.error("SessionManager", "invalid input");
				// Failure cases clear connecting and start the deferred release of the controller
				// and current session.
				setConnecting(false);
                notifySessionShutdown();
				MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_IdNotFound);
				break;
			}
			case ERROR_CONNECT_PENDING: {
				Logging.error("SessionManager", "connection pending");
				// A connection already in progress or running is kept; only the duplicate is rejected.
				if (!isConnecting() && !isSessionRunning()) {
					setConnecting(false);
					notifySessionShutdown();
				}
                MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_errorMessage_connect_ERROR_CONNECT_PENDING);
				break;
			}
			case ACTION_CONNECT_ABORT : {
				Logging.warning("SessionManager", "connection aborted");
				setConnecting(false);
                notifySessionShutdown();
                MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_errorMessage_connect_ACTION_CONNECT_ABORT);
				break;
			}
			case ACTION_CONNECT_MASTER : {
				Logging.info("SessionManager", "! connection barrier mca passed !");
				break;
			}
			case ERROR_MASTER_RESPONSE : {
				// Only a SessionInfo base carries the reason name; any other or null base falls to
				// the generic message at the end.
				if (base instanceof SessionInfo) {
					SessionInfo info = (SessionInfo) base;
					// Names are matched exactly, case included, and the first match picks both the
					// message and the log text.
					if (info.name.equals("IdNotFound")) {
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_IdNotFound);
						Logging.error("SessionManager", "connection event: IdNotFound");
					}
					else if (info.name.equals("MeetingIdNotFound")) {
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_errorMessage_connect_ERROR_MASTER_UNKNOWN_MEETING_ID);
						Logging.error("SessionManager", "connection event: MeetingIdNotFound");
					}
					else if (info.name.equals("ConnectFailed")) {
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_errorMessage_connect_ERROR_MASTER_RESPONSE);
						Logging.error("SessionManager", "connection event: ConnectFailed");
						// ConnectFailed is one of the few names forwarded as the info string in
						// the dispatched update.
						param = info.name;
					}
					else if (info.name.equals("MeetingOver")) {
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_errorMessage_connect_MEETING_OVER);
						Logging.error("SessionManager", "connection event: MeetingOver");
					}
					else if (info.name.equals("MeetingIncompatibleVersion")) {
                        MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_MeetingIncompatibleVersion);
						Logging.error("SessionManager", "connection event: MeetingIncompatibleVersion");
					}
					else if (info.name.equals("ConnectAlreadyJoined")) {
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_ConnectAlreadyJoined);
						Logging.error("SessionManager", "connection event: ConnectAlreadyJoined");
					}
					else if (info.name.equals("KeepAliveLost")) {
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_KeepAliveLost);
						Logging.error("SessionManager", "connection event: KeepAliveLost");
					}
					else if (info.name.equals("KeepAliveInactive")) {
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_KeepAliveInactive);
						Logging.error("SessionManager", "connection event: KeepAliveInactive");
					}
					else if (info.name.equals("KeepAliveTimeout")) {
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_KeepAliveTimeout);
						Logging.error("SessionManager", "connection event: KeepAliveTimeout");
					}
					else if (info.name.equals("FreeRoutersInUse")) {
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_FreeRoutersInUse);
						Logging.error("SessionManager", "connection event: FreeRoutersInUse");
					}
					else if (info.name.equals("DenyIncoming")) {
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_DenyIncoming);
						Logging.error("SessionManager", "connection event: DenyIncoming");
					}
					else if (info.name.equals("NoServer")) {
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_NoServer);
						Logging.error("SessionManager", "connection event: NoServer");
					}
					else if (info.name.equals("SessionLimit")) {
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_SessionLimit);
						Logging.error("SessionManager", "connection event: SessionLimit");
					}
					else if (info.name.equals("LoggedOut")) {
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_LoggedOut);
						Logging.error("SessionManager", "connection event: LoggedOut");
					}
					else if (info.name.equals("SmartAccessDenied")) {
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_SmartAccessDenied);
						Logging.error("SessionManager", "connection event: SmartAccessDenied");
					}
					else if (info.name.equals("InvalidLicense")) {
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_InvalidLicense);
						Logging.error("SessionManager", "connection event: Invalid license");
					}
					else if (info.name.length() > 11 && info.name.substring(0, 12).equals("TimeoutBlock")) {
						int seconds = 0;
						if (info.name.length() > 13)
							seconds = Integer.parseInt(info.name.substring(13));
						long uxtime = System.currentTimeMillis();
						// With 120 seconds the shown time is now plus 179 seconds, formatted in
						// the device's time format from the stored context; with no number it is
						// now plus 59 seconds.
						seconds += 59;
						Date dt = new Date(uxtime + (seconds * 1000));
						java.text.DateFormat timeFormat = DateFormat.getTimeFormat(AppContextHelper.getContext());
						String strTime = timeFormat.format(dt);
						MessageDisplay.showMessage(HelperFuncs.formatString2(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_TimeoutBlock, new Object[]{strTime}));
						Logging.error("SessionManager", "connection event: TimeoutBlock");
					}
					else if (info.name.equals("ExcessiveUse")) {
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_ExcessiveUse);
						Logging.error("SessionManager", "connection event: ExcessiveUse");
					}
					else if (info.name.equals("LicenseBlocked")) {
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_LicenseBlocked);
						Logging.error("SessionManager", "connection event: LicenseBlocked");
					}
					else if (info.name.equals("ControlIDNotFound")) {
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_ControlIDNotFound);
						Logging.error("SessionManager", "connection event: ControlIDNotFound");
					}
					else if (info.name.equals("NoControlSupport")) {
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_NoControlSupport);
						Logging.error("SessionManager", "connection event: NoControlSupport");
					}
					else if (info.name.equals("NoMachineAvailable")) {
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_NoMachineAvailable);
						Logging.error("SessionManager", "connection event: NoMachineAvailable");
					}
					else if (info.name.equals("Phase1Ended")) {
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_CommercialUse);
						Logging.error("SessionManager", "connection event: Phase1Ended");
					}
					else if (info.name.equals("Phase2Ended")) {
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_LicenseExpired);
						Logging.error("SessionManager", "connection event: Phase2Ended");
					}
					else if (info.name.equals("UnknownSupportSessionID")) {
						Logging.error("SessionManager", "connection event: UnknownSupportSessionID");
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_UnknownSupportSessionID);
					}
					else if (info.name.equals("InvalidSupporterID")) {
						Logging.error("SessionManager", "connection event: InvalidSupporterID");
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_InvalidSupporterID);
					}
					else if (info.name.equals("InvalidCustomerID")) {
						Logging.error("SessionManager", "connection event: InvalidCustomerID");
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_InvalidCustomerID);
						param = info.name;
					}
					else if (info.name.equals("SessionExpired")) {
						Logging.error("SessionManager", "connection event: SessionExpired");
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_SessionExpired);
						param = info.name;
					}
					else if (info.name.equals("SessionClosed")) {
						Logging.error("SessionManager", "connection event: SessionClosed");
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_MSG_NOROUTE_SessionClosed);
						param = info.name;
					}
					else {
						// Any unrecognized name shows the no-route message and dispatches
						// RouteFailed as the info string.
						MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_ConnectNoRoute);
						Logging.error("SessionManager", "connection event: noRoute");
						param = "RouteFailed";
					}
				} else {
					MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_errorMessage_connect_ERROR_MASTER_RESPONSE);
					Logging.error("SessionManager", "connection event: masterresponse");
				}
				// Every master-response outcome, known name or not, ends the connection attempt
				// and starts the deferred release.
				setConnecting(false);
                notifySessionShutdown();
				break;
			}
			case ACTION_START_SESSION_CONTROLLER : {
				Logging.info("SessionManager", "connection barrier hcc passed");
				break;
			}
			case SUCCESS_NEGOTIATE_VERSION : {
				Logging.info("SessionManager", "connection barrier vns passed");
				break;
			}
			case ERROR_NEGOTIATE_VERSION : {
				Logging.error("SessionManager", "negotiate failed");
				setConnecting(false);
                notifySessionShutdown();
				break;
			}
			case ERROR_UNSUPPORTED_CONNECTION_TYPE : {
				Logging.error("SessionManager", "unsupported connection type");
				setConnecting(false);
                notifySessionShutdown();
				break;
			}
			case ERROR_LICENSE_MISSING : {
				Logging.error("SessionManager", "required license is missing");
				setConnecting(false);
                notifySessionShutdown();
				break;
			}
			case SUCCESS_INFO_BEFORE_AUTH : {
				Logging.info("SessionManager", "connection barrier abis passed");
				break;
			}
			case SUCCESS_AUTHENTICATION : {
				// Authentication success counts only while connecting. Otherwise the flags stay
				// unchanged and, through dispatchState, no update is dispatched.
				if (isConnecting()) {
					Logging.info("SessionManager", "! connection barrier as passed !");
				} else {
					Logging.error("SessionManager", "connection barrier as reached in wrong state!");
					dispatchState = false;
					break;
				}
				// Running is set before connecting is cleared, so at each step of this sequence at
				// least one flag is true and createSession keeps refusing.
				setSessionRunning(true);
				setConnecting(false);
				break;
			}
			case ERROR_AUTHENTICATION : {
				Logging.error("SessionManager", "authentication failed");
				setConnecting(false);
                notifySessionShutdown();
				MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_errorMessage_connect_ERROR_AUTHENTIFICATION);
				break;
			}
			case ERROR_AUTHENTICATION_DENIED : {
				Logging.error("SessionManager", "authentication denied");
				setConnecting(false);
                notifySessionShutdown();
				MessageDisplay.showMessage(com.ixnevan.sdk.screensharing.R.string.tv_IDS_STATUS_AUTHENTICATIONREJECTED);
				break;
			}
			case ACTION_SESSION_STARTED : {
				Logging.info("SessionManager", "! connection barrier ssa passed !");
				break;
			}
			case SUCCESS_RECEIVED_DISPLAY_DATA : {
				Logging.info("SessionManager", "! connection barrier ddrs passed !");
				setConnecting(false);
				// Receiving display data is the point at which a connection is counted in the
				// stored statistics.
				updateStatistics();
				break;
			}
			case ACTION_SESSION_ACTIVITY_CLOSED : {
				Logging.info("SessionManager", "connection activity closed");
				setConnecting(false);
				break;
			}
			case ACTION_START_MEETING : {
                Logging.info("SessionManager", "start meeting");
                break;
            }
			case ACTION_SESSION_ACTIVITY_STARTED : {
				Logging.info("SessionManager", "session activity started");
				break;
			}
			case ACTION_SESSION_ENDED : {
				Logging.info("SessionManager", "!end session!");
				setConnecting(false);
				// Connecting is cleared first, then terminateSession handles the end once per
				// connection id.
				terminateSession(connectionId);
				break;
			}
			case ACTION_CLOSE_SESSION_CONTROLLER : {
				break;
			}
			case ACTION_FILETRANSFER_SESSION_STARTED : {
				Logging.info("SessionManager", "!ft started!");
				setConnecting(false);
				break;
			}
			case ACTION_FILETRANSFER_CONNECTION_ESTABLISHED : {
				Logging.info("SessionManager", "!ft connection established!");
				// The file-transfer connection is announced on EventHub in addition to the
				// connection-state update dispatched below.
				EventHub.getInstance().trigger(EventHub.EventType.EVENT_FILETRANSFER_CONNECTION_ESTABLISHED);
				setConnecting(false);
				break;
			}
			case ERROR_LOADING_NATIVE_LIBRARY : {
				Logging.info("SessionManager", "!load native lib failed!");
				setConnecting(false);
                notifySessionShutdown();
				break;
			}
			case ACTION_SESSION_TIMEDOUT : {
				Logging.info("SessionManager", "!session in background timed out!");
				// A background timeout disconnects the current session with
				// DisconnectReason.Timeout; no flags are changed here.
				Session2 session = getCurrentSession();
				if(session != null) {
					session.disconnect(DisconnectReason.Timeout);
				} else {
					Logging.warning("SessionManager", "timeout triggered but no session found");
				}
				break;
			}
			default :
				// Unknown events change no state but are still dispatched, since dispatchState
				// stays true.
				Logging.error("SessionManager", "unknown connection event: " + event);
				break;
		}
		
		// False only for SUCCESS_AUTHENTICATION received while not connecting.
		if (dispatchState) {
            EventData data = new EventData();
            data.put(EventParamKey.EP_SESSION_CONNECTION_STATE, event);
            data.put(EventParamKey.EP_SESSION_CONNECTION_STATE_INFO, param);

            EventHub.getInstance().dispatch(EventHub.EventType.EVENT_SESSION_CONNECTION_STATE_UPDATE, data);
		}
	}

	/**
	 * The first call for an id records the end in ConnectionHistory for auto-reconnectable
	 * sessions, starts the deferred release and clears sessionRunning. Later calls with the same
	 * id only log.
	 */
	private void terminateSession(int connectionId) {
		if (!terminatingSessions.contains(connectionId)) {
            //keep track of id during termination
            SessionProperties properties = getSessionProperties();

            // Properties are read while the controller is still set, because notifySessionShutdown
            // only posts the release and does not clear it.
            if (properties.isAutoReconnectable()) {
                ConnectionHistory.getInstance().endConnection(
                        properties.remoteId,
                        SessionResult.Ended,
                        properties.authentication.authId,
                        properties.getUuid());
            }

            // The id is recorded before the shutdown so any further end event for it is skipped.
            terminatingSessions.add(connectionId);
            notifySessionShutdown();

            setSessionRunning(false);

        } else {
            Logging.info("SessionManager", "session already terminating - skipping event");
        }
	}

	/**
	 * Increments the stored connection counter by one. A missing key counts as 0, so the first
	 * call stores 1 and a stored 4 becomes 5.
	 */
	private void updateStatistics() {
		SharedPreferences prefs = PreferenceStore.getPreferences();
		if (prefs != null) {
			SharedPreferences.Editor  edit = prefs.edit();
			// update connection count
			int count = prefs.getInt("STAT_COUNT_CONNECTIONS", 0);
			edit.putInt("STAT_COUNT_CONNECTIONS", count + 1);
			// commit writes synchronously on the calling thread, unlike apply.
			edit.commit();
		} else {
			Logging.error("SessionManager", "updateStatistics: could not update - sharedpreferences were null");
		}
	}

	/**
	 * Logs only on a real change, so repeated clears from several events produce one log line.
	 */
	private void setConnecting(boolean _connecting){
		if (connecting != _connecting) {
			Logging.info("SessionManager", "set is connecting: "+_connecting);
			connecting = _connecting;
		}
	}
	
	public boolean isConnecting() {
		return connecting;
	}

    /**
     * Order: listeners get EVENT_SESSION_SHUTDOWN first, then the release is posted, then the
     * progress dialog is hidden.
     */
    private void notifySessionShutdown() {
        //reset connecting Progress
        EventHub.getInstance().trigger(EventHub.EventType.EVENT_SESSION_SHUTDOWN);
        // Release is deferred to the main looper, so controller and currentSession are still set
        // right after this returns.
        handler.sendEmptyMessage(0);
        ProgressDialog2.getInstance().hideOnMainThread();
    }

    /**
     * Stores the controller that property queries and sendCommand use until releaseSession clears
     * it.
     */
    public final void setSession(SessionController controller) {
		this.controller = controller;
	}
	
	/**
	 * Drops the command with an error log when no controller is set or the command is null;
	 * otherwise it hands the command to the controller.
	 */
	public final void sendCommand(BCommand bcmd) {
		if(controller == null){
			Logging.error("SessionManager", "send: skipping send: handler is null");
		} else if(bcmd == null){
			Logging.error("SessionManager", "send: skipping send: bcmd is null");
		} else{
			controller.send(bcmd);
		}
	}
	
	/**
	 * True from setSession until the posted release runs, so it can still be true just after a
	 * shutdown notification.
	 */
	public final boolean hasSession () {
		return controller != null;
	}
	
    public final boolean isSessionRunning() {
    	return sessionRunning;
    }

    private void setSessionRunning(boolean sessionRunning){
    	if (this.sessionRunning != sessionRunning) {
    		Logging.info("SessionManager", "set session is running: "+sessionRunning);
    		this.sessionRunning = sessionRunning;
    	}
    }

    /**
     * Runs on the main thread through ShutdownHandler. The field is cleared before close, so code
     * reading controller during close sees no session, and a second release finds null and skips
     * closing.
     */
    private void releaseSession() {
        SessionController sc = controller;
        controller = null;
        if(sc != null){
            sc.hideReconnectDialog();
            sc.close();
        }

        // Audio is released and currentSession cleared even when no controller was set.
        AudioStreamManager.release();

        currentSession = null;
	}
}
