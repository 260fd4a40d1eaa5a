package com.ixnevan.teamviewerlib.audio;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.FeatureFlags;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.TVCommand;
import com.ixnevan.teamviewerlib.event.EventData;
import com.ixnevan.teamviewerlib.event.EventHub;
import com.ixnevan.teamviewerlib.event.EventListener;
import com.ixnevan.teamviewerlib.event.EventParamKey;
import com.ixnevan.teamviewerlib.manager.AppContextHelper;
import com.ixnevan.teamviewerlib.manager.PreferenceStore;
import com.ixnevan.teamviewerlib.manager.SessionManager;
import com.ixnevan.teamviewerlib.meeting.MeetingStreamTypes;
import com.ixnevan.teamviewerlib.meeting.StreamDefinitions;
import com.ixnevan.teamviewerlib.meeting.StreamFeatures;
import com.ixnevan.teamviewerlib.session.Session2;
import com.ixnevan.teamviewerlib.swig.tvhelper.ParticipantIdentifier;

import java.util.HashMap;
import java.util.Map;

public class AudioStreamManager
{
  public enum PlaybackState
  {
    UNKNOWN,
    ERROR,
    PAUSED,
    PLAYING
  }

  public enum AudioState
  {
    UNKNOWN,
    INITIALIZED,
    SHUTDOWN,
    ERROR
  }

  public enum InternalRecordState
  {
    UNKNOWN,
    ERROR,
    PAUSED,
    RECORDING
  }

  public enum ExternalRecordState
  {
    UNKNOWN,
    ERROR,
    PAUSED,
    RECORDING
  }

  public enum ExternalPlaybackState
  {
    UNKNOWN,
    ERROR,
    PAUSED,
    PLAYING
  }

  private static AudioStreamManager instance;
  private NativeAudioInterface nativeInterface = null;

  private AudioState audioState = AudioState.UNKNOWN;

  private InternalRecordState internalRecordState = InternalRecordState.UNKNOWN;
  private ExternalRecordState externalRecordState = ExternalRecordState.UNKNOWN;

  private ExternalPlaybackState externalPlaybackState = ExternalPlaybackState.UNKNOWN;
  private PlaybackState internalPlaybackState = PlaybackState.UNKNOWN;
  private PlaybackState internalRaPlaybackState = PlaybackState.UNKNOWN;

  private VolumeObserver volumeObserver = new VolumeObserver(null);

  private final Map<Long, AudioSource> audioSources = new HashMap<Long, AudioSource>();
  private final Map<Long, Object> sourceRefs = new HashMap<Long, Object>();
  private final Map<Long, ParticipantAudioState> participantStates = new HashMap<Long, ParticipantAudioState>();
  private final SendAudioSink ownAudioSource = new SendAudioSink();
  private int remoteAudioStreamId = 0;
  private boolean remoteAudioSubscribed = false;

  private int remoteControlStreamId = 0;
  private boolean remoteControlSubscribed = false;

  private ParticipantIdentifier remoteParticipant = ParticipantIdentifier.PARTICIPANT_ID_UNKNOWN;

  private boolean playbackEnabled = false;
  private boolean audioInitialized = false;

  private boolean remoteAudioAllowed = true;
  private boolean muted = false;

  private boolean remoteAudioPending = false;
  private SessionManager commandSender = SessionManager.getInstance();

  private EventListener participantAddedListener = new EventListener()
    {
      @Override
      public void onEvent(EventHub.EventType eventType, EventData eventData)
      {
        long id = eventData.getLong(EventParamKey.EPARAM_PARTICIPANT_ID);
        ParticipantAudioState state = participantStates.get(id);
        if (state == null)
          participantStates.put(id, new ParticipantAudioState());
        else
          Logging.error("AudioManager", "ParticipantAdded: participant already in list");
      }
    };

  private EventListener participantRemovedListener = new EventListener()
    {
      @Override
      public void onEvent(EventHub.EventType eventType, EventData eventData)
      {
        long id = eventData.getLong(EventParamKey.EPARAM_PARTICIPANT_ID);
        participantStates.remove(Long.valueOf(id));
      }
    };

  private EventListener streamOutSubscribedListener = new EventListener()
    {
      @Override
      public void onEvent(EventHub.EventType eventType, EventData eventData)
      {
        StreamDefinitions.RemoteStreamType type = StreamDefinitions.RemoteStreamType.fromValue(eventData.getInt(EventParamKey.EPARAM_STREAM_TYPE));

        switch (type)
        {
        case StreamType_Audio:
          if (eventData.getBoolean(EventParamKey.EPARAM_STREAM_ENABLE))
            AudioStreamManager.this.updatePlaybackState();
          break;
        default:
          break;
        }
      }
    };

  private EventListener streamInRegisteredListener = new EventListener()
    {
      @Override
      public void onEvent(EventHub.EventType eventType, EventData eventData)
      {
        StreamDefinitions.RemoteStreamType type = StreamDefinitions.RemoteStreamType.fromValue(eventData.getInt(EventParamKey.EPARAM_STREAM_TYPE));

        switch (type)
        {
        case StreamType_RemoteAudioControl:
        case StreamType_RemoteAudio:
        {
          ParticipantIdentifier source = new ParticipantIdentifier(eventData.getLong(EventParamKey.EPARAM_PARTICIPANT_ID));
          int streamId = eventData.getInt(EventParamKey.EPARAM_STREAM_ID);
          int features = eventData.getInt(EventParamKey.EPARAM_STREAM_REQUIRED_FEATURES);

          AudioStreamManager.this.handleAudioStreamRegistered(type, streamId, source, features);
          break;
        }
        default:
          break;
        }
      }
    };

  private EventListener streamInSubscribedListener = new EventListener()
    {
      @Override
      public void onEvent(EventHub.EventType eventType, EventData eventData)
      {
        StreamDefinitions.RemoteStreamType type = StreamDefinitions.RemoteStreamType.fromValue(eventData.getInt(EventParamKey.EPARAM_STREAM_TYPE));

        switch (type)
        {
        case StreamType_RemoteAudio:
          if (!eventData.getBoolean(EventParamKey.EPARAM_STREAM_ENABLE))
          {
            int id = eventData.getInt(EventParamKey.EPARAM_STREAM_ID);
            AudioStreamManager.this.handleAudioStreamClosed(id, type);
          }
          break;
        case StreamType_Audio:
          if (eventData.getBoolean(EventParamKey.EPARAM_STREAM_ENABLE))
            AudioStreamManager.this.sendAdjustCommand(true);
          break;
        default:
          break;
        }
      }
    };

  private EventListener sessionResumeListener = new EventListener()
    {
      @Override
      public void onEvent(EventHub.EventType eventType, EventData eventData)
      {
        AudioStreamManager.this.updateRemotePlaybackState();

        if (FeatureFlags.voipEnabled)
        {
          AudioStreamManager.this.updatePlaybackStateInternal();
          AudioStreamManager.this.updateSendAudioState();
        }
      }
    };

  private EventListener sessionPauseListener = new EventListener()
    {
      @Override
      public void onEvent(EventHub.EventType eventType, EventData eventData)
      {
        AudioStreamManager.this.playRemoteAudio(false);

        if (FeatureFlags.voipEnabled)
        {
          AudioStreamManager.this.playAudio(false);
          AudioStreamManager.this.recordLocalAudio(false);
        }
      }
    };

  private AudioStreamManager()
  {
    Logging.info("AudioManager", "create");
    setAudioState(AudioState.UNKNOWN);

    if (FeatureFlags.voipEnabled)
      initAudio();

    EventHub eventHub = EventHub.getInstance();
    eventHub.addListener(this.participantAddedListener, EventHub.EventType.EVENT_MEETING_NEW_PARTICIPANT);
    eventHub.addListener(this.participantRemovedListener, EventHub.EventType.EVENT_MEETING_REMOVED_PARTICIPANT);
    eventHub.addListener(this.streamOutSubscribedListener, EventHub.EventType.EVENT_STREAM_OUT_SUBSCRIBED);
    eventHub.addListener(this.streamInSubscribedListener, EventHub.EventType.EVENT_STREAM_IN_SUBSCRIBED);
    eventHub.addListener(this.streamInRegisteredListener, EventHub.EventType.EVENT_STREAM_IN_REGISTERED);
    eventHub.addListener(this.sessionResumeListener, EventHub.EventType.EVENT_SESSION_RESUME);
    eventHub.addListener(this.sessionPauseListener, EventHub.EventType.EVENT_SESSION_PAUSE);

    Session2 session = SessionManager.getCurrentSession();
    if (session != null)
    {
      for (ParticipantIdentifier pId : session.getMeeting().getParticipantList().getParticipants())
      {
        if (!pId.equals(session.getMeeting().getMyParticipantIdentifier()))
          this.participantStates.put(Long.valueOf(pId.getValue()), new ParticipantAudioState());
      }

      AppContextHelper.getContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, this.volumeObserver);
    }
    else
    {
      Logging.error("AudioManager", "init: no TeamViewerSession!");
    }
  }

  public static AudioStreamManager getInstance()
  {
    if (instance == null)
    {
      instance = new AudioStreamManager();
    }
    return instance;
  }

  public static void release()
  {
    if (instance != null)
    {
      instance.shutdown();
      instance = null;
    }
  }

  private void shutdown()
  {
    Logging.info("AudioManager", "shutdown");
    shutdownAudio();
    AppContextHelper.getContext().getContentResolver().unregisterContentObserver(this.volumeObserver);

    EventHub eventHub = EventHub.getInstance();
    eventHub.removeListener(this.participantAddedListener);
    eventHub.removeListener(this.participantRemovedListener);
    eventHub.removeListener(this.streamOutSubscribedListener);
    eventHub.removeListener(this.streamInRegisteredListener);
    eventHub.removeListener(this.streamInSubscribedListener);
    eventHub.removeListener(this.sessionResumeListener);
    eventHub.removeListener(this.sessionPauseListener);

    this.audioSources.clear();
    this.sourceRefs.clear();
    this.participantStates.clear();
    this.nativeInterface = null;
    this.commandSender = null;
  }

  public final boolean initInterface()
  {
    if (this.nativeInterface == null)
    {
      try
      {
        this.nativeInterface = new NativeAudioInterface();
        return true;
      }
      catch (LinkageError le)
      {
        Logging.error("AudioManager", "NativeAudioInterface failed to load native lib!");
        le.printStackTrace();
      }
    }

    return false;
  }

  public final boolean initAudio()
  {
    boolean success = false;

    if (this.nativeInterface == null)
    {
      initInterface();
    }

    if ((!this.audioInitialized) && (this.nativeInterface != null))
    {
      success = this.nativeInterface.initAudioVOIP();
      if (success)
      {
        this.audioInitialized = true;
        setAudioState(AudioState.INITIALIZED);
        setExternalPlaybackState(ExternalPlaybackState.UNKNOWN);

        AudioSource source = createAudioSource(1L, new MixerSink());
        if (source == null)
        {
          Logging.error("AudioManager", "init audio failed - mixer");
        }
        else
        {
          Logging.info("AudioManager", "init audio success");
          setAudioSource(1L);
        }
      }
      else
      {
        Logging.error("AudioManager", "init audio failed");
        setAudioState(AudioState.ERROR);
      }
    }

    return success;
  }

  public final boolean shutdownAudio()
  {
    boolean success = false;
    if (this.nativeInterface != null)
    {
      success = this.nativeInterface.shutdownAudio();
      if (this.playbackEnabled)
      {
        removeAudioSource(2L);
      }

      if (success)
      {
        setAudioState(AudioState.SHUTDOWN);
      }
      else
      {
        Logging.error("AudioManager", "shutdown audio failed");
        setAudioState(AudioState.ERROR);
      }

      setExternalRecordState(ExternalRecordState.UNKNOWN);
      setInternalRecordState(InternalRecordState.UNKNOWN);
      setExternalPlaybackState(ExternalPlaybackState.UNKNOWN);
    }
    else
    {
      Logging.error("AudioManager", "shutDownAudio: interface is null");
    }

    return success;
  }

  private boolean playAudio(boolean enable)
  {
    boolean playbackSet = false;

    if (this.nativeInterface != null)
    {
      PlaybackState state = getInternalPlaybackState();

      if (((enable) && (state == PlaybackState.PAUSED)) || ((enable) && (state == PlaybackState.UNKNOWN)) || ((!enable) && (state == PlaybackState.PLAYING)))
      {
        playbackSet = this.nativeInterface.playAudio(enable);
      }
      else if (((!enable) && ((state == PlaybackState.PAUSED) || (state == PlaybackState.UNKNOWN))) || ((enable) && (state == PlaybackState.PLAYING)))
      {
        return true;
      }

      if (playbackSet)
      {
        if (enable)
          setInternalPlaybackState(PlaybackState.PLAYING);
        else
          setInternalPlaybackState(PlaybackState.PAUSED);

        sendAdjustCommand(enable);
      }
      else
      {
        setInternalPlaybackState(PlaybackState.ERROR);
        setExternalPlaybackState(ExternalPlaybackState.ERROR);
        Logging.error("AudioManager", "playAudio set failed");
      }
    }

    return playbackSet;
  }

  private boolean playRemoteAudio(boolean enable)
  {
    boolean playbackSet = false;

    if (this.nativeInterface != null)
    {
      PlaybackState state = getInternalRaPlaybackState();

      if ((enable) && (state == PlaybackState.PLAYING))
        Logging.warning("AudioManager", "play internal: already playing");
      else if ((!enable) && (state == PlaybackState.PAUSED)) {
        Logging.warning("AudioManager", "play internal: already paused");
      }
      playbackSet = this.nativeInterface.playRemoteAudio(enable);

      if (playbackSet)
      {
        if (enable)
          setInternalRaPlaybackState(PlaybackState.PLAYING);
        else {
          setInternalRaPlaybackState(PlaybackState.PAUSED);
        }
      }

    }

    return playbackSet;
  }

  private boolean recordLocalAudio(boolean enable)
  {
    boolean recordSet = false;

    if (this.nativeInterface != null)
    {
      recordSet = this.nativeInterface.recordAudio(enable);

      if (recordSet)
      {
        if (enable)
          setInternalRecordState(InternalRecordState.RECORDING);
        else
          setInternalRecordState(InternalRecordState.PAUSED);
      }
      else
      {
        setInternalRecordState(InternalRecordState.ERROR);
        setExternalRecordState(ExternalRecordState.ERROR);
        Logging.warning("AudioManager", "recordAudio set failed");
      }
    }

    return recordSet;
  }

  private void handleAudioStreamRegistered(StreamDefinitions.RemoteStreamType type, long streamId, ParticipantIdentifier source, long streamFeatures)
  {
    Logging.info("AudioManager", "handle new audio stream: " + streamId);

    switch (type)
    {
    case StreamType_RemoteAudioControl:
      if ((FeatureFlags.remoteAudioConfigurable) && (!PreferenceStore.getPreferences().getBoolean("ENABLE_REMOTE_AUDIO", true)))
      {
        Logging.info("AudioManager", "Audio control stream not registered: Remote audio disabled by user.");
        this.remoteAudioAllowed = false;
        updateRemoteAudioControlSubscription();
      }
      else
      {
        Logging.info("AudioManager", "Remote audio control stream registered: " + streamId + " from: " + source);

        if (this.remoteControlStreamId != 0)
        {
          resetRemoteAudio();
        }

        if (StreamFeatures.supportsStreamFeatures(type, streamFeatures))
        {
          this.remoteControlStreamId = ((int)streamId);
          this.remoteParticipant = source;
          updateRemoteAudioControlSubscription();
        }
        else
        {
          Logging.error("AudioManager", "!!! requested stream features not supported - please update App !!!");
        }
      }

      break;
    case StreamType_RemoteAudio:
      Logging.info("AudioManager", "Remote audio data stream registered: " + streamId + " from: " + source);

      if (StreamFeatures.supportsStreamFeatures(type, streamFeatures))
      {
        this.remoteAudioStreamId = ((int)streamId);
        updateRemoteAudioDataSubscription();
      }
      else {
        Logging.error("AudioManager", "!!! requested stream features not supported - please update App !!!");
      }
      break;
    default:
      break;
    }
  }

  public final void handleAudioStreamClosed(int streamId, StreamDefinitions.RemoteStreamType type)
  {
    Logging.info("AudioManager", "handle close audio stream: " + streamId);

    switch (type)
    {
    case StreamType_RemoteAudioControl:
      resetRemoteAudio();
      break;
    case StreamType_RemoteAudio:
      AudioSource source = getAudioSource(2L);
      if (source != null)
      {
        playRemoteAudio(false);
        this.remoteAudioSubscribed = false;
        this.remoteAudioStreamId = 0;
      }
      break;
    default:
        break;
    }
  }

  public final AudioSource getAudioSource(long id)
  {
    return this.audioSources.get(Long.valueOf(id));
  }

  public final AudioSource createAudioSource(long participantId, AudioSink sink)
  {
    AudioSource source = null;

    if (this.nativeInterface != null)
    {
      if ((sink instanceof SendAudioSink))
        source = new SendAudioSource(this.nativeInterface, participantId, sink);
      else if ((sink instanceof RecordAudioSink))
        source = new RecordAudioSource(this.nativeInterface, participantId, sink);
      else if ((sink instanceof MixerSink))
        source = new MixerAudioSource(this.nativeInterface, participantId, sink);
      else if ((sink instanceof RemoteAudioSink))
        source = new RemoteAudioSource(this.nativeInterface, participantId, sink);
      else {
        source = new GenericAudioSource(this.nativeInterface, participantId, sink);
      }
      this.audioSources.put(Long.valueOf(participantId), source);
    }
    else {
      Logging.error("AudioManager", "createAudioSource: audio interface is null");
    }
    return source;
  }

  public final boolean removeAudioSource(long id)
  {
    boolean success = false;

    AudioSource source = getAudioSource(id);
    if (source != null)
    {
      if (this.nativeInterface != null)
      {
        success = this.nativeInterface.destroyAudioSource(id);
        if (!success) {
          Logging.error("AudioManager", "removeAudioSourceVOIP: destroy native source failed");
        }

        this.audioSources.remove(Long.valueOf(id));

        if (id != 2L)
        {
          this.nativeInterface.removeAudioSourceFromMixedSource(1L, id);
        }
      }
      else
      {
        Logging.error("AudioManager", "removeAudioSourceVOIP: audio interface is null");
      }
    }
    else
    {
      Logging.error("AudioManager", "removeAudioSourceVOIP: source not found: " + id);
    }

    return success;
  }

  public final boolean setAudioSource(long id)
  {
    boolean success = false;
    AudioSource source = getAudioSource(id);
    if ((source != null) && (this.nativeInterface != null))
    {
      success = this.nativeInterface.setAudioSourceVOIP(source.getNativeHandle());
    }
    else
    {
      if (source == null)
      {
        Logging.error("AudioManager", "setAudioSourceVOIP - voip : src not found");
      }
      else if (this.nativeInterface == null)
      {
        Logging.error("AudioManager", "setAudioSourceVOIP - voip :  audio interface is null");
      }
    }

    return success;
  }

  public final ExternalPlaybackState getExternalPlaybackState()
  {
    return this.externalPlaybackState;
  }

  private PlaybackState getInternalPlaybackState()
  {
    return this.internalPlaybackState;
  }

  private PlaybackState getInternalRaPlaybackState()
  {
    return this.internalRaPlaybackState;
  }

  private InternalRecordState getInternalRecordState()
  {
    return this.internalRecordState;
  }

  public final ExternalRecordState getExternalRecordState()
  {
    return this.externalRecordState;
  }

  private void setAudioState(AudioState newState)
  {
    if (newState != this.audioState)
    {
      Logging.info("AudioManager", "new audio state: " + newState);
      this.audioState = newState;
    }
  }

  private void setInternalRecordState(InternalRecordState newState)
  {
    if (newState != this.internalRecordState)
    {
      Logging.info("AudioManager", "new internal record state: " + newState);
      this.internalRecordState = newState;
    }
  }

  private void setExternalRecordState(ExternalRecordState newState)
  {
    if (newState != this.externalRecordState)
    {
      Logging.info("AudioManager", "new extrenal record state: " + newState);
      this.externalRecordState = newState;
    }
  }

  private void setExternalPlaybackState(ExternalPlaybackState newState)
  {
    if (newState != this.externalPlaybackState)
    {
      Logging.info("AudioManager", "new external playback state: " + newState);
      this.externalPlaybackState = newState;
    }
  }

  private void setInternalPlaybackState(PlaybackState newState)
  {
    if (newState != this.internalPlaybackState)
    {
      Logging.info("AudioManager", "new internal playback state: " + newState);
      this.internalPlaybackState = newState;
    }
  }

  private void setInternalRaPlaybackState(PlaybackState newState)
  {
    if (newState != this.internalRaPlaybackState)
    {
      Logging.info("AudioManager", "new internal ra playback state: " + newState);
      this.internalRaPlaybackState = newState;
    }
  }

  private void sendInitCommand(SendAudioSink audioSource)
  {
    Logging.info("AudioManager", "sending own audio init command");
    ParticipantCommand initCommand = new ParticipantCommand(TVCommand.TVCmdMMInit, StreamDefinitions.DefaultStreamType.DefaultStream_Audio);
    initCommand.setFlags('\u0001');

    initCommand = audioSource.toCommand(initCommand);
    this.commandSender.sendCommand(initCommand);
  }

  private void sendAdjustCommand(boolean enableAudio)
  {
    ParticipantCommand adjustCommand = new ParticipantCommand(TVCommand.TVCmdMMAdjust, StreamDefinitions.DefaultStreamType.DefaultStream_Misc);
    adjustCommand.addParam(TVCommand.MMAdjustParameter.TVCmdMMAdjustAudioActive, enableAudio);

    adjustCommand.addParam(TVCommand.MMAdjustParameter.TVCmdMMAdjustVideoActive, false);

    this.commandSender.sendCommand(adjustCommand);
  }

  private void updatePlaybackState()
  {
    if (getExternalRecordState() == ExternalRecordState.RECORDING)
    {
      sendInitCommand(this.ownAudioSource);
    }
    else
    {
      boolean isPlaying = getExternalPlaybackState() == ExternalPlaybackState.PLAYING;
      ParticipantCommand adjustCommand = new ParticipantCommand(TVCommand.TVCmdMMAdjust, StreamDefinitions.DefaultStreamType.DefaultStream_Misc);

      if (!isPlaying) {
        Logging.error("AudioManager", "restartStream: playback not active");
      }

      adjustCommand.addParam(TVCommand.MMAdjustParameter.TVCmdMMAdjustAudioActive, isPlaying);

      adjustCommand.addParam(TVCommand.MMAdjustParameter.TVCmdMMAdjustVideoActive, false);

      adjustCommand.setFlags('\u0001');

      this.commandSender.sendCommand(adjustCommand);
    }
  }

  private void resetRemoteAudio()
  {
    this.remoteControlStreamId = 0;
    this.remoteControlSubscribed = false;
    this.remoteAudioStreamId = 0;
    this.remoteAudioSubscribed = false;
  }

  private void updateRemoteAudioControlSubscription()
  {
    if ((this.remoteAudioAllowed != this.remoteControlSubscribed) && (this.remoteControlStreamId != 0))
    {
      this.remoteControlSubscribed = this.remoteAudioAllowed;
      SessionManager.getCurrentSession().getMeeting().subscribeStream(null, this.remoteControlStreamId, this.remoteAudioAllowed);
    }
  }

  private synchronized void updateRemoteAudioDataSubscription()
  {
    if (getAudioSource(2L) != null)
    {
      if ((((this.remoteAudioAllowed) && (!this.muted)) != this.remoteAudioSubscribed) && (this.playbackEnabled) && (this.remoteAudioStreamId != 0))
      {
        boolean enable = (this.remoteAudioAllowed) && (!this.muted);
        this.remoteAudioSubscribed = enable;

        Logging.info("AudioManager", "subscribe ra: " + this.remoteAudioSubscribed);

        SessionManager.getCurrentSession().getMeeting().subscribeStream(null, this.remoteAudioStreamId, enable);
        if (enable)
          this.remoteAudioPending = true;
        else
          playRemoteAudio(false);
      }
      else
      {
        Logging.error("AudioManager", "updateRemoteAudioDataStreamSubscription: skipping state change");
      }
    }
    else
      Logging.error("AudioManager", "updateRemoteAudioDataStreamSubscription: src not found");
  }

  void sendAudioData(byte[] data)
  {
    if ((getInternalRecordState() == InternalRecordState.RECORDING) && (this.commandSender.hasSession()) && (data.length > 0))
    {
      ParticipantCommand dataCommand = new ParticipantCommand(TVCommand.TVCmdMMAudData, StreamDefinitions.DefaultStreamType.DefaultStream_Audio);
      dataCommand.addParam(TVCommand.MMDataParameter.TVCmdMMData_data, data);

      Session2 session = SessionManager.getCurrentSession();
      if ((session != null) && ((session.getMeeting().getRightForStreamType(MeetingStreamTypes.StreamType.StreamType_AUDIO) & 2) == 2))
        this.commandSender.sendCommand(dataCommand);
    }
  }

  void sendNoiseGateEnable(boolean enableGate)
  {
    if ((getInternalRecordState() == InternalRecordState.RECORDING) && (this.commandSender.hasSession()))
    {
      ParticipantCommand dataCommand = new ParticipantCommand(TVCommand.TVCmdMMNoiseGateEnable, StreamDefinitions.DefaultStreamType.DefaultStream_Audio);
      this.commandSender.sendCommand(dataCommand);
    }
  }

  private void updateSendAudioState()
  {
    boolean allMuted = true;
    for (ParticipantAudioState state : this.participantStates.values())
    {
      if (state.isReady())
      {
        allMuted = false;
        break;
      }
    }
    Logging.info("AudioManager", "updateSendAudioState: all muted : " + allMuted);
    if (getExternalRecordState() == ExternalRecordState.RECORDING)
    {
      if (allMuted)
      {
        Logging.info("AudioManager", "updateSendAudioState: pause recording - no listeners");
        recordLocalAudio(false);
      }
      else
      {
        Logging.info("AudioManager", "updateSendAudioState: resume recording - listeners");
        recordLocalAudio(true);
      }
    }
  }

  private void updatePlaybackStateInternal()
  {
    if ((getExternalPlaybackState() == ExternalPlaybackState.PLAYING) && (getInternalPlaybackState() != PlaybackState.PLAYING))
    {
      playAudio(true);
    }
    else if ((getExternalPlaybackState() == ExternalPlaybackState.PAUSED) && (getInternalPlaybackState() != PlaybackState.PAUSED))
    {
      playAudio(false);
    }
  }

  private void updateRemotePlaybackState()
  {
    if ((getInternalRaPlaybackState() != PlaybackState.PLAYING) && (this.remoteAudioSubscribed))
    {
      playRemoteAudio(true);
    }
    else if (getInternalRaPlaybackState() == PlaybackState.PLAYING)
    {
      playRemoteAudio(false);
    }
  }

  private synchronized void muteAudio(boolean isMuted)
  {
    if (this.muted != isMuted)
    {
      this.muted = isMuted;
      Logging.info("AudioManager", "mute audio: " + isMuted);
      updateRemoteAudioDataSubscription();
    }
  }

  class VolumeObserver extends ContentObserver
  {
    public VolumeObserver(Handler handler)
    {
      super(handler);
    }

    @Override
    public boolean deliverSelfNotifications()
    {
      return super.deliverSelfNotifications();
    }

    @Override
    public void onChange(boolean selfChange)
    {
      super.onChange(selfChange);

      AudioManager audioManager = (AudioManager)AppContextHelper.getSystemService(Context.AUDIO_SERVICE);
      if (audioManager != null)
      {
        int streamType = AudioManager.STREAM_MUSIC;
        int currentVolume = audioManager.getStreamVolume(streamType);

        boolean soundDisabled = currentVolume <= 0;

        AudioStreamManager.this.muteAudio(soundDisabled);
      }
      else
      {
        Logging.error("AudioManager", "Android AudioManager is null: cannot determine audio volume");
      }
    }
  }
}
