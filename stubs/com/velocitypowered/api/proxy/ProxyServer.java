// Stand-in for Velocity.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.*;
import com.velocitypowered.api.event.*;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.*;
import com.velocitypowered.api.event.player.*;
import com.velocitypowered.api.proxy.messages.*;
import com.velocitypowered.api.proxy.server.*;
import com.velocitypowered.api.scheduler.Scheduler;
import com.velocitypowered.api.util.ProxyVersion;
import dev.flint.net.Network;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.audience.*;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

public final class ProxyServer implements ForwardingAudience {
  private final Map<String, RegisteredServer> servers = new LinkedHashMap<>();
  private final Map<String, Player> players = new ConcurrentHashMap<>();
  private final ConsoleCommandSource console = new ConsoleCommandSource();
  private final EventManager events = new EventManager();
  private final CommandManager commands = new CommandManager();
  private final Scheduler scheduler = new Scheduler();

  public ProxyServer(String... serverNames) {
    for (String name : serverNames)
      servers.put(name, new RegisteredServer(this, new ServerInfo(name, InetSocketAddress.createUnresolved("localhost", 25566 + servers.size()))));
  }

  public static synchronized void print(String who, String prefix, Component text) {
    System.out.println("[" + who + "] " + prefix + PlainTextComponentSerializer.plainText().serialize(text));
  }
  public static void print(String who, String text) { print(who, text, Component.empty()); }

  public EventManager getEventManager() { return events; }
  public CommandManager getCommandManager() { return commands; }
  public Scheduler getScheduler() { return scheduler; }
  public ChannelRegistrar getChannelRegistrar() { return new ChannelRegistrar(); }
  public ConsoleCommandSource getConsoleCommandSource() { return console; }
  public ProxyVersion getVersion() { return new ProxyVersion("stand-in"); }
  public Collection<RegisteredServer> getAllServers() { return servers.values(); }
  public Optional<RegisteredServer> getServer(String name) { return Optional.ofNullable(servers.get(name)); }
  public Collection<Player> getAllPlayers() { return List.copyOf(players.values()); }
  public int getPlayerCount() { return players.size(); }
  /**
   * Exact-case lookup; Velocity matches usernames ignoring case.
   */
  public Optional<Player> getPlayer(String name) { return Optional.ofNullable(players.get(name)); }
  public Optional<Player> getPlayer(UUID id) { return getAllPlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst(); }

  @Override public Iterable<? extends Audience> audiences() {
    List<Audience> all = new ArrayList<>(getAllPlayers());
    all.add(console);
    return all;
  }

  /** One console line, as the README lists them. An unknown player or server fails it. */
  public void line(String line) {
    // Velocity has no such method. The line splits into at most three parts, verb, name and rest:
    // "chat alex hi there" gives name alex and rest "hi there", "join alex" leaves rest empty, and
    // an unknown verb runs the whole line as a console command.
    String[] w = line.split(" ", 3);
    String name = w.length > 1 ? w[1] : "", rest = w.length > 2 ? w[2] : "";
    Player p = players.get(name);
    switch (w[0]) {
      case "join" -> join(new Player(this, name));
      case "tab" -> print("console", "(tab) " + String.join(", ", commands.suggest(console, line.substring(4))));
      case "message" -> message(name, rest.split(" ", 3));
      case "move" -> connect(p, getServer(rest).get());
      case "chat" -> {
        if (events.fire(new PlayerChatEvent(p, rest, new Object[1])).getResult() == null) print(p.connection.getServerInfo().getName(), "<" + name + "> " + rest);
      }
      case "run" -> command(p, rest);
      case "kick" -> {
        events.fire(new KickedFromServerEvent(p, p.connection.getServer(), Optional.of(Component.text(rest))));
        p.disconnect(Component.text(rest));
      }
      case "quit" -> leave(p);
      case "perm" -> p.permissions.add(rest);
      default -> command(console, line);
    }
  }

  private void command(CommandSource source, String line) {
    if (events.fire(new CommandExecuteEvent(source, line, new Object[1])).getResult() == null) commands.executeAsync(source, line);
  }

  private void join(Player p) {
    ResultedEvent.ComponentResult denied = events.fire(new LoginEvent(p, new Object[1])).getResult();
    if (denied != null) {
      p.disconnect(denied.reason);
      return;
    }
    players.put(p.getUsername(), p);
    events.fire(new PostLoginEvent(p));
    // The first server named at construction is always the initial one; Velocity chooses it
    // through PlayerChooseInitialServerEvent and its try list.
    connect(p, servers.values().iterator().next());
  }

  void connect(Player p, RegisteredServer server) {
    if (events.fire(new ServerPreConnectEvent(p, server, new Object[1])).getResult() != null) return;
    events.fire(new ServerConnectedEvent(p, server, p.getCurrentServer().map(ServerConnection::getServer)));
    p.connection = new ServerConnection(server);
    print(server.getServerInfo().getName(), p.getUsername() + " connected");
    events.fire(new ServerPostConnectEvent(p));
  }

  void leave(Player p) {
    if (players.remove(p.getUsername()) != null) events.fire(new DisconnectEvent(p));
  }

  private void message(String server, String[] m) {
    Player p = servers.get(server).getPlayersConnected().iterator().next();
    events.fire(new PluginMessageEvent(p.connection, MinecraftChannelIdentifier.from("flint:main"), Network.encode(new Network.Packet(m[0], server, m[1], m[2])), new Object[1]));
  }
}
