/*
 * Callback that receives each command delivered while a login is still running.
 */
package com.ixnevan.teamviewerlib.bcommands;

/**
 * Receives the commands of a login in progress.
 */
public interface CommandListener
{
    void onCommand(BCommand command);
}
