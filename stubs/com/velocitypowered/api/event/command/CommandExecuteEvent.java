// Stand-in for Velocity.
package com.velocitypowered.api.event.command;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.command.CommandSource;

public record CommandExecuteEvent(CommandSource getCommandSource, String getCommand, Object[] result) implements ResultedEvent<CommandExecuteEvent.CommandResult> {
  /**
   * Only denied() exists here; Velocity also offers allowed(), forwardToServer() and
   * command(String).
   */
  public static final class CommandResult {
    public static CommandResult denied() { return new CommandResult(); }
  }
}
