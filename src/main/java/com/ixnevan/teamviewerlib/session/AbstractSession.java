/*
 * Shared base for sessions. Construction registers the session with SessionManager and builds its
 * settings and participant manager from the controller's properties. It can optionally send the
 * connection mode, and then tells the controller the session exists. Outgoing participant commands
 * pass through sendCommand to the SessionController. close shuts the session down and ends with a
 * finished notification to the controller. Accessors expose the settings, the participant manager
 * and the controller's statistics manager.
 */
package com.ixnevan.teamviewerlib.session;

import com.ixnevan.corelib.logging.Logging;
import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;
import com.ixnevan.teamviewerlib.bcommands.TVCommand;
import com.ixnevan.teamviewerlib.definitions.CommercialUseWarning;
import com.ixnevan.teamviewerlib.manager.SessionManager;
import com.ixnevan.teamviewerlib.manager.StatisticManager;
import com.ixnevan.teamviewerlib.meeting.ParticipantManager;
import com.ixnevan.teamviewerlib.meeting.StreamDefinitions.RemoteStreamType;
import com.ixnevan.teamviewerlib.network.NetworkEnums.ConnectionMode;
import com.ixnevan.teamviewerlib.rsmodules.DisconnectReason;
import com.ixnevan.teamviewerlib.session.properties.SessionProperties;
import com.ixnevan.teamviewerlib.session.settings.RemoteSettings;
import com.ixnevan.teamviewerlib.session.settings.SessionInfo;
import com.ixnevan.teamviewerlib.session.settings.SessionSettings;

public abstract class AbstractSession implements Session2
{
  public final SessionController host;

  /**
   * Set once in the constructor from the properties' connection mode; it is Undefined only until
   * then.
   */
  private CommercialUseWarning sessionType = CommercialUseWarning.Undefined;

  public final SessionSettings generalSettings;
  public final SessionInfo connectionSettings;

  private final RemoteSettings remoteSettings;
  private final ParticipantManager participantManager;

  public AbstractSession(SessionController host, ConnectionMode sessionMode, boolean autoConnect)
  {
    // The session becomes the manager's current session before any field is set, so a caller
    // reaching it early would see null fields.
    SessionManager.getInstance().setCurrentSession(this);

    this.host = host;
    this.generalSettings = new SessionSettings();
    this.connectionSettings = new SessionInfo();
    this.remoteSettings = new RemoteSettings(sessionMode);

    SessionProperties properties = host.getProperties();
    this.participantManager = new ParticipantManager(properties);

    this.sessionType = CommercialUseWarning.fromCode(properties.connectionMode);

    // Sent before dispatchSessionCreated, so the mode goes out before listeners learn of the
    // session; priorityInput is false, so the command is sent whenever a controller exists.
    if (autoConnect)
      sendConnectionMode(sessionMode);

    this.host.dispatchSessionCreated(this);
  }

  public void close()
  {
    // Observers are dropped before participants are shut down and the finished notification is
    // sent, so later settings changes reach none of them.
    generalSettings.clearObservers();
    connectionSettings.clearObservers();

    participantManager.shutdown();

    // Dispatched last, after the participant manager has been shut down.
    host.dispatchSessionFinished(this);
  }

  public final boolean sendCommand(ParticipantCommand command, boolean priorityInput)
  {
    SessionController controller = host;
    // Non-priority commands are sent whenever a controller exists, while priority input is sent
    // only while the remote settings report input disabled; the result is true only when the
    // command was handed to the controller.
    if ((!priorityInput || remoteSettings.isInputDisabled()) && controller != null)
    {
      controller.send(command);
      return true;
    }

    return false;
  }

  @Override
  public final StatisticManager getManager()
  {
    SessionController controller = host;
    // Null when there is no controller.
    return controller != null ? controller.getSessionManager() : null;
  }

  @Override
  public final SessionSettings getConnectionSettings()
  {
    return generalSettings;
  }

  @Override
  public final RemoteSettings getDisplaySettings()
  {
    return remoteSettings;
  }

  @Override
  public final SessionInfo getTVCommand()
  {
    return connectionSettings;
  }

  @Override
  public final ParticipantManager getMeeting()
  {
    return participantManager;
  }

  public final void prepareCommand(BCommand command, RemoteStreamType streamType)
  {
    int streamId = command.getStreamId();
    // An already set stream id is only logged; it is still overwritten with the outgoing id for
    // the given stream type.
    if (streamId > 0)
      Logging.c("AbstractTVSession", "Command has already a stream id = " + streamId);

    command.setStreamId(getMeeting().getOutgoingStreamId(streamType));
  }

  @Override
  public boolean disconnect(DisconnectReason reason)
  {
    SessionManager s = SessionManager.getInstance();
    // Reports ACTION_SESSION_ENDED for the session type the manager currently holds and always
    // returns true.
    s.reportConnectionState(s.getSessionType(), SessionEvents.Event.ACTION_SESSION_ENDED);

    return true;
  }

  /**
   * Marks file transfer as used in this session's statistics.
   */
  @Override
  public void onFileTransferStarted()
  {
    StatisticManager manager = getManager();
    // Without a statistics manager nothing is recorded.
    if (manager != null)
      manager.setClientStatistic(StatisticManager.StatisticField.FiletransferUsed, 1);
  }

  private void sendConnectionMode(ConnectionMode sessionType)
  {
    ParticipantCommand msg = new ParticipantCommand(TVCommand.TVCmdConnectionMode);
    msg.addParam(TVCommand.ModeParameter.Mode, sessionType.getValue());

    sendCommand(msg, false);
  }

  @Override
  public boolean needsModeChange()
  {
    return false;
  }
}
