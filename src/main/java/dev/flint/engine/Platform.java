/*
 * Lists every service the engine takes from its host: logging, scheduling, broadcasting, binding
 * events and commands, argument types and an optional network. Each start passes bindEvents and
 * bindCommands the complete current set, and shutdown hands each handle from repeat back to
 * cancelTask.
 */
package dev.flint.engine;

import dev.flint.net.Network;
import dev.flint.vm.Parser;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;

import net.kyori.adventure.audience.Audience;

/** What the engine needs from the program it runs in. */
public interface Platform {

  record BoundCommand(Parser.Command def) {}

  String name();
  Path dataDir();
  void info(String message);
  void warn(String message);
  void error(String message);
  void later(Object anchor, long millis, Runnable task);
  void async(Runnable task);
  Object repeat(long periodMillis, Runnable task);
  void cancelTask(Object handle);
  Audience everyone();
  void cancelEvent(Object event);
  EventSpec event(String name);
  Collection<EventSpec> events();
  void bindEvents(Collection<EventSpec> active);
  void bindCommands(List<BoundCommand> commands);
  ArgType argType(String name);
  Collection<String> argTypes();
  Network network();
}
