/*
 * Runs one full session during class setup: it writes scripts to a temporary folder, starts the
 * proxy through Main.start with servers lobby and hub, feeds it console lines and plugin messages,
 * and captures everything printed. Each test then checks the captured text with has, whose parts
 * must appear, or must be absent when they start with "!". All tests read the same output, so the
 * order of actions in session decides what each one can see.
 */
package dev.flint;

import static org.junit.jupiter.api.Assertions.*;

import com.velocitypowered.api.event.connection.PluginMessageEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import dev.flint.net.Network;
import dev.flint.store.Json;
import dev.flint.vm.FlintError;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.Main;

/** The jobs, through the stand-in proxy as the start command runs it. */
class FlintTest {

  /**
   * The captured output, filled once by session.
   */
  static String out;
  /**
   * One "true" or "false" per fired plugin message, true when the event's result was null.
   */
  static String forwarded = "";

  /** A part that starts with "!" must not be in the output. */
  static void has(String... parts) {
    // Passes when a "!" part is absent or a plain part is present; a failure message shows the
    // whole output.
    for (String p : parts) assertTrue(p.startsWith("!") != out.contains(p.replaceFirst("^!", "")), () -> p + " in:\n" + out);
  }

  @BeforeAll static void session() throws Exception {
    // Scripts go in the scripts folder under the engine's data folder, which the engine reads on
    // start.
    Path dir = Files.createTempDirectory("flint"), scripts = Files.createDirectories(dir.resolve("flint/scripts"));
    // Nine handlers, one per event the tests exercise; player.quit tries to cancel, which logs the
    // error expected at 0.flint:8.
    Files.writeString(scripts.resolve("0.flint"), """
        on player.login { if player.name == "b" { cancel } }
        on player.join { broadcast("<red>hi " + player) log(player.nope) }
        on player.chat { if message == "no" { cancel } else { log(player + " says " + message) } }
        on player.command { if message == "no" { cancel } else { log(sender + " ran " + message) } }
        on server.connect { if player.name == "q" and server.name == "lobby" { cancel } }
        on server.connected { log(player + " to " + server + " from " + previous) }
        on server.kick { log(server + " kicked " + player + ": " + reason) }
        on player.quit { cancel }
        on network.message { log(source + channel + data.t) }""");
    // Four commands and one repeating task; the @ lines attach to command g only.
    Files.writeString(scripts.resolve("1.flint"), """
        @aliases hi
        @permission g
        command g w:player n:number s:server m { w.send(sender.name + n + s + m) }
        command t p:player { log(p.uuid + " " + p.ip + " " + p.locale + " " + p.server.address + " " + p.server.players + proxy.find("p").online)
          p.title("T") after 50 { log("later") } async { log("async") } }
        command r n:number { log((1 + 2 * 3 - -n / 2) + " " + ("a" + 1 + 2) + (1 + 2 + "a") + (not 1 > 2 and 3 >= 3 or false))
          for s in proxy.servers() { let x = s if x.name == "hub" { log(x) } else if n < 0 { log("neg") } else { log("other") } } log(nobody) }
        command net { log(network.name() + network.servers()) network.send("all", "c", proxy.players()) network.connect(proxy.find("p"), "hub") }
        every 50 { log("tick") }""");
    // Each file fails a different check: an unknown parameter type, an unknown event and an
    // unclosed block.
    String[] bad = { "command b x:z { }", "on x.y { }", "on player.join {" };
    // The numbers add before the text joins, so i = 0 writes "2.flint".
    for (int i = 0; i < 3; i++) Files.writeString(scripts.resolve(i + 2 + ".flint"), bad[i]);
    // Start of a connect message from backend hub; a server name and the closing characters are
    // appended later.
    String move = "message hub proxy flint:connect {\"player\":\"83878c91-1713-3890-ae0f-e0fb97a8c47a\",\"server\":\"";
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    PrintStream stdout = System.out, both = new PrintStream(bytes, true);
    // Both streams go to one buffer, so log lines and console replies keep their relative order.
    System.setOut(both);
    System.setErr(both);
    try {
      ProxyServer proxy = Main.start(dir, "lobby", "hub");
      List.of("join b", "join p", "join q").forEach(proxy::line);
      // 201 numbered messages from lobby to hub, which the queueing test checks at 1, 2 and 201.
      for (int i = 1; i <= 201; i++) proxy.line("message lobby hub c " + i);
      // One valid packet, reused for three deliveries that differ in sender, channel or bytes.
      byte[] packet = Network.encode(new Network.Packet("proxy", "x", "c", "{\"t\":\"leak\"}"));
      var p = proxy.getPlayer("p").get();
      // A server on a foreign channel, a player on flint:main, and a server on flint:main with
      // bytes that do not decode; the expected "truefalsefalse" records that only the first leaves
      // the result null.
      for (Object[] c : new Object[][] { { p.getCurrentServer().get(), "a:b", packet }, { p, "flint:main", packet }, { p.getCurrentServer().get(), "flint:main", new byte[] { 1 } } })
        forwarded += proxy.getEventManager().fire(new PluginMessageEvent(c[0], MinecraftChannelIdentifier.from((String) c[1]), (byte[]) c[2], new Object[1])).getResult() == null;
      // Order matters: "run p hi p 1 hub m" runs once before and once after "perm p g", and the
      // docs lines run after the scripts have loaded.
      List.of("move q hub", "chat p hi", "chat p no", "run p x", "run p no", "g p 2 hub a b", "g", "g zz 1 hub m", "g p x hub m",
          "run p hi p 1 hub m", "perm p g", "run p hi p 1 hub m", "tab g p", "tab g p 1 h", "t p", "r 2", "r -4", "flintv docs", "flintv docs player.chat",
          "flintv docs player", "flintv docs proxy", "flintv docs z", "tab flintv d", "tab flintv docs pl", "run p flintv", "perm p flint.admin", "run p vflint",
          "message lobby proxy c {\"t\":1}", "message hub all d {\"t\":2}", "message hub no c {}", move + "no\"}", "net", move + "lobby\"}", "kick q bye", "flintv").forEach(proxy::line);
      // Gives the after, async and every blocks time to run before the scripts change.
      Thread.sleep(200);
      // An empty 1.flint drops its commands and its repeating task on the next reload.
      Files.writeString(scripts.resolve("1.flint"), "");
      proxy.line("vflint reload");
      // Marks the point after which no tick may appear.
      System.out.println("RELOADED");
      Thread.sleep(200);
      proxy.line("g");
      // Fires the shutdown event at the end of the session.
      proxy.getEventManager().fire(new ProxyShutdownEvent());
    } finally {
      System.setOut(stdout);
    }
    out = bytes.toString();
  }

  @Test void startsTheEngineAndTheAdminCommand() {
    // Two scripts load, 0.flint with nine handlers and 1.flint with four commands; the three bad
    // files are skipped.
    has("INFO flint - Loaded 2 scripts on velocity: 9 handlers, 4 commands", "[console] flintv docs [name]");
  }

  @Test void skipsFilesWithErrors() {
    has("ERROR flint - 2.flint:1: unknown type 'z'", "3.flint:1: unknown event 'x.y'", "4.flint:1: unexpected");
  }

  @Test void reloadDropsWhatTheLastStartLoaded() {
    // The empty 1.flint still parses and counts as a script, so the total stays at two with no
    // commands.
    has("[console] Loaded 2 scripts on velocity: 9 handlers, 0 commands", "Unknown command: g");
    // Only text after the marker is checked, so ticks from before the reload do not count.
    assertFalse(out.split("RELOADED")[1].contains("tick"));
  }

  @Test void handlersSeeTheirEventVariables() {
    has("p says hi", "p ran x", "q to hub from none", "hub kicked q: bye");
  }

  @Test void cancelRefusesWhatCanBeRefused() {
    has("[b] disconnected: Login denied", "!> no", "!ran no", "!lobby] q connected", "0.flint:8: this event cannot be cancelled");
  }

  @Test void scriptsUseTheObjectModel() {
    has("e0fb97a8c47a 127.0.0.1 en_us localhost:25566 [p]true", "(title) T");
  }

  @Test void broadcastsAndLogs() {
    has("[p] hi q", "[console] hi p", "flint - p says hi");
  }

  @Test void runtimeErrorsAreLoggedAndTheEventCompletes() {
    has("ERROR flint - 0.flint:2: no property 'nope' on p", "[lobby] p connected");
  }

  @Test void schedulesLaterAsyncAndRepeating() {
    has("- async", "- later", "- tick");
  }

  @Test void languageRules() {
    // "8 a123atrue" is the log from r 2: 8 from the arithmetic, then "a12", "3a" and true joined
    // after one space.
    has("- 8 a123atrue\n", "- hub\n", "- other", "- neg", "[console] unknown name 'nobody'");
  }

  @Test void scriptCommandsTakeTypedParameters() {
    // "console2huba b" shows that the final text parameter m took both remaining words.
    has("[p] console2huba b", "Usage: /g <w> <n> <s> <m>", "'zz' is not online", "'x' is not a number", "[p] You may not", "[p] p1hubm");
  }

  @Test void completesScriptCommands() {
    has("(tab) p\n", "(tab) hub");
  }

  @Test void adminDocsUsageAndPermission() {
    has("kick, network.message", "Types: server, player, sender", "message text", ".ping number - Latency", "proxy.find(name) The online", "Nothing is named 'z'",
        "(tab) docs", "player.command, player\n", "[p] /vflint docs [name]");
  }

  @Test void backendMessagesReachScriptsAndServers() {
    has("- lobbyc1", "- hubd2", "[lobby] flint:main hub -> all d", "!hub] flint:main hub", "unknown server 'no'");
  }

  @Test void queuesForAnEmptyServerAndReplaysAfterHello() {
    // The "!" part requires that message 1 never reaches hub, while 2 and 201 do.
    has("!hub c 1\n", "\"servers\":[\"hub\",\"lobby\"]}\n[hub] flint:main lobby -> hub c 2\n", "hub c 201");
  }

  @Test void backendMovesAPlayer() {
    has("network.connect from hub: unknown server 'no'", "p to lobby from hub");
  }

  @Test void onlyFlintPacketsFromBackendsAreTaken() {
    // Matches the three plugin messages fired in session, in order.
    assertEquals("truefalsefalse", forwarded);
    has("!leak");
  }

  @Test void scriptsUseTheNetworkModule() {
    has("- proxy[hub, lobby]", "[hub] flint:main proxy -> all c [\"p\",\"q\"]", "p to hub from lobby");
  }

  @Test void jsonAndPacketRules() {
    Map<String, Object> m = Map.of("a", List.of(1.5, "x\"y", true), "b", Map.of());
    // The collections compare by content, so the round trip passes whatever collection classes
    // decode builds.
    assertEquals(m, Json.decode(Json.encode(m)));
    assertThrows(FlintError.class, () -> Json.decode("{\"a\":"));
    Network.Packet p = new Network.Packet("all", "lobby", "c", "{}");
    assertEquals(p, Network.decode(Network.encode(p)));
    // The length prefix asks for 9 bytes but only one follows, so decode returns null.
    assertNull(Network.decode(new byte[] { 0, 9, 1 }));
  }
}
