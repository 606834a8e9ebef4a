/*
 * Implements the engine's Platform contract on Velocity: the event catalogue, argument types,
 * logging, scheduling, cancellation and command registration. Each EventSpec carries a Binding,
 * and listen turns it into a proxy handler that reads variables from the live event only when the
 * engine asks. bindEvents changes the set of registered listeners step by step, while bindCommands
 * drops all earlier commands and registers the new list. offline() builds an instance with no
 * proxy, where logging is silent and data goes to a test directory.
 */
package dev.flint.velocity;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventHandler;
import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.LoginEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.player.KickedFromServerEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.ServerConnectedEvent;
import com.velocitypowered.api.event.player.ServerPreConnectEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.scheduler.ScheduledTask;
import com.velocitypowered.api.scheduler.Scheduler;

import dev.flint.engine.ArgType;
import dev.flint.engine.EventSpec;
import dev.flint.engine.Flint;
import dev.flint.engine.Platform;
import dev.flint.net.Network;
import dev.flint.vm.Display;
import dev.flint.vm.FlintError;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

final class VelocityPlatform implements Platform {

  /** How to fetch one variable out of a live event when it fires; {@code get} returns an engine value. */
  record Var<E>(String name, String type, Function<E, Object> get) {}
  /** The Velocity event class a group of variables is read from. */
  record Binding<E>(Class<E> cls, Var<E>[] vars) {}

  /**
   * info, warn, error and dataDir check for null; scheduling, binding, everyone and the argument
   * types dereference it directly, so they need a plugin-backed instance.
   */
  private final FlintVelocity plugin; // null only for offline()
  /**
   * Insertion order is kept, so events() and argTypes() list entries in the order they are
   * declared.
   */
  private final Map<String, EventSpec> specs = new LinkedHashMap<>();
  private final Map<String, ArgType> argTypes = new LinkedHashMap<>();
  /**
   * Holds the exact handler registered for each active spec, since unregistering needs that same
   * object.
   */
  private final Map<EventSpec, EventHandler<?>> bound = new HashMap<>();
  /**
   * Every name and alias from the last bindCommands, so the next call can remove them all before
   * registering anew.
   */
  private final List<String> registered = new ArrayList<>();
  final VelocityNetwork network;
  /** Set by FlintVelocity before the engine is started. */
  Flint engine;

  static VelocityPlatform offline() { return new VelocityPlatform(null); }

  VelocityPlatform(FlintVelocity plugin) {
    this.plugin = plugin;
    this.network = plugin == null ? null : new VelocityNetwork(plugin, this);
    // Static assignment: constructing any instance, offline ones included, replaces the display
    // hook globally.
    Display.host = VelocityTypes::display;
    defineEvents();
    // Parses an online player by username; completion returns every online name and does not use
    // the prefix here.
    argTypes.put("player", new ArgType() {
      @Override public Object parse(Object sender, String raw) {
        return plugin.proxy.getPlayer(raw).orElseThrow(() -> new FlintError("Player '" + raw + "' is not online"));
      }
      @Override public List<String> complete(Object sender, String prefix) {
        List<String> out = new ArrayList<>();
        for (Player p : plugin.proxy.getAllPlayers()) out.add(p.getUsername());
        return out;
      }
    });
    // Resolves a registered backend by name; an unknown name becomes a FlintError carrying the
    // message shown.
    argTypes.put("server", new ArgType() {
      @Override public Object parse(Object sender, String raw) {
        return plugin.proxy.getServer(raw).orElseThrow(() -> new FlintError("Server '" + raw + "' does not exist"));
      }
      @Override public List<String> complete(Object sender, String prefix) {
        List<String> out = new ArrayList<>();
        for (RegisteredServer s : plugin.proxy.getAllServers()) out.add(s.getServerInfo().getName());
        return out;
      }
    });
  }

  /** Declares one event with its variables, keeping the variables' event type tied to the event class. */
  @SafeVarargs
  private <E> void ev(String name, Class<E> cls, boolean cancellable, String doc, Var<E>... vars) {
    // Splits the vars into parallel name and type arrays for the spec; the Binding keeps the
    // getters for listen to use.
    String[] names = new String[vars.length], types = new String[vars.length];
    for (int i = 0; i < vars.length; i++) { names[i] = vars[i].name(); types[i] = vars[i].type(); }
    // A second declaration under the same name replaces the first.
    specs.put(name, new EventSpec(name, doc, cancellable, false, names, types, new Binding<>(cls, vars)));
  }
  /**
   * Lets the compiler infer E from the method reference, so each getter matches the event class
   * passed to ev.
   */
  private static <E> Var<E> v(String name, String type, Function<E, Object> get) { return new Var<>(name, type, get); }

  private void defineEvents() {
    ev("player.login", LoginEvent.class, true, "A player is logging in to the proxy. 'cancel' refuses the login.",
        v("player", "player", LoginEvent::getPlayer));
    ev("player.join", PostLoginEvent.class, false, "A player finished logging in to the proxy.",
        v("player", "player", PostLoginEvent::getPlayer));
    ev("player.quit", DisconnectEvent.class, false, "A player disconnected from the proxy.",
        v("player", "player", DisconnectEvent::getPlayer));
    ev("player.chat", PlayerChatEvent.class, true, "A player sent a chat message. Cancelling signed chat can disconnect modern clients; prefer handling chat on the Paper side.",
        v("player", "player", PlayerChatEvent::getPlayer), v("message", "text", PlayerChatEvent::getMessage));
    ev("player.command", CommandExecuteEvent.class, true, "Someone ran a command through the proxy.",
        v("sender", "sender", CommandExecuteEvent::getCommandSource), v("message", "text", CommandExecuteEvent::getCommand));
    ev("server.connect", ServerPreConnectEvent.class, true, "A player is about to connect to a backend server. 'cancel' stops it.",
        v("player", "player", ServerPreConnectEvent::getPlayer), v("server", "server", ServerPreConnectEvent::getOriginalServer));
    // previous is null on a player's first backend connection.
    ev("server.connected", ServerConnectedEvent.class, false, "A player connected to a backend server.",
        v("player", "player", ServerConnectedEvent::getPlayer), v("server", "server", ServerConnectedEvent::getServer),
        v("previous", "server", e -> e.getPreviousServer().orElse(null)));
    // reason is the plain text of the kick message, or null when the backend sent none.
    ev("server.kick", KickedFromServerEvent.class, false, "A player was kicked from a backend server.",
        v("player", "player", KickedFromServerEvent::getPlayer), v("server", "server", KickedFromServerEvent::getServer),
        v("reason", "text", e -> e.getServerKickReason().map(c -> PlainTextComponentSerializer.plainText().serialize(c)).orElse(null)));
  }

  @Override public String name() { return "velocity"; }
  @Override public Path dataDir() { return plugin == null ? Path.of("target", "flint-test") : plugin.dataDir; }
  @Override public void info(String message) { if (plugin != null) plugin.logger.info(message); }
  @Override public void warn(String message) { if (plugin != null) plugin.logger.warn(message); }
  @Override public void error(String message) { if (plugin != null) plugin.logger.error(message); }

  /**
   * The anchor is not used here; a delay of zero or less schedules the task with no delay.
   */
  @Override public void later(Object anchor, long millis, Runnable task) {
    Scheduler.TaskBuilder b = plugin.proxy.getScheduler().buildTask(plugin, task);
    if (millis > 0) b.delay(millis, TimeUnit.MILLISECONDS);
    b.schedule();
  }
  @Override public void async(Runnable task) { plugin.proxy.getScheduler().buildTask(plugin, task).schedule(); }
  /**
   * The first run comes one period after scheduling, then every period; the returned ScheduledTask
   * is the handle that cancelTask accepts.
   */
  @Override public Object repeat(long periodMillis, Runnable task) {
    return plugin.proxy.getScheduler().buildTask(plugin, task).delay(periodMillis, TimeUnit.MILLISECONDS)
        .repeat(periodMillis, TimeUnit.MILLISECONDS).schedule();
  }
  /**
   * Handles that are not a ScheduledTask are ignored.
   */
  @Override public void cancelTask(Object handle) { if (handle instanceof ScheduledTask t) t.cancel(); }

  /**
   * ProxyServer is itself an Audience, so messages sent to it reach the proxy's players.
   */
  @Override public Audience everyone() { return plugin.proxy; }

  /**
   * These four types are exactly the events declared cancellable; any other event is left as it
   * is.
   */
  @Override public void cancelEvent(Object event) {
    if (event instanceof PlayerChatEvent chatEvent) chatEvent.setResult(PlayerChatEvent.ChatResult.denied());
    else if (event instanceof CommandExecuteEvent commandEvent) commandEvent.setResult(CommandExecuteEvent.CommandResult.denied());
    else if (event instanceof ServerPreConnectEvent connectEvent) connectEvent.setResult(ServerPreConnectEvent.ServerResult.denied());
    else if (event instanceof LoginEvent loginEvent) loginEvent.setResult(ResultedEvent.ComponentResult.denied(Component.text("Login denied", NamedTextColor.RED)));
  }

  @Override public EventSpec event(String name) { return specs.get(name); }
  @Override public Collection<EventSpec> events() { return specs.values(); }

  @Override public synchronized void bindEvents(Collection<EventSpec> active) {
    // Iterates a copy because entries are removed while looping; a spec active both before and
    // after keeps its handler untouched.
    for (EventSpec spec : new ArrayList<>(bound.keySet())) if (!active.contains(spec)) plugin.proxy.getEventManager().unregister(plugin, bound.remove(spec));
    for (EventSpec spec : active) if (!bound.containsKey(spec)) bound.put(spec, listen(spec));
  }

  @SuppressWarnings("unchecked")
  private <E> EventHandler<E> listen(EventSpec spec) {
    // spec.data is the Binding stored by ev, so the unchecked cast matches the event class it was
    // built for.
    Binding<E> b = (Binding<E>) spec.data;
    EventHandler<E> handler = e -> {
      // Anchor to the first variable, if the event has any.
      Object anchor = b.vars().length > 0 ? b.vars()[0].get().apply(e) : null;
      // Variables are passed as an index function, so each getter runs only when the engine reads
      // that variable; the anchor's getter may run a second time.
      engine.fire(spec, anchor, e, i -> b.vars()[i].get().apply(e));
    };
    plugin.proxy.getEventManager().register(plugin, b.cls(), handler);
    return handler;
  }

  /**
   * Commands are not diffed: every earlier name and alias is unregistered, then the whole list is
   * registered again.
   */
  @Override public synchronized void bindCommands(List<BoundCommand> commands) {
    CommandManager cm = plugin.proxy.getCommandManager();
    for (String alias : registered) cm.unregister(alias);
    registered.clear();
    for (BoundCommand bc : commands) {
      Map<String, List<String>> meta = bc.def().meta();
      // A missing aliases entry means the command has no aliases.
      List<String> aliases = meta.getOrDefault("aliases", List.of());
      // Only the first permission listed is checked; none, or an empty list, leaves the command
      // open to everyone.
      List<String> perm = meta.get("permission");
      cm.register(cm.metaBuilder(bc.def().name()).aliases(aliases.toArray(new String[0])).plugin(plugin).build(),
          new SimpleCommand() {
            @Override public void execute(Invocation inv) {
              // runCommand returns an error message or null; the source is passed both as sender
              // and as the second argument.
              String error = engine.runCommand(bc, inv.source(), inv.source(), inv.arguments());
              if (error != null) inv.source().sendMessage(Component.text(error, NamedTextColor.RED));
            }
            @Override public List<String> suggest(Invocation inv) {
              String[] args = inv.arguments();
              // With no arguments typed yet, a single empty string is passed so completion targets
              // the first argument.
              return engine.completeCommand(bc, inv.source(), args.length == 0 ? new String[] { "" } : args);
            }
            @Override public boolean hasPermission(Invocation inv) {
              return perm == null || perm.isEmpty() || inv.source().hasPermission(perm.get(0));
            }
          });
      registered.add(bc.def().name());
      // Aliases are recorded with the name so the next rebind removes them too.
      registered.addAll(aliases);
    }
  }

  @Override public ArgType argType(String name) { return argTypes.get(name); }
  @Override public Collection<String> argTypes() { return argTypes.keySet(); }

  @Override public Network network() { return network; }
}
