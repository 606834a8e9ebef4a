// Stand-in for Velocity.
package com.velocitypowered.api.command;

import java.util.*;
import java.util.concurrent.*;
import net.kyori.adventure.text.Component;

public final class CommandManager {
  private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();

  private record Call(CommandSource source, String alias, String[] arguments) implements SimpleCommand.Invocation {}

  public CommandMeta metaBuilder(String alias) { return new CommandMeta(alias); }
  public void register(CommandMeta meta, SimpleCommand command) { for (String a : meta.aliases) commands.put(a, command); }
  public void unregister(String alias) { commands.remove(alias); }

  /**
   * Runs the command at once on the calling thread and fires no CommandExecuteEvent; Velocity's
   * executeAsync fires that event and runs the command asynchronously.
   */
  public CompletableFuture<Boolean> executeAsync(CommandSource source, String line) { return CompletableFuture.completedFuture(run(source, line, false) != null); }
  /**
   * Velocity's counterpart, offerSuggestions, returns a future of the list.
   */
  public List<String> suggest(CommandSource source, String line) { return run(source, line, true); }

  private List<String> run(CommandSource source, String line, boolean suggest) {
    String[] words = line.split(" ", -1);
    Call call = new Call(source, words[0], Arrays.copyOfRange(words, 1, words.length));
    SimpleCommand command = commands.get(words[0]);
    boolean allowed = command != null && command.hasPermission(call);
    if (suggest) return allowed ? command.suggest(call) : List.of();
    if (allowed) command.execute(call);
    else source.sendMessage(Component.text(command == null ? "Unknown command: " + words[0] : "You may not run this command."));
    return allowed ? List.of() : null;
  }
}
