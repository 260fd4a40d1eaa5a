/*
 * Callback contract for receiving session commands through a single onCommand method.
 */
package com.ixnevan.teamviewerlib.interfaces;

import com.ixnevan.teamviewerlib.bcommands.SessionBCommand;

public interface CommandListener {
    public void onCommand(SessionBCommand command);
}
