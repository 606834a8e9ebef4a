package dev.flint.velocity;

import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import dev.flint.net.Network;
import dev.flint.store.Json;
import dev.flint.vm.FlintError;
import dev.flint.vm.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * The proxy end of the Flint network. Backend servers talk to it over the plugin channel; the proxy
 * also takes part itself under the name "proxy", so scripts can send to and from it like any instance.
 */
final class VelocityNetwork implements Network {

  /**
   * Upper bound on messages held per server. At 200, a new message evicts the oldest, so the queue
   * never grows past 200.
   */
  private static final int MAX_QUEUE = 200;

  private final FlintVelocity plugin;
  private final VelocityPlatform platform;
  /** Messages that could not be sent yet, per server, replayed on {@code hello}. */
  private final Map<String, ConcurrentLinkedDeque<byte[]>> queues = new ConcurrentHashMap<>();

  /** Registered by {@link FlintVelocity#onInit}; a channel must exist before anything can send on it. */
  final ChannelIdentifier id = MinecraftChannelIdentifier.from("flint:main");

  VelocityNetwork(FlintVelocity plugin, VelocityPlatform platform) {
    this.plugin = plugin;
    this.platform = platform;
  }

  @Override
  public String serverName() {
    return "proxy";
  }

  @Override
  public List<String> servers() {
    List<String> out = new ArrayList<>();
    for (RegisteredServer s : plugin.proxy.getAllServers()) out.add(s.getServerInfo().getName());
    // Natural string order, so the list is the same on every call.
    out.sort(null);
    return out;
  }

  private void deliver(RegisteredServer server, byte[] data) {
    String name = server.getServerInfo().getName();
    // The queue entry is created even when the message goes straight out. Every server ever
    // delivered to keeps an entry.
    var q = queues.computeIfAbsent(name, k -> new ConcurrentLinkedDeque<>());
    // The backlog must drain first or ordering is lost; when full, the oldest message is dropped.
    if (q.isEmpty() && server.sendPluginMessage(id, data)) return;
    // Example: 200 queued plus one more means the first is dropped and the new one becomes the
    // 200th.
    if (q.size() >= MAX_QUEUE) q.pollFirst();
    q.addLast(data);
  }

  /** Flush everything queued for the server, oldest first. */
  private void flush(RegisteredServer server) {
    var q = queues.get(server.getServerInfo().getName());
    if (q == null) return;
    byte[] data;
    // Peek, then poll only after a successful send. A failed message stays at the head, so order
    // survives to the next flush.
    while ((data = q.peekFirst()) != null) {
      if (!server.sendPluginMessage(id, data)) return; // could not send: keep it for the next hello
      q.pollFirst();
    }
  }

  /** Routing core: delivers to local scripts, to every server, or to one named server. */
  private void route(String target, String source, String channel, String json) {
    if (target.equals("proxy")) { // for local scripts
      platform.engine.networkMessage(source, channel, json);
      return;
    }
    if (target.equals("all")) {
      // A broadcast from a backend also reaches proxy scripts. One from the proxy itself is not
      // fired back locally.
      if (!source.equals("proxy")) platform.engine.networkMessage(source, channel, json);
      // Encoded once, and the same bytes go to every server.
      byte[] data = Network.encode(new Packet("all", source, channel, json));
      for (RegisteredServer s : plugin.proxy.getAllServers())
        if (!s.getServerInfo().getName().equals(source)) deliver(s, data);
      return;
    }
    Optional<RegisteredServer> server = plugin.proxy.getServer(target);
    if (server.isEmpty()) {
      // A local script naming an unknown server gets an error; the same name arriving off the wire
      // is only logged, so it does not break someone else's script.
      if (source.equals("proxy")) throw new FlintError("unknown server '" + target + "'");
      platform.warn("Dropped a network message from " + source + " to unknown server '" + target + "'");
      return;
    }
    deliver(server.get(), Network.encode(new Packet(target, source, channel, json)));
  }

  @Override
  public void send(String target, String channel, String json) {
    route(target, "proxy", channel, json);
  }

  @Override
  public void connect(Object player, String server) {
    if (player instanceof Player p) {
      p.createConnectionRequest(VelocityTypes.server(plugin.proxy, server)).fireAndForget();
      return;
    }
    throw new FlintError("network.connect needs a player");
  }

  /** A packet or action from a backend server. */
  void receive(PluginMessageEvent event) {
    // Other channels are left untouched, so Velocity forwards them.
    if (!event.getIdentifier().getId().equals("flint:main")) return;
    // Marked handled before the source check. A flint:main message from a player is therefore
    // never forwarded either.
    event.setResult(PluginMessageEvent.ForwardResult.handled());
    // Only a backend server connection is accepted as a source.
    if (!(event.getSource() instanceof ServerConnection conn)) return;
    Packet p = Network.decode(event.getData());
    if (p == null) return; // undecodable payload: drop it silently
    String source = conn.getServerInfo().getName();
    // flint:connect is an action, not a message. Its JSON map names a player UUID and a target
    // server.
    if (p.channel().equals("flint:connect")) {
      try {
        if (Json.decode(p.json()) instanceof Map<?, ?> m) {
          // A malformed UUID throws here and is swallowed by the catch below. An offline player is
          // ignored without a warning.
          Optional<Player> player = plugin.proxy.getPlayer(UUID.fromString(String.valueOf(m.get("player"))));
          Optional<RegisteredServer> server = plugin.proxy.getServer(String.valueOf(m.get("server")));
          if (player.isPresent() && server.isPresent()) player.get().createConnectionRequest(server.get()).fireAndForget();
          else if (server.isEmpty()) platform.warn("network.connect from " + source + ": unknown server '" + m.get("server") + "'");
        }
      } catch (RuntimeException ignored) {}
      return;
    }
    if (p.channel().startsWith("flint:")) return; // unknown internal channel: drop, never deliver
    try {
      // Routing errors, such as from engine delivery, are logged so the plugin message event
      // itself does not fail.
      route(p.target(), source, p.channel(), p.json());
    } catch (RuntimeException e) {
      platform.warn("Could not route a network message from " + source + ": " + e.getMessage());
    }
  }

  /** Tell the player's current server who it is and what is reachable, then replay its backlog. */
  void hello(Player player) {
    Optional<ServerConnection> conn = player.getCurrentServer();
    if (conn.isEmpty()) return;
    String name = conn.get().getServerInfo().getName();
    Map<String, Object> m = Values.map();
    m.put("name", name);
    m.put("servers", Values.list(servers()));
    // The hello goes out directly rather than through the queue, so it always comes before the
    // replayed backlog.
    conn.get().sendPluginMessage(id, Network.encode(new Packet(name, "proxy", "flint:hello", Json.encode(m))));
    flush(conn.get().getServer());
  }
}
