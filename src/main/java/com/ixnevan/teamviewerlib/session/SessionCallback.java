package com.ixnevan.teamviewerlib.session;

import com.ixnevan.teamviewerlib.bcommands.SessionBCommand;

public interface SessionCallback
{

  /**
   * Callback to inform about received commands.
   */
  void onCommandReceived(SessionBCommand cmd);
}
