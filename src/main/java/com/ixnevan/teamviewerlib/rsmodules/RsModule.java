/*
 * Base class for a remote-support module. It moves the module through a run-state machine, keeps
 * its feature flags and enabled features, and answers the peer's feature discovery and feature
 * requests. Subclasses supply the canInitialize, canStart and canStop checks, and may override
 * handleCommand while still calling super. Outgoing commands go through the meeting or session
 * listener set by setCommandSender and setSessionListener. Stream registration and access checks
 * use SessionManager's current session. State changes and user notifications are dispatched on the
 * EventHub.
 */
package com.ixnevan.teamviewerlib.rsmodules;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.bcommands.Command;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.RSCommand;
import com.ixnevan.teamviewerlib.bcommands.parameter.IntValue;
import com.ixnevan.teamviewerlib.bcommands.parameter.ParameterSerializers;
import com.ixnevan.teamviewerlib.event.EventData;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.event.EventParamKey;
import com.ixnevan.teamviewerlib.event.ReferenceValue;
import com.ixnevan.teamviewerlib.interfaces.MeetingEventListener;
import com.ixnevan.teamviewerlib.interfaces.SessionEventListener;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;
import com.ixnevan.teamviewerlib.manager.SessionManager;
import com.ixnevan.teamviewerlib.meeting.StreamDefinitions;
import com.ixnevan.teamviewerlib.meeting.StreamProperties;
import com.ixnevan.teamviewerlib.session.Session2;
import com.ixnevan.teamviewerlib.session.settings.SessionSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class RsModule
{
	public enum RsInfoLevel implements ReferenceValue.Reference {Info, MajorNews;}

	private final RsModuleType type;
	/**
	 * Exclusive upper bound for setFeatureFlag. featureFlags starts out equal to this value.
	 */
	private final long featureLimit;
	private long featureFlags;

	protected SessionEventListener sessionListener = null;
	protected MeetingEventListener meetingListener = null;

	/**
	 * enabledFeatures starts as the very same list object as allFeatures, so every provided
	 * feature counts as enabled until handleRequestFeatures replaces it with a new list.
	 */
	private List<RsModuleFeature> allFeatures, enabledFeatures;
	private StreamDefinitions.RemoteStreamType streamType = StreamDefinitions.RemoteStreamType.StreamType_RemoteSupport;
	private ModuleState runState = ModuleState.undefined;
	/**
	 * Kept in every state but only reported while the module is in error, through getErrorReason.
	 */
	private RsDeniedReason errorReason = RsDeniedReason.Unknown;


	public RsModule(final RsModuleType type, final long featureLimit, List<RsModuleFeature> allFeatures)
	{
		this.type = type;
		this.featureLimit = featureLimit;
		this.featureFlags = featureLimit;
		this.allFeatures = allFeatures;
		this.enabledFeatures = allFeatures;
	}

	public RsModule(final RsModuleType type, final long featureLimit)
	{
		this(type, featureLimit, new ArrayList<RsModuleFeature>(0));
	}

	public final RsModuleType getType() {return type;}
	public final long getFeatureLimit() {return featureLimit;}
	public final long getFeatureFlags() {return featureFlags;}

	public final ModuleState getRunState() {return runState;}
	/**
	 * The stored reason is not cleared when the module leaves error, so re-entering error without
	 * a new setErrorReason reports the old reason again.
	 */
	public final RsDeniedReason getErrorReason() {return getRunState()==ModuleState.error ? errorReason : RsDeniedReason.Unknown;}
	public final void setErrorReason(RsDeniedReason reason) {errorReason = reason;}

	/** indicates whether a feature is enabled */
	public final boolean isFeatureEnabled(RsModuleFeature feature) { return enabledFeatures.contains(feature); }
	public final List<RsModuleFeature> getEnabledFeatures() { return Collections.unmodifiableList(enabledFeatures); }

	protected abstract boolean canInitialize();
	protected abstract boolean canStart();
	protected abstract boolean canStop();

	
	/** Hook for subclasses; does nothing by default. */
	public void onStopped() {}
	
	/** Hook for subclasses; does nothing by default. */
	public void onReset() {}
	
	/**
	 * Honoured moves: undefined/stopped/error to initialized, initialized to pending,
	 * initialized/pending to started, started to stopped, and any state to error. Any other
	 * request leaves the state unchanged without logging. For example, started while stopped does
	 * nothing. The previous state is always returned, whether or not it changed.
	 */
	public final ModuleState setRunState(final ModuleState newstate)
	{
		ModuleState oldstate = runState;
		switch (newstate)
		{
			case initialized:
				if (runState == ModuleState.undefined || runState == ModuleState.stopped || runState == ModuleState.error)
				{
					// A failing canInitialize, canStart or canStop check moves the module to error
					// rather than keeping the old state. From error, only initialized or error are
					// accepted next.
					if (canInitialize())
					{
						runState = newstate;
						Logging.info("RSModule", "module initialized: " + type);
						EventData eventData = new EventData();
						eventData.put(EventParamKey.EP_RS_MODULE_TYPE, type);
						EventHub.getInstance().dispatch(EventHub.EventType.EVENT_RS_MODULE_INITIALIZED, eventData);
					}else
					{
						Logging.error("RSModule", "module init failed: " + type);
						runState = ModuleState.error;
					}
				}
				break;
			// Pending has no check and dispatches no event, unlike initialized, started and
			// stopped.
			case pending:
				if (runState == ModuleState.initialized)
				{
					Logging.info("RSModule", "module pending: " + type);
					runState = newstate;
				}
				break;
			case started:
				if (runState == ModuleState.initialized || runState == ModuleState.pending)
				{
					if (canStart())
					{
						runState = newstate;
						Logging.info("RSModule", "module started: " + type);
						EventData eventData = new EventData();
						eventData.put(EventParamKey.EP_RS_MODULE_TYPE, type);
						EventHub.getInstance().dispatch(EventHub.EventType.EVENT_RS_MODULE_STARTED, eventData);
					}else
					{
						Logging.error("RSModule", "module start failed: " + type);
						runState = ModuleState.error;
					}
				}
				break;
			case stopped:
				if (runState == ModuleState.started)
				{
					if (canStop())
					{
						runState = newstate;
						Logging.info("RSModule", "module stopped: " + type);
						EventData eventData = new EventData();
						eventData.put(EventParamKey.EP_RS_MODULE_TYPE, type);
						EventHub.getInstance().dispatch(EventHub.EventType.EVENT_RS_MODULE_STOPPED, eventData);
					}else
					{
						Logging.error("RSModule", "module stopped failed: " + type);
						runState = ModuleState.error;
					}
				}
				break;
			// Error is accepted from any state and dispatches no module event.
			case error:
				Logging.error("RSModule", "setRunState: error in " + type);
				runState = newstate;
				break;
			// Reached by ModuleState.undefined and any state not listed above. The state stays as
			// it is.
			default:
				Logging.error("RSModule", "setRunState: unhandled state: " + newstate + " currentstate: " + runState);
				break;
		}
		return oldstate;
	}

	/**
	 * Only allowed while undefined or stopped. With featureLimit 8: a flag of 3 is stored and
	 * returns true, -1 logs a warning and returns false, and 9 returns false.
	 */
	public final boolean setFeatureFlag(long flag)
	{
		if (getRunState() == ModuleState.undefined || getRunState() == ModuleState.stopped)
		{
			if(0 <= flag)
			{
				if(flag < featureLimit)
				{
					featureFlags = flag;
					return true;
				}else if(flag == featureFlags)
				{
					return true;
				}
			}else
			{
				Logging.warning("RSModule", "Skipping setFeatureFlag(): wrong argument");
			}
		}else
		{
			Logging.error("RSModule", "setFeatureFlag: skipped - wrong runstate");
		}
		return false;
	}

	/** Handles a tool command; returns false if it was not handled. */
	public boolean handleToolCommand(ParticipantCommand cmd) {return false;}

	public void setCommandSender(MeetingEventListener sender ) {this.meetingListener = sender;}

	public void setSessionListener( SessionEventListener listener ) {sessionListener = listener;}

	/**
	 * Uses the default StreamProperties for the given type.
	 */
	public final void setStreamType(StreamDefinitions.RemoteStreamType streamType)
	{
		setStreamType(streamType, StreamProperties.forStreamType(streamType));
	}

	public final void setStreamType(StreamDefinitions.RemoteStreamType streamType, StreamProperties streamProperties)
	{
		Session2 sess = SessionManager.getCurrentSession();
		if(sess!=null)
		{ sess.getMeeting().registerOutgoingStream(streamType, streamProperties);
		}else
		{
			Logging.error("RSModule","Cannot register outgoing stream. No session.");
		}
		// The type is stored even when no session exists and no stream was registered.
		this.streamType = streamType;
	}

	public final StreamDefinitions.RemoteStreamType getStreamType() {return streamType;}

	/**
	 * Returns true only when the current session's setting is exactly Allowed. It returns false
	 * when there is no current session.
	 */
	public final boolean isAllowed(SessionSettings.AccessSetting accessSetting)
	{
		SessionSettings settings = getAccessControls();
		if (settings != null) return settings.getAccess(accessSetting)==SessionSettings.AccessLevel.Allowed;
		Logging.warning("RSModule", "no access controls");
		return false;
	}

	private SessionSettings getAccessControls()
	{
		Session2 sess = SessionManager.getCurrentSession();
		return sess != null ? sess.getConnectionSettings() : null;
	}

	/**
	 * Forwards the command to meetingListener.onParticipantJoined. Returns false only when no
	 * listener has been set through setCommandSender.
	 */
	public final boolean sendRsCommand(Command cmd, StreamDefinitions.RemoteStreamType streamType)
	{
		if(meetingListener != null)
		{
			meetingListener.onParticipantJoined(cmd, streamType);
		}else
		{Logging.info("RSModule", "could not send rsnr command - sender was null");
			return false;
		}
		return true;
	}

	/** sends optional ToolCommand */
	public final boolean sendToolCommand(ParticipantCommand cmd)
	{
		if(sessionListener != null)
		{
			// Forwards to the session listener's onSessionClosed. The two-argument overload uses
			// onSessionUpdated instead.
			sessionListener.onSessionClosed(cmd);
		}else
		{Logging.info("RSModule", "could not send tv command - sender was null");
			return false;
		}
		return true;
	}

	public final boolean sendToolCommand(ParticipantCommand cmd, StreamDefinitions.RemoteStreamType streamType)
	{
		if(sessionListener != null)
		{sessionListener.onSessionUpdated( cmd,streamType);
		}else
		{Logging.info("RSModule", "could not send tv command - sender was null");
			return false;
		}
		return true;
	}

	/** Subclasses handling commands override this method and call super.handleCommand()
	 * so that feature discovery and feature requests are still answered. */
	public boolean handleCommand(Command cmd)
	{
		// Only the two feature commands are answered here. Every other type returns false, so an
		// overriding subclass knows to handle it itself.
		switch(cmd.getCommandType())
		{case RSCmdDiscoverProvidedFeatures: 		return handleDiscoverFeatures(cmd); 	//System feature set discovery:
			case RSCmdRequestProvidedFeatures: 		return handleRequestFeatures(cmd);
			default:                                return false;
		}
	}

	/**
	 * Discovery always reports allFeatures, regardless of which features are currently enabled.
	 */
	private final boolean handleDiscoverFeatures(Command cmd)
	{
		if(!isCommandForModule(cmd)) return false;

		Command answercmd = new Command(RSCommand.RSCmdDiscoverProvidedFeaturesResponse);
		answercmd.addParam(RSCommand.ModuleProvidedFeaturesAltParams.ModuleType, type.getIntCode());
		List<Integer> idlist = toIntegerList( allFeatures );
		answercmd.addParam(RSCommand.ModuleProvidedFeaturesAltParams.ProvidedFeatures, idlist, ParameterSerializers.INT_SERIALIZER);
		// The result of sendRsCommand is ignored, so true is returned even when no sender is set.
		sendRsCommand(answercmd, StreamDefinitions.RemoteStreamType.StreamType_RemoteSupport);
		return true;
	}

	private final boolean handleRequestFeatures(Command cmd)
	{
		if(!isCommandForModule(cmd)) return false;

		//store enabled features:
		List<Integer> enabled = cmd.getListParameter(RSCommand.ModuleProvidedFeaturesParams.ProvidedFeatures, ParameterSerializers.INT_SERIALIZER);
		// Each requested value is matched against allFeatures by value. With allFeatures
		// [MM_CPUUSAGE(1001), MM_BATTERYLEVEL(2001)], a request [2001, 7] enables only
		// MM_BATTERYLEVEL, and 7 is dropped. A value requested twice is added twice.
		enabledFeatures = new ArrayList<RsModuleFeature>( allFeatures.size() );
		for(int index=0; index < enabled.size(); index++ )
		{
			int value = enabled.get(index);
			for(int feaindex=0; feaindex < allFeatures.size(); feaindex++ )
			{
				RsModuleFeature fea = allFeatures.get(feaindex);
				if( value==fea.getValue() )
					enabledFeatures.add(fea);
			}
		}
		//return feature code to response command as ack:

		Command answercmd = new Command(RSCommand.RSCmdRequestProvidedFeaturesResponse);
		answercmd.addParam(RSCommand.ModuleProvidedFeaturesAltParams.ModuleType, type.getIntCode());
		// The ack echoes the accepted values in request order. In the example above, the response
		// lists [2001].
		List<Integer> idlist = toIntegerList( enabledFeatures );
		answercmd.addParam(RSCommand.ModuleProvidedFeaturesAltParams.ProvidedFeatures, idlist, ParameterSerializers.INT_SERIALIZER);
		sendRsCommand(answercmd, StreamDefinitions.RemoteStreamType.StreamType_RemoteSupport);

		return true;
	}

	private final boolean isCommandForModule(Command cmd)
	{
		final int undefinedType = RsModuleType.Undefined.getIntCode();
		final IntValue moduleTypeParam = cmd.getIntParam(RSCommand.ModuleTypeParam.ModuleType);
		// an empty parameter counts as an undefined module type
		final int iModuleType = moduleTypeParam.kind > 0 ? moduleTypeParam.value : undefinedType;
		// A command without the parameter yields Undefined's code. It therefore matches only a
		// module whose type is Undefined and is ignored by all others.
		return iModuleType == type.getIntCode();
	}

	/** simplified way to trigger a user notification (toast) */
	public void triggerInfo(RsInfoLevel infolvl, int resMsgId)
	{
		// The text is resolved from a string resource id. A null module means the event carries no
		// icon.
		triggerInfoMessage(infolvl, null, AppContextHelper.getString2(resMsgId));
	}

	public void triggerInfo(RsInfoLevel infolvl, RsModuleEvent module, int resMsgId)
	{
		triggerInfoMessage(infolvl, module, AppContextHelper.getString2(resMsgId));
	}

	public void triggerInfo(RsInfoLevel infolvl, RsModuleEvent module, int resMsgId, String resMsgData)
	{
		triggerInfoMessage(infolvl, module, AppContextHelper.getFormattedString(resMsgId, resMsgData));
	}

	/** simplified way to trigger a user notification (toast) */
	public void triggerInfo(RsInfoLevel infolvl, int resMsgId, Object ... params)
	{
		triggerInfoMessage(infolvl, null, AppContextHelper.getFormattedString(resMsgId, params));
	}

	/**
	 * The level, the text and the module, which is put under the icon key, all travel in one
	 * EVENT_RS_INFO_MESSAGE event. The message is also logged.
	 */
	private void triggerInfoMessage(RsInfoLevel infolvl, RsModuleEvent module, String msg)
	{
		EventData eventData = new EventData();
		eventData.put(EventParamKey.EP_RS_INFO_LVL, infolvl);
		eventData.put(EventParamKey.EP_RS_INFO_MESSAGE, msg);
		eventData.put(EventParamKey.EP_RS_INFO_ICON, module);
		Logging.info("RSModule", "triggerRSInfo: " + msg);
		EventHub.getInstance().dispatch(EventHub.EventType.EVENT_RS_INFO_MESSAGE, eventData);
	}

	/**
	 * Maps each feature to its int value, keeping list order, for use as a command parameter.
	 */
	private List<Integer> toIntegerList( List<RsModuleFeature> enums )
	{
		List<Integer> ints = new ArrayList<Integer>( enums.size() );
		for( int index=0; index < enums.size(); index++ )
		{
			RsModuleFeature feature = enums.get(index);
			ints.add( index, Integer.valueOf(feature.getValue()) );
		}
		return ints;
	}
}
