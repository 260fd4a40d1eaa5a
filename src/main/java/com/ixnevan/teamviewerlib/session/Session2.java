/*
 * Defines what a created session must offer SessionController: access to its meeting participants,
 * settings, command info and statistics, and whether it needs a mode change. The controller starts
 * it after wiring it up, and it can later be disconnected or stopped. When needsModeChange returns
 * false, the controller sends the ChangeMode command itself.
 */
package com.ixnevan.teamviewerlib.session;

import com.ixnevan.teamviewerlib.manager.StatisticManager;
import com.ixnevan.teamviewerlib.meeting.ParticipantManager;
import com.ixnevan.teamviewerlib.rsmodules.DisconnectReason;
import com.ixnevan.teamviewerlib.session.settings.RemoteSettings;
import com.ixnevan.teamviewerlib.session.settings.SessionSettings;

public interface Session2 {
   ParticipantManager getMeeting();

   RemoteSettings getDisplaySettings();

   SessionSettings getConnectionSettings();

   com.ixnevan.teamviewerlib.session.settings.SessionInfo getTVCommand();

   StatisticManager getManager();

   boolean disconnect(DisconnectReason module);

   boolean needsModeChange();

   void onFileTransferStarted();

   void start();

   void stop();
}
