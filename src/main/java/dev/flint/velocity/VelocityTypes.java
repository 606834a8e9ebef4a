/*
 * Exposes Velocity proxy objects to the Flint scripting engine by registering script types for
 * command senders, players and backend servers, plus a "proxy" module of network-wide functions.
 * register must be called with the engine and the proxy. The property and method lambdas capture
 * both, so script calls reach the live proxy. The helper server turns a script value into a
 * backend server and is used by the player connect method.
 */
package dev.flint.velocity;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.InboundConnection;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.proxy.server.RegisteredServer;

import dev.flint.engine.Flint;
import dev.flint.engine.FlintModule;
import dev.flint.vm.FlintError;
import dev.flint.vm.TypeRegistry;
import dev.flint.vm.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

/** The Velocity object model: the command sender, the player,
    the backend server, and a proxy module. */
final class VelocityTypes {

	/**
	 * Holds only static helpers, so it is never instantiated.
	 */
	private VelocityTypes() {}

	/** The name of a player, server or the console; null for anything else. */
	static String display(Object o) {
		// A Player is checked first, and the console is the only other sender that gets a fixed
		// name; any other object yields null.
		if (o instanceof Player p) return p.getUsername();
		if (o instanceof RegisteredServer s) return s.getServerInfo().getName();
		if (o instanceof ServerConnection s) return s.getServerInfo().getName();
		if (o instanceof ConsoleCommandSource) return "console";
		return null;
	}

	/** Resolves a value to a backend server, by the server itself or by name. */
	static RegisteredServer server(ProxyServer proxy, Object v) {
		if (v instanceof RegisteredServer s) return s;
		if (v instanceof ServerConnection s) return s.getServer();
		// Anything other than a server or connection is converted to text and looked up by name,
		// so "lobby" with no such server throws FlintError "unknown server 'lobby'".
		String name = Values.text(v);
		return proxy.getServer(name)
				.orElseThrow(() -> new FlintError("unknown server '" + name + "'"));
	}

	/**
	 * Types go into e.types and the module factory into e.modules, both bound to this proxy.
	 */
	static void register(Flint e, ProxyServer proxy) {
		TypeRegistry t = e.types;

		// The name property reports "console" for any sender that is not a Player, not only the
		// real console.
		t.register("sender", CommandSource.class,
				"Whoever ran a command: a player or the console.",
				b -> b
						.prop("name", "text", "Name of the sender.",
								s -> s instanceof Player p ? p.getUsername() : "console")
						.prop("is_player", "bool", "True if the sender is a player.",
								s -> s instanceof Player)
						.prop("is_console", "bool", "True if the sender is the console.",
								s -> s instanceof ConsoleCommandSource)
						.method("has_permission", "(permission)", "True if the sender has the permission.",
								(s, f, a) -> s.hasPermission(Values.text(a[0])))
						.method("send", "(message)", "Sends a message.", (s, f, a) -> {
							// The script value is turned into an Adventure component through the
							// calling frame's engine.
							s.sendMessage(f.engine.component(a[0]));
							return null;
						}));

		// The locale property is null when the client has none; otherwise it is lowercased, so
		// en_US becomes "en_us". The server property is null while the player is not connected to
		// a backend.
		t.register("player", Player.class,
				"A player connected to the proxy.",
				b -> b
						.prop("name", "text", "Username.", Player::getUsername)
						.prop("uuid", "text", "Unique id.", Player::getUniqueId)
						.prop("ping", "number", "Latency in milliseconds.", Player::getPing)
						.prop("ip", "text", "IP address.",
								p -> p.getRemoteAddress().getAddress().getHostAddress())
						.prop("online", "bool", "False once the player has disconnected.",
								InboundConnection::isActive)
						.prop("locale", "text", "Client language, such as en_us.",
								p -> p.getEffectiveLocale() == null ? null
										: p.getEffectiveLocale().toString().toLowerCase(Locale.ROOT))
						.prop("server", "server", "The backend server the player is on, or none.",
								p -> p.getCurrentServer().map(ServerConnection::getServer).orElse(null))
						.method("connect", "(server)", "Sends the player to a backend server (a server or its name).",
								(p, f, a) -> {
							// The server is resolved before the request, so an unknown name throws
							// and nothing is sent. fireAndForget does not wait for the connection
							// result.
							p.createConnectionRequest(server(proxy, a[0])).fireAndForget();
							return null;
						})
						.method("kick", "([reason])", "Disconnects the player from the proxy.", (p, f, a) -> {
							// With no argument the reason is the text "Kicked"; a passed argument,
							// even null, goes to the engine's conversion.
							p.disconnect(a.length > 0 ? e.component(a[0]) : Component.text("Kicked"));
							return null;
						})
						.method("action_bar", "(message)", "Shows a message above the hotbar.", (p, f, a) -> {
							p.sendActionBar(e.component(a[0]));
							return null;
						})
						.method("title", "(title, [subtitle])", "Shows a big title.", (p, f, a) -> {
							// The subtitle is empty when it is omitted or null, so title("Hi")
							// shows just "Hi".
							p.showTitle(Title.title(e.component(a[0]),
									a.length > 1 && a[1] != null
											? e.component(a[1]) : Component.empty()));
							return null;
						}));

		t.register("server", RegisteredServer.class,
				"A backend server registered on the proxy.",
				b -> b
						.prop("name", "text", "Name of the server.", s -> s.getServerInfo().getName())
						.prop("players", "list", "Players connected to this server.",
								RegisteredServer::getPlayersConnected)
						.prop("player_count", "number", "Number of players on this server.",
								s -> s.getPlayersConnected().size())
						.prop("address", "text", "Host and port.",
								s -> s.getServerInfo().getAddress().getHostString() + ":"
										+ s.getServerInfo().getAddress().getPort())
						.method("send", "(message)", "Sends a chat message to everyone on this server.", (s, f, a) -> {
							s.sendMessage(e.component(a[0]));
							return null;
						}));

		// The registry receives a supplier, and each call builds a new ProxyModule bound to this
		// proxy.
		e.modules.register("proxy", "The Velocity proxy: players, servers, console commands.",
				() -> new ProxyModule(proxy));
	}

	/** proxy: the whole network. */
	static final class ProxyModule extends FlintModule {

		ProxyModule(ProxyServer proxy) {
			// Every function is registered in the constructor, so a module is complete once built.
			super("proxy");

			fn("players", "()", "All players connected to the proxy.", (f, a) -> proxy.getAllPlayers());

			fn("count", "()", "Number of players connected to the proxy.",
					(f, a) -> proxy.getPlayerCount());

			fn("find", "(name)", "The online player with that name, or none.",
					(f, a) -> proxy.getPlayer(Values.text(a[0])).orElse(null));

			fn("by_uuid", "(uuid)", "The online player with that unique id, or none.", (f, a) -> {
				try {
					// Text that is not a valid UUID makes fromString throw, and that is treated
					// like an unknown player: null.
					return proxy.getPlayer(UUID.fromString(Values.text(a[0]))).orElse(null);
				} catch (IllegalArgumentException e) {
					return null;
				}
			});

			fn("servers", "()", "All registered backend servers.", (f, a) -> {
				// The servers are copied so sorting leaves the proxy's collection alone.
				// String.compareTo is case-sensitive, so "Lobby" sorts before "hub".
				List<RegisteredServer> out = new ArrayList<>(proxy.getAllServers());
				out.sort((x, y) -> x.getServerInfo().getName().compareTo(y.getServerInfo().getName()));
				return out;
			});

			fn("server", "(name)", "The server with that name, or none.",
					(f, a) -> proxy.getServer(Values.text(a[0])).orElse(null));

			fn("command", "(command)", "Runs a proxy command as the console (without the slash).", (f, a) -> {
				// The command's future is dropped, so the function returns none at once without
				// waiting for the command.
				proxy.getCommandManager().executeAsync(proxy.getConsoleCommandSource(), Values.text(a[0]));
				return null;
			});

			fn("version", "()", "Velocity version.", (f, a) -> proxy.getVersion().getVersion());
		}
	}
}
