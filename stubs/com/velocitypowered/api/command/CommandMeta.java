// Stand-in for Velocity.
package com.velocitypowered.api.command;

import java.util.*;

/** Also its own builder. */
public final class CommandMeta {
  final List<String> aliases = new ArrayList<>();

  CommandMeta(String alias) { aliases.add(alias); }
  public CommandMeta aliases(String... more) { aliases.addAll(List.of(more)); return this; }
  /**
   * Ignores the plugin; Velocity records which plugin owns the command.
   */
  public CommandMeta plugin(Object plugin) { return this; }
  public CommandMeta build() { return this; }
}
