/*
 * Immutable pair returned by each SRP authentication step: the step's state and, while the
 * exchange is still in progress, the command to send to the partner; otherwise the command is
 * null.
 */
package com.ixnevan.teamviewerlib.authentication;

import com.ixnevan.teamviewerlib.bcommands.BCommand;
import com.ixnevan.teamviewerlib.bcommands.ParticipantCommand;

class AuthStepResult
{
  public enum ResultState
  {
    InProgress,
    CancelledOrError,
    Done,
  }

  private final ResultState state;

  private final BCommand command;

  public AuthStepResult( ResultState state, ParticipantCommand command )
  {
    this.state = state;
    this.command = command;
  }

  public ResultState getState()
  {
    return state;
  }

  public BCommand getCommand()
  {
    return command;
  }
}
