/*
 * Runs the receiving side of a remote support session. It answers the partner's RS protocol
 * commands, negotiates protocol version and feature flags, and reports device info and access
 * controls. It drives the session through setup, run, teardownpending, teardown and ended. RS
 * commands arrive through handleRsCommand and TV commands through handleTvCommand; what this class
 * does not handle goes to an RsModuleCoordinator that is wired back to this object for events and
 * the current state. Every state change goes through sendConnectionMode, whose side effects chain
 * the next steps: teardown sends the end of session and ended calls close. Requests that expect a
 * reply wait in pendingCommands until their response clears them, and three one-shot timers force
 * progress when setup, pending responses or the partner's session end take too long.
 */
package com.ixnevan.incomingsessionlib.session;

import android.app.Notification;
import android.content.Context;
import android.graphics.Point;
import android.os.PowerManager;
import android.os.SystemClock;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.incomingsessionlib.NotificationFactory;
import com.ixnevan.incomingsessionlib.deviceinfo.DeviceInfoItem;
import com.ixnevan.incomingsessionlib.deviceinfo.DeviceInfoManager;
import com.ixnevan.incomingsessionlib.json.JsonFactory;
import com.ixnevan.incomingsessionlib.monitor.export.ObserverManager;
import com.ixnevan.incomingsessionlib.monitor.local.LocalMonitor;
import com.ixnevan.incomingsessionlib.rsmodules.RsModuleCoordinator;
import com.ixnevan.sdk.screensharing.R;
import com.ixnevan.teamviewerlib.ProductVariant;
import com.ixnevan.teamviewerlib.bcommands.Command;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.RSCommand;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.AccessTimeoutParams;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.DeviceInfoStringParam;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.FileAccessParams;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.ProtocolFeatureParams;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.ProtocolParams;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.ReasonAltParam;
import com.ixnevan.teamviewerlib.bcommands.RSCommand.ReasonParam;
import com.ixnevan.teamviewerlib.bcommands.RSCommandHandler;
import com.ixnevan.teamviewerlib.bcommands.SessionBCommand;
import com.ixnevan.teamviewerlib.bcommands.SessionCommand;
import com.ixnevan.teamviewerlib.bcommands.TVCommand;
import com.ixnevan.teamviewerlib.bcommands.TVCommand.ClientInfoParameter;
import com.ixnevan.teamviewerlib.bcommands.TVCommand.ClientInputParameter;
import com.ixnevan.teamviewerlib.bcommands.TVCommandHandler;
import com.ixnevan.teamviewerlib.bcommands.parameter.IntValue;
import com.ixnevan.teamviewerlib.bcommands.parameter.LongValue;
import com.ixnevan.teamviewerlib.bcommands.parameter.ParameterSerializers;
import com.ixnevan.teamviewerlib.event.EventData;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.event.EventHub.EventType;
import com.ixnevan.teamviewerlib.event.EventListener;
import com.ixnevan.teamviewerlib.event.EventParamKey;
import com.ixnevan.teamviewerlib.gui.MessageDisplay;
import com.ixnevan.teamviewerlib.helper.HelperFuncs;
import com.ixnevan.teamviewerlib.helper.LocalConstraints;
import com.ixnevan.teamviewerlib.helper.RepeatingTask;
import com.ixnevan.teamviewerlib.interfaces.MeetingEventListener;
import com.ixnevan.teamviewerlib.interfaces.SessionEventListener;
import com.ixnevan.teamviewerlib.interfaces.SessionStateProvider;
import com.ixnevan.teamviewerlib.interfaces.SessionStateProvider.SessionState;
import com.ixnevan.teamviewerlib.interfaces.SessionStateProvider.TerminationReason;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;
import com.ixnevan.teamviewerlib.manager.SessionManager;
import com.ixnevan.teamviewerlib.meeting.StreamDefinitions.DefaultStreamType;
import com.ixnevan.teamviewerlib.meeting.StreamDefinitions.RemoteStreamType;
import com.ixnevan.teamviewerlib.meeting.StreamProperties;
import com.ixnevan.teamviewerlib.network.NetworkEnums.ConnectionMode;
import com.ixnevan.teamviewerlib.network.ConnectionStatus;
import com.ixnevan.teamviewerlib.remotesupport.RemoteSupportServerType;
import com.ixnevan.teamviewerlib.rsmodules.DisconnectReason;
import com.ixnevan.teamviewerlib.rsmodules.RsModule.RsInfoLevel;
import com.ixnevan.teamviewerlib.rsmodules.RsModuleEvent;
import com.ixnevan.teamviewerlib.service.ServiceLauncher;
import com.ixnevan.teamviewerlib.session.AbstractSession;
import com.ixnevan.teamviewerlib.session.SessionCallback;
import com.ixnevan.teamviewerlib.session.SessionController;
import com.ixnevan.teamviewerlib.session.SessionEvents;
import com.ixnevan.teamviewerlib.session.SessionFlags;
import com.ixnevan.teamviewerlib.session.properties.SessionProperties;
import com.ixnevan.teamviewerlib.session.settings.QualitySettings.QualityLevel;
import com.ixnevan.teamviewerlib.session.settings.SessionSettings.AccessLevel;
import com.ixnevan.teamviewerlib.session.settings.SessionSettings.AccessSetting;
import com.ixnevan.teamviewerlib.session.settings.SessionSettings.AccessSource;
import com.ixnevan.teamviewerlib.settings.Settings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class IncomingRemoteSupportSession extends AbstractSession implements RSCommandHandler, TVCommandHandler, MeetingEventListener, SessionEventListener, SessionStateProvider
{

	// time to force teardown in case we're not even run yet
	private final static int SETUP_TEARDOWN_TIMEOUT_MS = 10000;

	// time to wait for partner sending end session response
	private final static int SETUP_SESSION_END_TIMEOUT_MS = 3000; // 3sec

	/**
	 * Milliseconds that tryFinishTeardown waits for outstanding responses in teardownpending
	 * before pendingResponsesTimer forces the teardown.
	 */
	private final static int PENDING_RESPONSES_TIMEOUT_MS = 10000;

	/**
	 * On expiry it records timeout as the teardown reason, logs every still-pending request and
	 * switches to teardown, so endSession runs without waiting any longer.
	 */
	private final RepeatingTask pendingResponsesTimer;
	/**
	 * Armed once in start for SETUP_TEARDOWN_TIMEOUT_MS. It only acts if the state is still setup,
	 * recording a network reason and forcing teardown; the run transition cancels it.
	 */
	private final RepeatingTask setupTimer;
	/**
	 * Armed by endSession when the partner started the teardown. If RSCmdSessionEnd does not
	 * cancel it within SETUP_SESSION_END_TIMEOUT_MS, the session moves to ended on its own.
	 */
	private final RepeatingTask endSessionTimer;
	/**
	 * Receives the commands this class does not handle itself, and is told of every state change
	 * in sendConnectionMode.
	 */
	private final RsModuleCoordinator m_rsModules;
	/**
	 * Current state. It is written only in sendConnectionMode and read through getState by the
	 * handlers, which reject commands that arrive in the wrong phase.
	 */
	private SessionState sessionState;
	/**
	 * Last protocol phase implied by the commands exchanged. updateRecordedState keeps it apart
	 * from sessionState, which only changes through sendConnectionMode.
	 */
	private SessionState recordedState;

	/**
	 * Display name from the session properties, used for the notifications and the session-started
	 * message.
	 */
	private final String sessionTitle;
	/**
	 * Set on the first pass through the release part of close, so that the release runs at most
	 * once even if close is reached again.
	 */
	private AtomicBoolean destroyed;
	/**
	 * store confirmation claims in this list if they shall be confirmed by the user.
	 * see {@link #handleAskConfirmation(Command)} for details.
	 */
	private final List<AccessSetting> pendingAccessConfirmations;

	/**
	 * stores the session command until we got the stream out.
	 */
	private Command pendingRequestSession;
	/**
	 * Guards pendingRequestSession between handleRequestSession and streamOutListener, so that
	 * checking, parking and replaying the early request cannot interleave.
	 */
	private final Object pendingRequestLock;
	/**
	 * Request types sent through onParticipantLeft that still wait for their response, guarded by
	 * synchronizing on the list itself. A pending teardown only completes without the timer once
	 * this list is empty.
	 */
	private final List<RSCommand> pendingCommands;
	/**
	 * Why the session ends. It decides in endSession whether to wait for the partner or end at
	 * once, and it picks the code in sendSessionTeardownResponse. Accessed only under
	 * teardownReasonLock.
	 */
	private TerminationReason teardownReason;
	private final Object teardownReasonLock;
	/**
	 * Result of the version and flag negotiation in handleRequestSession.
	 * sendAccessControlsIfAllowed, sendSetupComplete and stop read it.
	 */
	private SessionFlags protocolNegotiation;
	/**
	 * Holds the uptime at the run transition and is turned into the run duration at teardown; e.g.
	 * run at 5000 and teardown at 65000 leaves 60000.
	 */
	private long sessionRunTime; // ms
	/**
	 * Fed bandwidth reports by bandwidthListener and released in close.
	 */
	private final ConnectivityRating connectivityRating;
	/**
	 * Screen-dim wake lock acquired in the constructor and released in close, which sets the field
	 * to null so a second release is not attempted.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Sees the type of every command sent through onParticipantJoined, and decides in
	 * sendSetupComplete whether SetupComplete may go out for the negotiated protocol version.
	 */
	private final SessionStartupState setupCompleteGate;

	/**
	 * center point of the session. keeps track of pending commands and handles state transitions.
	 *
	 * @param controller transport service
	 */
	public IncomingRemoteSupportSession(final SessionController controller)
	{
		// Construction leaves the session in setup with no timer armed; no RS command is sent
		// until start registers the outgoing stream.
		super(controller, ConnectionMode.RemoteSupport, false);

		this.sessionRunTime = 0L;
		this.sessionState = SessionState.setup;
		this.recordedState = SessionState.undefined;
		this.destroyed = new AtomicBoolean(false);
		this.pendingAccessConfirmations = new LinkedList<AccessSetting>();
		this.pendingRequestSession = null;
		this.pendingRequestLock = new Object();
		this.pendingCommands = new LinkedList<RSCommand>();
		this.pendingResponsesTimer = new RepeatingTask(new Runnable()
		{
			@Override
			public void run()
			{
				Logging.error("SessionIncomingRemoteSupport", "PendingResponses timeout");
				setTeardownReason(TerminationReason.timeout);
				if (getState() != SessionState.teardownpending)
					Logging.error("SessionIncomingRemoteSupport", "PendingResponses timeout");

				for (RSCommand pendingCommand : getPendingCommands())
					Logging.error("SessionIncomingRemoteSupport", "Pending RSCommands: " + pendingCommand.name());

				sendConnectionMode(SessionState.teardown);
			}
		});
		this.teardownReason = TerminationReason.undefined;
		this.teardownReasonLock = new Object();
		this.protocolNegotiation = new SessionFlags();
		this.setupCompleteGate = new SessionStartupState();
		this.setupTimer = new RepeatingTask(new Runnable()
		{
			@Override
			public void run()
			{
				if (sessionState == SessionState.setup)
				{
					Logging.warning("SessionIncomingRemoteSupport", "Setup timed out.");
					setTeardownReason(TerminationReason.network);
					forceTeardown();
				}
			}
		});
		this.endSessionTimer = new RepeatingTask(new Runnable()
		{
			@Override
			public void run()
			{
				Logging.warning("SessionIncomingRemoteSupport", "Did not receive endSession in time.");
				sendConnectionMode(SessionState.ended);
			}
		});
		// The rating is tied to this side's participant identifier. bandwidthListener, registered
		// right after, is its source of reports and is unregistered in close.
		this.connectivityRating = new ConnectivityRating(getMeeting().getMyParticipantIdentifier());
		controller.setCommandListener(bandwidthListener);

		final SessionProperties properties = controller.getProperties();

		// The coordinator gets this session as meeting listener, session listener and state
		// provider, so the modules are wired back to this object for events and the current state.
		m_rsModules = new RsModuleCoordinator(properties);
		m_rsModules.setMeetingEventListener(this);
		m_rsModules.setSessionEventListener(this);
		m_rsModules.setStateProvider(this);

		// The wake lock is held for the whole session and only released in the release part of
		// close.
		final PowerManager powerManager = (PowerManager) AppContextHelper.getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "TeamViewer");
		wakeLock.acquire();

		sessionTitle = properties.getDisplayName();
		// Outside the screen sharing SDK, the session also shows notification 1 and starts the
		// service with it; close stops the service and replaces that notification.
		if (!ProductVariant.isScreenSharingSdk)
		{
			final Notification n = NotificationFactory.getNotification(sessionTitle);
			MessageDisplay.showNotification(n, 1);
			ServiceLauncher.startService(AppContextHelper.getContext(), n);
		}
	}

	/**
	 * Registers the stream listeners before the outgoing RemoteSupport stream, so its registration
	 * event reaches streamOutListener, which replays a RequestSession that arrived too early. Then
	 * it arms the setup timeout.
	 */
	@Override
	public void start()
	{
		Logging.info("SessionIncomingRemoteSupport", " irs session start");
		EventHub.getInstance().addListener(streamInListener, EventType.EVENT_STREAM_IN_REGISTERED);
		EventHub.getInstance().addListener(streamOutListener, EventType.EVENT_STREAM_OUT_REGISTERED);
		getMeeting().registerOutgoingStream(RemoteStreamType.StreamType_RemoteSupport, StreamProperties.forStreamType(RemoteStreamType.StreamType_RemoteSupport));
		EventHub.getInstance().addListener(accessControlListener, EventType.EVENT_RS_ACCESS_CONTROL_CONFIRMATION_RESULT);
		setupTimer.scheduleOnce(IncomingRemoteSupportSession.SETUP_TEARDOWN_TIMEOUT_MS);
	}

	/**
	 * Delegates to sendSessionTeardown, which negotiates the teardown while running and forces it
	 * otherwise; always returns false.
	 */
	@Override
	public boolean disconnect(final DisconnectReason reason)
	{
		sendSessionTeardown(reason);
		return false;
	}

	/**
	 * Called from outside and from sendConnectionMode on ended. Live states are first driven
	 * toward ended, which calls close again and reaches the release part. E.g. a network loss in
	 * setup goes from setup to teardown; endSession sends SessionEnd because the reason is not
	 * partner, the state becomes ended, and the nested close releases everything.
	 */
	@Override
	public void close()
	{
		final SessionState state = getState();

		if (state == SessionState.setup)
		{
			Logging.info("SessionIncomingRemoteSupport", "Disconnect from network during session setup.");
			setupTimer.cancel();
			setTeardownReason(TerminationReason.network);
			forceTeardown();
			return;
		}

		// While running, the teardown is negotiated with the partner instead of releasing at once;
		// the release happens once the state reaches ended.
		if (state == SessionState.run)
		{
			Logging.info("SessionIncomingRemoteSupport", "Want to destroy, but session is running!");
			setTeardownReason(TerminationReason.network);
			sendConnectionMode(SessionState.teardownpending);
			return;
		}

		// A second close while waiting for responses stops waiting and forces the teardown.
		if (state == SessionState.teardownpending)
		{
			Logging.info("SessionIncomingRemoteSupport", "Destroy from network. Forcing teardown.");
			setTeardownReason(TerminationReason.network);
			forceTeardown();
			return;
		}

		// Teardown already leads to ended through endSession or endSessionTimer, so nothing is
		// done here.
		if (state == SessionState.teardown)
		{
			Logging.info("SessionIncomingRemoteSupport", "Called destroy() while session is in teardown!");
			return;
		}

		// Every state not handled above reaches here, ended among them; getAndSet lets only the
		// first caller run the release.
		if (destroyed.getAndSet(true))
		{
			Logging.warning("SessionIncomingRemoteSupport", "Session already destroyed!");
			return;
		}
		Logging.info("SessionIncomingRemoteSupport", "destroying SessionIncomingRemoteSupport");

		// All timers are cancelled first, so none can fire a state change into a released session.
		pendingResponsesTimer.cancel();
		setupTimer.cancel();
		endSessionTimer.cancel();

		// Swapping the field to null before releasing keeps a later pass from touching the lock.
		final PowerManager.WakeLock wl = wakeLock;
		wakeLock = null;
		if (wl != null)
		{
			if (wl.isHeld())
			{
				wl.release();
			}
			else
			{
				Logging.error("SessionIncomingRemoteSupport", "destroy() - release wake lock failed - already released");
			}
		}

		if (m_rsModules != null)
		{
			m_rsModules.destroy();
		}

		ObserverManager.destroy();
		LocalMonitor.release();

		// Removing the listeners stops stream and access events from calling into this session
		// after the release.
		EventHub.getInstance().removeListener(streamInListener);
		EventHub.getInstance().removeListener(streamOutListener);
		EventHub.getInstance().removeListener(accessControlListener);
		super.close();

		// A RequestSession still waiting for the stream holds a retained command; releasing it
		// here balances the retain in handleRequestSession.
		synchronized (pendingRequestLock)
		{
			if (pendingRequestSession != null)
			{
				Logging.warning("SessionIncomingRemoteSupport", "PendingRSCmdRequestSession still there in onDestroy");
				pendingRequestSession.release();
				pendingRequestSession = null;
			}
		}

		if (!ProductVariant.isScreenSharingSdk)
		{
			ServiceLauncher.stopService(AppContextHelper.getContext());
		}

		// unlock the command listener (i.e. let it go)
		host.setCommandListener(null);
		connectivityRating.release();

		// Outside the screen sharing SDK, notification 1 is replaced by the alternate one before
		// removeNotification is called for it.
		if (!ProductVariant.isScreenSharingSdk)
		{
			final Notification n = NotificationFactory.getAlternateNotification(sessionTitle);
			MessageDisplay.showNotification(n, 1);
			MessageDisplay.removeNotification(1, 5000);
		}
		Logging.info("SessionIncomingRemoteSupport", "SessionIncomingRemoteSupport destroyed");
	}

	/**
	 * Quality level codes advertised in stop, in the order Auto, Quality, Speed.
	 */
	private static List<Integer> getQualityModeIds()
	{
		final List<Integer> modes = new ArrayList<Integer>(3);

		modes.add(QualityLevel.Auto.getValue());
		modes.add(QualityLevel.Quality.getValue());
		modes.add(QualityLevel.Speed.getValue());

		return modes;
	}

	/**
	 * Passes the command to the modules in setup, run and teardownpending; in any other state it
	 * is only logged.
	 */
	private void forwardToModules(final Command command)
	{
		final SessionState state = this.getState();
		if (state == SessionState.run || state == SessionState.setup || state == SessionState.teardownpending)
			m_rsModules.dispatchCommand(command);
		else
			Logging.error("SessionIncomingRemoteSupport", "handleSubscribeModule:  wrong state");
	}

	/**
	 * Entry point for RS commands, synchronized so that handlers and their state transitions run
	 * one at a time. Responses drop their request from pendingCommands, which may complete a
	 * pending teardown. For RSCmdSessionTeardownResponse the recorded state is updated before that
	 * removal. Other types go to the modules only in run or teardownpending.
	 */
	@Override
	public final synchronized void handleRsCommand(final Command command)
	{
		switch (command.getCommandType())
		{
		case RSCmdRequestSession:
			handleRequestSession(command);
			break;
		case RSCmdDiscoverModules:
			handleDiscoverModules(command);
			break;
		case RSCmdRequestSessionResponse:
			removePendingCommand(command);
			handleRequestSessionResponse(command);
			break;
		case RSCmdSetupCompleteResponse:
			removePendingCommand(command);
			handleSetupCompleteResponse(command);
			break;
		case RSCmdSessionTeardown:
			handleSessionTeardown(command);
			break;
		case RSCmdSessionTeardownResponse:
			handleSessionTeardownResponse(command);
			removePendingCommand(command);
			break;
		case RSCmdSessionEnd:
			handleSessionEnd(command);
			break;
		case RSCmdSubscribeModules:
			handleSubscribeModules(command);
			break;
		case RSCmdSubscribeModulesConfirmed:
			removePendingCommand(command);
			handleSubscribeModulesConfirmed(command);
			break;
		case RSCmdUnsubscribeModules:
			handleUnsubscribeModules(command);
			break;
		case RSCmdUnsubscribeModulesResponse:
			handleUnsubscribeModulesResponse(command);
			break;
		case RSCmdDiscoverProvidedFeatures:
			handleDiscoverProvidedFeatures(command);
			break;
		case RSCmdRequestProvidedFeatures:
			handleRequestProvidedFeatures(command);
			break;
		case RSCmdSendAccessControls:
			handleSendAccessControls(command);
			break;
		case RSCmdAskConfirmation:
			handleAskConfirmation(command);
			break;
		default:
			// A false return from dispatchCommand means no module took the command.
			if (getState() == SessionState.run || getState() == SessionState.teardownpending)
			{
				if (!m_rsModules.dispatchCommand(command))
					Logging.warning("SessionIncomingRemoteSupport", "received unexpected command: " + command.getCommandType());
			}
			else
			{
				Logging.warning("SessionIncomingRemoteSupport", "received unexpected command: " + command.getCommandType());
			}
		}
	}


	/**
	 * TVCmdNewParticipantUpAndRunning needs no action, and TVCmdInfo updates the connection
	 * settings. In run every command is also offered to the modules, and a command that nobody
	 * handled is logged.
	 */
	@Override
	public void handleTvCommand(final ParticipantCommand command)
	{
		boolean trueIff_handled = false;
		switch (command.getTVCommand())
		{
		case TVCmdNewParticipantUpAndRunning:
			trueIff_handled = true;
			break;
		case TVCmdInfo:
			trueIff_handled = true;
			handleTvInfo(command);
			break;
		default:
			// try the others in the if below
		}

		if (getState() == SessionState.run)
			trueIff_handled |= m_rsModules.dispatchParticipantCommand(command);

		if (!trueIff_handled)
			Logging.warning("SessionIncomingRemoteSupport", "processCommand: unexpected TVCommand " + command);
	}

	private void handleTvInfo(final ParticipantCommand cmd)
	{
		connectionSettings.updateFromInfo(cmd);
	}

	/**
	 * Applies the partner's access controls, then pins ChangeSides to Denied whatever the partner
	 * sent, before the result is reported back.
	 */
	private void handleSendAccessControls(final Command cmd)
	{
		generalSettings.applyAccessCommand(cmd);

		generalSettings.setAccess(AccessSetting.ChangeSides, AccessLevel.Denied);

		sendAccessControlsIfAllowed();
	}

	/**
	 * Sends the access controls to the partner if the negotiated feature flags contain 2.
	 */
	private void sendAccessControlsIfAllowed()
	{
		// After the controls are sent, SetupComplete is also attempted, which the startup gate may
		// still hold back.
		if (protocolNegotiation.hasFlags(2L))
		{
			onSessionUpdated(new ParticipantCommand(generalSettings.toCommand()), RemoteStreamType.StreamType_RemoteSupport);
			sendSetupComplete();
		}
	}

	/**
	 * Answers the partner's RequestSession with the negotiated protocol version and flags. The
	 * stream check and parking the command run under pendingRequestLock, so they cannot interleave
	 * with streamOutListener replaying it.
	 */
	private void handleRequestSession(final Command requestSession)
	{
		synchronized (pendingRequestLock)
		{
			// Only continue if stream is available, otherwise send it later in onEvent() of streamOutListener.
			if (getMeeting().getOutgoingStreamId(RemoteStreamType.StreamType_RemoteSupport) == 0)
			{
				// Without an outgoing stream the response cannot be sent, so the command is
				// retained and kept for streamOutListener.
				Logging.warning("SessionIncomingRemoteSupport", "handleRequestSession: Stream not yet subscribed!");
				pendingRequestSession = requestSession;
				requestSession.retain(); // Keep this command because it will be processed later.
				return;
			}
		}
		// The recorded state is updated before the state check, so it changes even when the
		// command is rejected below.
		updateRecordedState(SessionState.setup);

		if (getState() == SessionState.setup)
		{
			final IntValue protocolVersion = requestSession.getIntParam(ProtocolFeatureParams.ProtocolVersion);
			final LongValue partnerFlags = requestSession.getLongParam(ProtocolFeatureParams.FeatureFlags);

			// A missing version or flag parameter ends handling without a response and leaves the
			// state in setup, so the setup timer ends the session.
			if (protocolVersion.kind <= 0 || partnerFlags.kind <= 0)
				return;

			// our protocol version is 2; only the lower five feature flags are known
			final int useProtocolVersion = Math.min(2, protocolVersion.value);
			// Example: partner version 3 with flags 0x31 gives version 2, and 0x31 & 0x1f = 0x11,
			// which becomes 0x13 once 2 is added. Partner version 1 with flags 0x05 keeps 0x05,
			// because 2 is only added above version 1.
			long useFeatureFlags = partnerFlags.value & 0x1fL;
			if (useProtocolVersion > 1)
				useFeatureFlags |= 2L;

			// Kept for sendAccessControlsIfAllowed, sendSetupComplete and stop, which test the
			// negotiation through SessionFlags.
			protocolNegotiation.partnerProtocolVersion = protocolVersion.value;
			protocolNegotiation.partnerFeatureFlags = partnerFlags.value;
			protocolNegotiation.usedFeatureFlags = useFeatureFlags;
			protocolNegotiation.usedProtocolVersion = useProtocolVersion;

			Logging.info("SessionIncomingRemoteSupport", "Partner protocol version: " + protocolVersion.value);
			Logging.info("SessionIncomingRemoteSupport", "negotiated protocol version: " + useProtocolVersion + " flags: " + useFeatureFlags);

			final Command requestSessionResponse = new Command(RSCommand.RSCmdRequestSessionResponse);
			requestSessionResponse.addParam(ProtocolParams.ProtocolVersion, 2);
			requestSessionResponse.addParam(ProtocolParams.UseProtocolVersion, useProtocolVersion);
			requestSessionResponse.addParam(ProtocolParams.UseFeatureFlags, useFeatureFlags);

			// With flag 0x10 negotiated, the response must name the server type, chosen from the
			// product variant. A variant matching none of the three ends the session instead of
			// answering.
			if ((useFeatureFlags & 0x10L) != 0)
			{
				RemoteSupportServerType serverType = null;
				if (ProductVariant.isScreenSharingSdk)
					serverType = RemoteSupportServerType.RSServerType_MobileSDK;
				else if (ProductVariant.isQuickSupport)
					serverType = RemoteSupportServerType.RSServerType_RemoteSupport;
				else if (ProductVariant.isHost)
					serverType = RemoteSupportServerType.RSServerType_MobileHost;
				else
				{
					endSession();
					return;
				}
				requestSessionResponse.addParam(ProtocolParams.ServerType, (int) serverType.getCode());
			}

			// Sent through onParticipantJoined, so it is not tracked in pendingCommands.
			onParticipantJoined(requestSessionResponse, RemoteStreamType.StreamType_RemoteSupport);
		}
		else
		{
			Logging.error("SessionIncomingRemoteSupport", "handleRequestSession: received unexpected command: RSCmdRequestSession");
		}
	}


	private void handleRequestSessionResponse(final Command requestSessionResponse)
	{}

	/**
	 * During setup, the modules handle DiscoverModules first. Device info is then sent before
	 * SetupComplete is attempted, so the startup gate has recorded it by then.
	 */
	private void handleDiscoverModules(final Command discoverModules)
	{
		if (this.getState() == SessionState.setup)
		{
			m_rsModules.dispatchCommand(discoverModules);

			sendDeviceInfo();

			sendSetupComplete();
		}
		else
		{
			Logging.error("SessionIncomingRemoteSupport", "handleDiscover:  wrong state");
		}
	}

	/**
	 * The partner's answer to SetupComplete moves setup to run, which cancels the setup timer and
	 * announces the session start.
	 */
	private void handleSetupCompleteResponse(final Command setupCompleteResponse)
	{
		Logging.info("SessionIncomingRemoteSupport", " received setup complete");
		updateRecordedState(SessionState.run);

		if (getState() == SessionState.setup)
		{
			sendConnectionMode(SessionState.run);
		}
		else
		{
			Logging.error("SessionIncomingRemoteSupport", "handleSetupCompleteResponse: wrong state");
		}
	}

	/**
	 * respond to partner's access claim. {@link AccessSetting#FileTransferAccess} and
	 * {@link AccessSetting#RemoteControlAccess} claims with {@link AccessLevel#AfterConfirmation} are sent to the
	 * events as a confirmation request so that the UI may interact.
	 * <p/>
	 * queue those confirmations in {@link #pendingAccessConfirmations} until the UI answered and the answer was sent
	 * back to this session through {@link #accessControlListener}.
	 *
	 * @param accessQuestion the command with the access claim inside.
	 */
	private void handleAskConfirmation(final Command accessQuestion)
	{
		// fetch parameter from incoming command
		final IntValue access = accessQuestion.getIntParam(AccessTimeoutParams.WhatAccess);
		// A missing parameter becomes -1 and is handed to AccessSetting.fromValue like any other
		// code.
		final int accessCode = (access.kind > 0) ? access.value : -1;

		final AccessSetting as = AccessSetting.fromValue(accessCode);
		Logging.debug("SessionIncomingRemoteSupport", "Received RS AskConfirmation for " + as.name() + " (" + accessCode + ")");

		// The locally configured level decides. Allowed is granted at once, AfterConfirmation
		// depends on the kind of access below, and every other level is refused with
		// SessionRestriction.
		switch (generalSettings.getAccess(as))
		{
		case Allowed: sendAccessConfirmationResponse(as, true, null, true); return;

		/**
		 * if the partner wants to address whatever is listed below, ask the local user first.
		 * note that {@link AccessSetting#AllowPartnerViewDesktop} is answered immediately with allowed.
		 */
		case AfterConfirmation:
			switch (as)
			{
			case AllowPartnerViewDesktop:
				sendAccessConfirmationResponse(as, true, null, true);
				return;

			// Only these two kinds ask the local user; the answer comes back through
			// accessControlListener as a non-forced response.
			case FileTransferAccess:
			case RemoteControlAccess:
				// queue the confirmation claim until the user answered.
				synchronized (pendingAccessConfirmations)
				{
					pendingAccessConfirmations.add(as);
				}

				// The UI is asked through the event hub with the numeric access code, which
				// accessControlListener reads back from the answer.
				final EventData data = new EventData();
				data.put(EventParamKey.EP_RS_ACCESS_CONTROL_WHAT_ACCESS, as.getValue());
				EventHub.getInstance().dispatch(EventType.EVENT_RS_ACCESS_CONTROL_CONFIRMATION_REQUEST, data);

				// wait for the local user to answer. The answer arrives in accessControlListener.
				return;

			// Any other kind under AfterConfirmation is refused as a session restriction.
			default: sendAccessConfirmationResponse(as, false, AccessSource.SessionRestriction, true);
			}
			return;

		default: sendAccessConfirmationResponse(as, false, AccessSource.SessionRestriction, true);
		}

	}

	/**
	 * callback respond partner with confirmation.
	 *
	 * @param what          the access setting as code we were asked for, aka what
	 * @param answer        whether or not we allow this access.
	 * @param reason        why we deny the access. may be null if access allowed.
	 * @param forceResponse whether to send the response unconditionally or only if a confirmation for {@code what}
	 *                      is pending.
	 */
	private void sendAccessConfirmationResponse(final AccessSetting what, final boolean answer, final AccessSource reason, final boolean forceResponse)
	{
		// Sends the answer to an AskConfirmation. Forced answers come straight from
		// handleAskConfirmation. Non-forced ones come from the UI and are only sent if a matching
		// confirmation is still queued, so a late or repeated UI answer does not produce a second
		// response.
		Logging.debug("SessionIncomingRemoteSupport", "Sending response for access control " + what.name() + ": " + answer);

		if (!forceResponse)
		{
			boolean isPending = false;
			synchronized (pendingAccessConfirmations)
			{
				// remove with .remove() to clear the pending confirmation now.
				isPending = pendingAccessConfirmations.remove(what);
			}

			// remove drops a single matching entry, so two queued requests for the same access
			// need two answers.
			if (!isPending)
			{
				Logging.error("SessionIncomingRemoteSupport", "Not sending AskForConfirmationRepsonse, none was pending");
				return;
			}
			Logging.info("SessionIncomingRemoteSupport", "User confirmation for access control " + what.name() + ": " + answer);
		}

		// Not sent through onParticipantLeft, so this response never waits for a reply in
		// pendingCommands.
		final Command askForConfirmationResponse = new Command(RSCommand.RSCmdAskConfirmationResponse);
		askForConfirmationResponse.addParam(FileAccessParams.WhatAccess, what.getValue());
		askForConfirmationResponse.addParam(FileAccessParams.Answer, answer);
		if (reason != null)
		{
			askForConfirmationResponse.addParam(FileAccessParams.DenyReason, reason.getValue());
		}
		onParticipantJoined(askForConfirmationResponse, RemoteStreamType.StreamType_RemoteSupport);

		// A granted access is stored as Allowed, so a later AskConfirmation for it is answered at
		// once without asking the user again.
		if (answer)
		{
			generalSettings.setAccess(what, AccessLevel.Allowed);

			// RemoteSupport sends client input alongside answering the AccessControl request.
			if (AccessSetting.RemoteControlAccess.equals(what))
			{
				// Granting remote control also sends TVCmdClientInputDisable with the flag false,
				// through onSessionClosed, which passes it straight to sendCommand.
				final ParticipantCommand control = new ParticipantCommand(TVCommand.TVCmdClientInputDisable);
				control.addParam(ClientInputParameter.ClientInput_Disable, false);
				onSessionClosed(control);
			}
		}
	}

	/**
	 * Subscriptions are accepted in setup, run and teardownpending, like forwardToModules.
	 */
	private void handleSubscribeModules(final Command command)
	{
		final SessionState state = this.getState();

		if (state == SessionState.run || state == SessionState.setup || state == SessionState.teardownpending)
		{
			m_rsModules.dispatchCommand(command);
		}
		else
		{
			Logging.error("SessionIncomingRemoteSupport", "handleSubscribeModule:  wrong state");
		}
	}

	private void handleSubscribeModulesConfirmed(final Command command)
	{
		final SessionState state = this.getState();

		if (state == SessionState.run || state == SessionState.setup || state == SessionState.teardownpending)
		{
			m_rsModules.dispatchCommand(command);
		}
		else
		{
			Logging.error("SessionIncomingRemoteSupport", "handleSubscribeModule:  wrong state");
		}
	}

	/**
	 * Unsubscriptions are accepted only in run and teardownpending, not during setup.
	 */
	private void handleUnsubscribeModules(final Command command)
	{
		final SessionState state = this.getState();
		if (state == SessionState.run || state == SessionState.teardownpending)
		{
			m_rsModules.dispatchCommand(command);
		}
		else
		{
			Logging.error("SessionIncomingRemoteSupport", "handleUnsubscribeModuleCommand:  wrong state");
		}
	}

	private void handleUnsubscribeModulesResponse(final Command command)
	{}

	private void handleRequestProvidedFeatures(final Command command)
	{
		forwardToModules(command);
	}

	private void handleDiscoverProvidedFeatures(final Command command)
	{
		forwardToModules(command);
	}


	/**
	 * Response types are mapped back to their request with RSCommand.requestOf, and the first
	 * matching entry is dropped. An unmatched response changes nothing in the list, but it still
	 * lets a pending teardown finish if the list is empty.
	 */
	private void removePendingCommand(final Command command)
	{
		final RSCommand pendingCommand = RSCommand.requestOf(command.getCommandType());

		synchronized (pendingCommands)
		{
			for (final RSCommand item : pendingCommands)
			{
				if (item == pendingCommand)
				{
					pendingCommands.remove(item);
					break;
				}
			}
		}
		tryFinishTeardown();
	}

	/**
	 * A partner teardown is honoured only while running. The reason becomes partner and the state
	 * goes to teardownpending, which waits on this side's own pending requests first.
	 */
	private void handleSessionTeardown(final Command sessionTeardown)
	{
		Logging.info("SessionIncomingRemoteSupport", "handle session teardown");
		updateRecordedState(SessionState.teardownpending);

		final SessionState state = getState();
		if (state == SessionState.run)
		{
			setTeardownReason(TerminationReason.partner);
			sendConnectionMode(SessionState.teardownpending);
		}
		else
		{
			Logging.error("SessionIncomingRemoteSupport", "handleSessionTeardown: session in wrong state: " + state);
		}
	}

	/**
	 * causes sending {@link RSCommand#RSCmdSessionTeardown} to partner.
	 *
	 * @param reason The reason of the teardown. {@code null} is sent as {@link DisconnectReason#Unknown}.
	 */
	public void sendSessionTeardown(DisconnectReason reason)
	{
		// While running, it sends RSCmdSessionTeardown as a pending request and waits for
		// responses. In any other state it skips the exchange and forces the teardown directly.
		final SessionState state = getState();
		Logging.info("SessionIncomingRemoteSupport", "sendSessionTeardown: state: " + state + " reason: " + reason);
		if (state == SessionState.run)
		{
			setTeardownReason(TerminationReason.local);

			final Command command = new Command(RSCommand.RSCmdSessionTeardown);
			if (reason == null)
			{
				reason = DisconnectReason.Unknown;
				Logging.error("SessionIncomingRemoteSupport", "sendSessionTeardown: reason unknown");
			}
			command.addParam(ReasonAltParam.Reason, reason.getValue());
			// Sent through onParticipantLeft, so the partner's TeardownResponse must arrive, or
			// the pending timer expire, before teardown completes.
			onParticipantLeft(command, RemoteStreamType.StreamType_RemoteSupport);
			sendConnectionMode(SessionState.teardownpending);
		}
		else
		{
			Logging.warning("SessionIncomingRemoteSupport", "sendSessionTeardown: state not run: " + state + " reason: " + reason);
			forceTeardown();
		}
	}

	/**
	 * Only records the phase; the state advance comes from removePendingCommand, which
	 * handleRsCommand calls right after this.
	 */
	private void handleSessionTeardownResponse(final Command sessionTeardownResponse)
	{
		Logging.info("SessionIncomingRemoteSupport", "handle session teardown response");
		updateRecordedState(SessionState.teardown);
	}

	private void handleSessionEnd(final Command sessionEnd)
	{
		Logging.info("SessionIncomingRemoteSupport", "handle session end");
		// The partner's SessionEnd is awaited only after a partner-initiated teardown; cancelling
		// endSessionTimer first keeps it from firing later.
		endSessionTimer.cancel();
		final SessionState state = getState();
		if (state == SessionState.teardown)
		{
			sendConnectionMode(SessionState.ended);
		}
		else
		{
			Logging.error("SessionIncomingRemoteSupport", "handleSessionEnd: session in wrong state: " + state);
		}
	}

	private void sendDeviceInfo()
	{
		final Command deviceInfo = new Command(RSCommand.RSCmdDeviceInfo);
		final List<DeviceInfoItem> devInfo = DeviceInfoManager.getInstance().getItems();

		// Without device items the command still goes out, only without its DeviceInfoString
		// parameter.
		if (devInfo != null && devInfo.size() > 0)
		{
			final JSONObject item = JsonFactory.createDeviceInfoData(devInfo);
			deviceInfo.addParam(DeviceInfoStringParam.DeviceInfoString, item.toString());
		}
		else
		{
			Logging.error("SessionIncomingRemoteSupport", "sendDeviceInfo: could not get device infos");
		}
		onParticipantJoined(deviceInfo, RemoteStreamType.StreamType_RemoteSupport);
	}

	private void sendSetupComplete()
	{
		// send SetupComplete once the startup state is ready for the negotiated protocol version
		if (setupCompleteGate.isReadyFor(protocolNegotiation.usedProtocolVersion))
		{
			// SetupComplete is tracked as pending; its response removes it and moves the session
			// to run.
			onParticipantLeft(new Command(RSCommand.RSCmdSetupComplete), RemoteStreamType.StreamType_RemoteSupport);
		}
	}

	/**
	 * Accessed only under teardownReasonLock, like getTeardownReason, so timer callbacks and
	 * command handlers use the same guarded value.
	 */
	private void setTeardownReason(final TerminationReason reason)
	{
		synchronized (teardownReasonLock)
		{
			teardownReason = reason;
		}
	}

	private TerminationReason getTeardownReason()
	{
		synchronized (teardownReasonLock)
		{
			return teardownReason;
		}
	}

	/**
	 * Maps the teardown reason to the code sent back: timeout to Timeout, local to ByUser, partner
	 * to Confirmed, and anything else to Unknown with an error logged. endSession only calls it
	 * after a partner teardown, so it sends Confirmed there.
	 */
	private void sendSessionTeardownResponse()
	{
		DisconnectReason reason = DisconnectReason.Unknown;
		switch (getTeardownReason())
		{
		case timeout:
			reason = DisconnectReason.Timeout;
			break;
		case local:
			reason = DisconnectReason.ByUser;
			break;
		case partner:
			reason = DisconnectReason.Confirmed;
			break;
		default:
			break;
		}

		if (reason == DisconnectReason.Unknown)
		{
			Logging.error("SessionIncomingRemoteSupport", "sendSessionTeardownResponse: end reason unknown");
		}

		// Sent untracked; the partner's SessionEnd is awaited through endSessionTimer instead of
		// pendingCommands.
		final Command sessionTeardownResponse = new Command(RSCommand.RSCmdSessionTeardownResponse);
		sessionTeardownResponse.addParam(ReasonParam.Reason, reason.getValue());
		onParticipantJoined(sessionTeardownResponse, RemoteStreamType.StreamType_RemoteSupport);
	}

	/**
	 * Sent untracked and followed by the recorded phase ended; the caller moves the actual state
	 * itself.
	 */
	private void sendSessionEnd()
	{
		final Command sessionEnd = new Command(RSCommand.RSCmdSessionEnd);
		this.onParticipantJoined(sessionEnd, RemoteStreamType.StreamType_RemoteSupport);
		updateRecordedState(SessionState.ended);
	}

	/**
	 * Runs on the teardown transition. After a partner teardown it answers and waits up to
	 * SETUP_SESSION_END_TIMEOUT_MS for the partner's SessionEnd. For any other reason it sends
	 * SessionEnd itself and goes straight to ended, which closes the session.
	 */
	private void endSession()
	{
		if (getTeardownReason() == TerminationReason.partner)
		{
			sendSessionTeardownResponse();
			endSessionTimer.scheduleOnce(IncomingRemoteSupportSession.SETUP_SESSION_END_TIMEOUT_MS);
		}
		else
		{
			sendSessionEnd();
			sendConnectionMode(SessionState.ended);
		}
	}

	/**
	 * Gives up on outstanding responses: cancels their timer, logs and clears the list, then
	 * enters teardown, which ends the session through endSession.
	 */
	private void forceTeardown()
	{
		pendingResponsesTimer.cancel();
		synchronized (pendingCommands)
		{
			if (!pendingCommands.isEmpty())
			{
				final StringBuilder mbr = new StringBuilder();
				mbr.append("forceTeardown: remove pending commands: ");
				for (final RSCommand command : pendingCommands)
				{
					mbr.append(command).append(", ");
				}
				Logging.warning("SessionIncomingRemoteSupport", mbr.toString());
			}
			pendingCommands.clear();
		}

		sendConnectionMode(SessionState.teardown);
	}

	/**
	 * Sends the partner a TVCmdInfo that describes this device on the misc stream: identity,
	 * version, resolution, quality modes and capabilities, most of them reported as unavailable.
	 * Access control support is advertised only when flag 8 was negotiated.
	 */
	@Override
	public void stop()
	{
		final boolean hasAccessControl = protocolNegotiation.hasFlags(8L);
		final Settings settings = Settings.getInstance();
		final SessionProperties properties = SessionManager.getInstance().getSessionProperties();

		final ParticipantCommand openSession = new ParticipantCommand(TVCommand.TVCmdInfo, getMeeting().getUniquePartnerIdentifier());
		openSession.addParam(ClientInfoParameter.DyngateID, settings.getDyngateId());
		openSession.addParam(ClientInfoParameter.DeviceDisplayName, HelperFuncs.getDeviceName());
		openSession.addParam(ClientInfoParameter.AccountDisplayName, HelperFuncs.getAccountDisplayName());
		openSession.addParam(ClientInfoParameter.Version, settings.getVersion());
		openSession.addParam(ClientInfoParameter.OperatingSystem, settings.getOperatingSystem());

		openSession.addParam(ClientInfoParameter.SendStatistics, properties.hasRelay);
		openSession.addParam(ClientInfoParameter.Has_AccessControl, hasAccessControl);
		openSession.addParam(ClientInfoParameter.Has_AccessControl_2, hasAccessControl);

		openSession.addParam(ClientInfoParameter.Available_ControlModes, 13);

		openSession.addParam(ClientInfoParameter.Has_VPN, false);
		openSession.addParam(ClientInfoParameter.CanAccessMultiMonitors, false);
		openSession.addParam(ClientInfoParameter.CanAudio, false);
		openSession.addParam(ClientInfoParameter.CanChangeScreenResolution, ClientInfoParameter.YesNoAnswer.No.getValue());
		openSession.addParam(ClientInfoParameter.CanConnectionSettingsRemoteInput, false);
		openSession.addParam(ClientInfoParameter.CanCtrlAltDel, false);
		openSession.addParam(ClientInfoParameter.CanDisableInput, false);
		openSession.addParam(ClientInfoParameter.CanDisableInput_2, false);
		openSession.addParam(ClientInfoParameter.CanDragDropFiletransfer, false);
		openSession.addParam(ClientInfoParameter.CanFileShare, false);
		openSession.addParam(ClientInfoParameter.CanLockWorkstation, false);
		openSession.addParam(ClientInfoParameter.CanRemoteDragDrop, false);
		openSession.addParam(ClientInfoParameter.CanRemoteSysinfo, false);
		openSession.addParam(ClientInfoParameter.CanRemoveWallpaper, false);
		openSession.addParam(ClientInfoParameter.CanSingleWindow, false);
		openSession.addParam(ClientInfoParameter.CanTelephoneConference, false);
		openSession.addParam(ClientInfoParameter.CanUpdate, false);
		openSession.addParam(ClientInfoParameter.CanVideo, false);
		openSession.addParam(ClientInfoParameter.CanRemoteAudio, false);
		openSession.addParam(ClientInfoParameter.HasNoMouse, true);

		// The resolution comes from the real screen size and is passed as two integer parameters.
		final Point serverResolution = LocalConstraints.getInstance().getRealScreenResolution(AppContextHelper.getContext());
		openSession.addParam(ClientInfoParameter.ServerResolutionX, serverResolution.x);
		openSession.addParam(ClientInfoParameter.ServerResolutionY, serverResolution.y);

		// QualityAuto | QualityQuality | QualitySpeed
		openSession.addParam(ClientInfoParameter.AvailableQualityModes, IncomingRemoteSupportSession.getQualityModeIds(), ParameterSerializers.INT_SERIALIZER);
		openSession.addParam(ClientInfoParameter.ParticipantIdentifier, getMeeting().getMyParticipantIdentifier().getValue());

		// The command is addressed to the partner explicitly on the misc stream, rather than
		// through prepareCommand.
		openSession.setStreamType(DefaultStreamType.DefaultStream_Misc);
		openSession.setParticipantIdentifier(getMeeting().getUniquePartnerIdentifier());

		sendCommand(openSession, false);
	}

	/**
	 * Sends the participant command as is, without preparing it for a stream.
	 */
	@Override
	public void onSessionClosed(final ParticipantCommand msg)
	{
		sendCommand(msg, false);
	}

	/**
	 * Prepares the command for the given stream before sending it, unlike onSessionClosed.
	 */
	@Override
	public void onSessionUpdated(final ParticipantCommand msg, final RemoteStreamType stream)
	{
		this.prepareCommand(msg, stream);
		this.sendCommand(msg, false);
	}

	/**
	 * Sends an RS command without tracking it. Every outgoing RS command passes here, which is how
	 * setupCompleteGate learns what has been sent.
	 */
	@Override
	public void onParticipantJoined(final Command msg, final RemoteStreamType stream)
	{
		setupCompleteGate.recordCommand(msg.getCommandType());
		this.prepareCommand(msg, stream);
		host.send(msg);
	}

	/**
	 * Sends a request that needs a reply; its type is recorded in pendingCommands before sending,
	 * so a fast response can find it.
	 */
	@Override
	public void onParticipantLeft(final Command msg, final RemoteStreamType stream)
	{
		synchronized (pendingCommands)
		{
			pendingCommands.add(msg.getCommandType());
		}
		this.onParticipantJoined(msg, stream);
	}

	/**
	 * The returned list is a read-only view backed by pendingCommands.
	 */
	private List<RSCommand> getPendingCommands()
	{
		synchronized (pendingCommands)
		{
			return Collections.unmodifiableList(pendingCommands);
		}
	}

	private boolean hasPendingCommands()
	{
		synchronized (pendingCommands)
		{
			return !pendingCommands.isEmpty();
		}
	}

	/**
	 * this method finishes the session teardown.
	 *
	 * @return true iff. the session teardown was triggered immediately.
	 * that means, if currently no commands are pending we don't need a timer.
	 * otherwise we start a timer to force the teardown if the responses do not arrive.
	 */
	private boolean tryFinishTeardown()
	{
		// Only acts in teardownpending. Each call restarts the wait: it cancels the timer, then
		// moves to teardown at once when nothing is pending, or re-arms the full timeout, so each
		// arriving response extends the deadline.
		if (getState() == SessionState.teardownpending)
		{
			// we are shutting down. wait for pending requests to finish.
			pendingResponsesTimer.cancel();

			if (!hasPendingCommands())
			{
				// teardown without timer
				Logging.info("SessionIncomingRemoteSupport", "trySessionTeardown: teardown");
				sendConnectionMode(SessionState.teardown);
				return true;
			}
			else
			{
				// teardown once we received all the responses
				Logging.info("SessionIncomingRemoteSupport", "trySessionTeardown: start timer");
				pendingResponsesTimer.scheduleOnce(PENDING_RESPONSES_TIMEOUT_MS);
			}
		}
		return false;
	}

	// Session State Provider

	// normal getter, backed by {@link #sessionState} set by {@link #sendConnectionMode(SessionState)}
	@Override
	public final SessionState getState()
	{
		return sessionState;
	}

	/**
	 * The only place sessionState changes, returning the previous state; re-entering the current
	 * state makes repeated calls no-ops. Modules hear of the change before the side effects below.
	 * The transitions chain: teardownpending may move on to teardown, teardown runs endSession,
	 * which may move to ended, and ended closes the session.
	 */
	private SessionState sendConnectionMode(final SessionState next)
	{
		final SessionState previous = getState();
		if (previous != next)
		{
			// this is where the state is actually set.
			this.sessionState = next;

			m_rsModules.handleSessionState(sessionState);

			switch (next)
			{
			default:
				// transient states we're not interested in.
				break;

			case run:
				// once we're up and running, stop this timer
				setupTimer.cancel();
				sessionRunTime = SystemClock.uptimeMillis();
				final String message = AppContextHelper.getFormattedString(R.string.tv_rs_event_session_started, sessionTitle);
				final EventData info = new EventData();
				info.put(EventParamKey.EP_RS_INFO_LVL, RsInfoLevel.MajorNews);
				info.put(EventParamKey.EP_RS_INFO_MESSAGE, message);
				info.put(EventParamKey.EP_RS_INFO_ICON, RsModuleEvent.Connected);
				EventHub.getInstance().dispatch(EventType.EVENT_RS_INFO_MESSAGE, info);
				break;

			// Entering teardownpending checks at once whether the teardown can finish.
			case teardownpending:
				final TerminationReason reason = getTeardownReason();
				Logging.info("SessionIncomingRemoteSupport", "Session will be terminated by: " + (reason != null ? reason.name() : "Unknown"));

				tryFinishTeardown();
				break;

			case teardown:
				sessionRunTime = SystemClock.uptimeMillis() - sessionRunTime;
				endSession();
				break;

			case ended:
				// close now sees ended and takes its release path; after that the session manager
				// is told the session ended.
				close();

				final SessionManager manager = SessionManager.getInstance();
				manager.reportConnectionState(manager.getSessionType(), SessionEvents.Event.ACTION_SESSION_ENDED);
				break;
			}
		}

		return previous;
	}

	/**
	 * Sets the {@code state} as currently recorded state if it is new.
	 *
	 * @param state new state of the session.
	 * @return {@code true} if the state has been updated.
	 */
	private boolean updateRecordedState(final SessionState state)
	{
		boolean updated = false;
		// Returns true only when the value changed.
		if (state != recordedState)
		{
			recordedState = state;
			updated = true;
		}
		return updated;
	}

	/**
	 * Any network status report closes the host connection, whatever the status.
	 */
	@Override
	public void onNetworkStatus(final ConnectionStatus status)
	{
		host.close();
	}

	public final ConnectivityRating getConnectivityRating()
	{
		return connectivityRating;
	}

	////////// Event Listener //////////

	private final EventListener streamInListener = new EventListener()
	{
		// subscribes incoming remote support streams
		@Override
		public void onEvent(final EventType eventType, final EventData eventData)
		{
			// Each newly registered incoming stream of a remote support type is offered for
			// subscription along with its required features; other stream types are ignored.
			final int streamId = eventData.getInt(EventParamKey.EPARAM_STREAM_ID);
			final int streamTypeCode = eventData.getInt(EventParamKey.EPARAM_STREAM_TYPE);
			final int requiredFeatures = eventData.getInt(EventParamKey.EPARAM_STREAM_REQUIRED_FEATURES);

			final RemoteStreamType streamType = RemoteStreamType.fromValue(streamTypeCode);
			switch (streamType)
			{
			case StreamType_RemoteSupport:
			case StreamType_RS_Misc:
			case StreamType_RS_Monitoring:
			case StreamType_RS_Apps:
			case StreamType_RS_Processes:
			case StreamType_RS_Configuration:
			case StreamType_RS_Logs:
			case StreamType_RS_Screenshot:
			case StreamType_RS_Chat:
			case StreamType_RS_Legacy:
				Logging.debug("SessionIncomingRemoteSupport", "Subscribing " + streamType + "(" + streamId + ")");
				getMeeting().subscribeStreamIfSupported(streamId, streamType, requiredFeatures);
				break;
			}
		}
	};

	private final EventListener streamOutListener = new EventListener()
	{
		@Override
		public void onEvent(final EventType eventType, final EventData eventData)
		{
			final int streamTypeCode = eventData.getInt(EventParamKey.EPARAM_STREAM_TYPE);
			// Only the RemoteSupport outgoing stream matters. Once it exists, a RequestSession
			// parked by handleRequestSession is handled now and its retained command released.
			// handleRequestSession takes pendingRequestLock again, which Java allows because the
			// lock is reentrant.
			if (streamTypeCode == RemoteStreamType.StreamType_RemoteSupport.getIntCode())
			{
				synchronized (pendingRequestLock)
				{
					if (pendingRequestSession != null)
					{
						Logging.info("SessionIncomingRemoteSupport", "Stream out registered: Deliver pending RSCmdRequestSession");
						handleRequestSession(pendingRequestSession);
						pendingRequestSession.release();
						pendingRequestSession = null;
					}
				}
			}
		}
	};

	private final SessionCallback bandwidthListener = new SessionCallback()
	{
		@Override
		public void onCommandReceived(SessionBCommand command)
		{
			// Only bandwidth reports are consumed from the controller; other session commands are
			// ignored here.
			if (command.getSessionType() == SessionCommand.BandwidthReport)
			{
				connectivityRating.handleBandwidthReport(command);
			}
		}
	};

	private final EventListener accessControlListener = new EventListener()
	{
		@Override
		public void onEvent(final EventType event, final EventData data)
		{
			// Reads the access code and the user's decision from the UI's answer to the
			// confirmation request; a refusal is sent with UserChoice as the reason, a grant with
			// none.
			final int whatAccess = data.getInt(EventParamKey.EP_RS_ACCESS_CONTROL_WHAT_ACCESS);
			final AccessSetting access = AccessSetting.fromValue(whatAccess);
			final boolean result = data.getBoolean(EventParamKey.EP_RS_ACCESS_CONTROL_CONFIRMATION_RESULT);

			// finally, build the according response to the partner.
			final AccessSource reason = (result)?null:AccessSource.UserChoice;
			// Not forced, so the answer is dropped unless handleAskConfirmation queued this
			// access.
			sendAccessConfirmationResponse(access, result, reason, false);
		}
	};
}
