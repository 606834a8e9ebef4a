/*
 * Loads every .flint file from the scripts folder, checks it, binds its handlers, commands and
 * repeating tasks through the platform, and runs script code when events, commands, timers or
 * network messages arrive. start replaces everything the previous start set up and is synchronized
 * with shutdown, so two reloads cannot interleave. Handlers live in a volatile list that fire
 * reads without locking. Every run goes through guard or runCommand, so a script error becomes a
 * logged line or a message to the sender instead of an exception in the host.
 */
package dev.flint.engine;

import dev.flint.net.Network;
import dev.flint.store.Json;
import dev.flint.vm.FlintError;
import dev.flint.vm.Frame;
import dev.flint.vm.Parser;
import dev.flint.vm.TypeRegistry;
import dev.flint.vm.Values;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;

/** The engine: loads the scripts and runs their handlers, commands and tasks. */
public final class Flint {

  /**
   * Counts and error lines shown to the admin after a start.
   */
  public record Report(String platform, int scripts, int handlers, int commands, List<String> errors) {}

  public record Addons(List<String> addons) {}

  /**
   * Keeps docs apart from the builders, so names and docs can be listed without building any
   * module; the first get builds a module and later gets return the cached one.
   */
  public static final class Modules {
    final Map<String, String> docs = new ConcurrentHashMap<>();
    private final Map<String, Supplier<FlintModule>> makers = new ConcurrentHashMap<>();

    public void register(String name, String doc, Supplier<FlintModule> make) {
      // The one-element array lets the lambda below remember the built module, since a captured
      // local cannot be reassigned.
      FlintModule[] built = { null };
      docs.put(name, doc);
      makers.put(name, () -> built[0] != null ? built[0] : (built[0] = make.get()));
    }

    /**
     * An unknown name yields null rather than an error; Frame.get turns that null into "unknown
     * name".
     */
    public FlintModule get(String name) { return makers.getOrDefault(name, () -> null).get(); }
  }

  /**
   * event is null for repeating tasks, and period is 0 for event handlers.
   */
  private record Handler(String event, long period, String file, Parser.Node body) {}

  /**
   * The engine defines the network event itself, so spec checks it before asking the platform; it
   * cannot be cancelled and has no platform data.
   */
  static final EventSpec NETWORK = new EventSpec("network.message", "A message from the Flint network.", false, false,
      new String[] { "source", "channel", "data" }, new String[] { "text", "text", "any" }, null);

  public final Platform platform;
  public final TypeRegistry types = new TypeRegistry();
  public final Modules modules = new Modules();
  private final List<Object> tasks = new ArrayList<>();
  private volatile List<Handler> handlers = List.of();

  public Flint(Platform platform) {
    this.platform = platform;
    Network net = platform.network();
    // The module exists only when the platform has a network, and its functions close over that
    // network.
    if (net != null) modules.register("network", "The Flint network between this proxy and its backend servers.", () -> {
      FlintModule m = new FlintModule("network");
      m.fn("name", "()", "This instance's name on the network.", (f, a) -> net.serverName());
      m.fn("servers", "()", "The names of the backend servers, sorted.", (f, a) -> Values.list(net.servers()));
      // The data argument is JSON-encoded, so lists, maps, numbers and text cross the network and
      // any other value goes as its text.
      m.fn("send", "(target, channel, data)", "Sends data to a server, to \"proxy\" or to \"all\".", (f, a) -> { net.send(Values.text(a[0]), Values.text(a[1]), Json.encode(a[2])); return null; });
      m.fn("connect", "(player, server)", "Moves a player to a backend server.", (f, a) -> { net.connect(a[0], Values.text(a[1])); return null; });
      return m;
    });
  }

  /** No addon plugin registers with this engine. */
  public Addons addons() { return new Addons(List.of()); }

  /**
   * Resolves a script's event name; null means unknown, which start reports as an error.
   */
  EventSpec spec(String name) { return name.equals(NETWORK.name) ? NETWORK : platform.event(name); }

  /** Loads the scripts in place of those loaded before; a file with an error is skipped. */
  public synchronized Report start() {
    // Cancels the previous start's repeating tasks first; otherwise their timers would keep
    // running next to the new ones.
    shutdown();
    List<String> errors = new ArrayList<>();
    List<Handler> ons = new ArrayList<>(), repeats = new ArrayList<>();
    List<Platform.BoundCommand> commands = new ArrayList<>();
    int scripts = 0;
    // Creates the scripts folder if it is missing, so a fresh install loads zero scripts instead
    // of failing.
    try (Stream<Path> list = Files.list(Files.createDirectories(platform.dataDir().resolve("scripts")))) {
      // Sorting by path makes load order, and so handler order within one event, follow the file
      // names.
      for (Path path : list.sorted().toList()) {
        String file = path.getFileName().toString();
        if (!file.endsWith(".flint")) continue;
        try {
          Parser.Script s = Parser.parse(file, Files.readString(path));
          // All checks run before anything from the file is kept, so a bad file adds nothing: "on
          // x.y { }" gives "3.flint:1: unknown event 'x.y'" and no handlers.
          for (Parser.On on : s.ons()) if (spec(on.event()) == null) throw new FlintError(file + ":" + on.line() + ": unknown event '" + on.event() + "'");
          // text and number are always accepted; any other parameter type must be one of the
          // platform's argument types.
          for (Parser.Command c : s.commands())
            for (String[] p : c.params())
              if (!p[1].equals("text") && !p[1].equals("number") && !platform.argTypes().contains(p[1]))
                throw new FlintError(file + ":" + c.line() + ": unknown type '" + p[1] + "'");
          for (Parser.On on : s.ons()) ons.add(new Handler(on.event(), 0, file, on.body()));
          for (Parser.Command c : s.commands()) commands.add(new Platform.BoundCommand(c));
          for (Parser.Every e : s.everies()) repeats.add(new Handler(null, e.period(), file, e.body()));
          scripts++;
        } catch (Exception e) {
          // FlintError messages already carry file and line; any other exception, such as a read
          // failure, gets the file name in front.
          errors.add(e instanceof FlintError ? e.getMessage() : file + ": " + e);
        }
      }
    } catch (Exception e) {
      // A failure to list the folder is reported, and the code below still runs with whatever was
      // collected.
      errors.add(e.toString());
    }
    // fire, which reads without locking, sees either the old list or the new one, never a list
    // still being filled.
    handlers = ons;
    // Binds only the platform events that have a handler; the network event is dispatched through
    // networkMessage instead.
    platform.bindEvents(platform.events().stream().filter(e -> ons.stream().anyMatch(h -> h.event.equals(e.name))).toList());
    platform.bindCommands(commands);
    // Each tick runs in a fresh frame with no event, so variables do not carry over between ticks.
    for (Handler h : repeats) tasks.add(platform.repeat(h.period, () -> guard(new Frame(this, h.file, null, null, null, null), h.body)));
    return new Report(platform.name(), scripts, ons.size(), commands.size(), errors);
  }

  public synchronized void shutdown() {
    for (Object task : tasks) platform.cancelTask(task);
    tasks.clear();
  }

  /**
   * Each matching handler gets its own frame, so a let in one is not seen by another, and an error
   * in one is logged by guard while the rest still run.
   */
  public void fire(EventSpec spec, Object anchor, Object event, IntFunction<Object> vars) {
    for (Handler h : handlers) if (h.event.equals(spec.name)) guard(new Frame(this, h.file, spec, event, anchor, vars), h.body);
  }

  public void guard(Frame f, Parser.Node body) {
    try {
      body.eval(f);
    } catch (RuntimeException e) {
      // f.line holds the line of the last statement that started, which every block statement sets
      // before it runs.
      platform.error(f.file + ":" + f.line + ": " + e.getMessage());
    }
  }

  public void networkMessage(String source, String channel, String json) {
    // Decodes once and shares the value among handlers; the order matches NETWORK.names (source,
    // channel, data), and malformed JSON throws here before any handler runs.
    Object[] vars = { source, channel, Json.decode(json) };
    fire(NETWORK, null, null, i -> vars[i]);
  }

  /** The text to show the sender when the command fails, else null. */
  public String runCommand(Platform.BoundCommand bc, Object sender, Object anchor, String[] args) {
    Parser.Command c = bc.def();
    List<String[]> params = c.params();
    // Too few arguments returns a usage line such as "Usage: /g <w> <n> <s> <m>"; extra arguments
    // are used only by a final text parameter.
    if (args.length < params.size()) {
      StringBuilder usage = new StringBuilder("Usage: /" + c.name());
      for (String[] p : params) usage.append(" <").append(p[0]).append('>');
      return usage.toString();
    }
    Frame f = new Frame(this, c.file(), null, null, anchor, null);
    // sender is set before the parameters, so a parameter named sender would replace it.
    f.vars.put("sender", sender);
    try {
      for (int i = 0; i < params.size(); i++) {
        // A number must match an optional minus, digits and an optional decimal part: "-4" and
        // "2.5" pass, while "x" and "1e3" fail.
        String type = params.get(i)[1], raw = args[i];
        // The last parameter, when it is text, takes the rest of the line.
        if (type.equals("text") && i == params.size() - 1) raw = String.join(" ", Arrays.copyOfRange(args, i, args.length));
        else if (type.equals("number") && !raw.matches("-?\\d+(\\.\\d+)?")) throw new FlintError("'" + raw + "' is not a number");
        // A platform type's parse may throw; its message, such as "'zz' is not online", reaches
        // the sender through the catch below.
        f.vars.put(params.get(i)[0], type.equals("text") ? raw : type.equals("number") ? Double.valueOf(raw) : platform.argType(type).parse(sender, raw));
      }
      c.body().eval(f);
      return null;
    } catch (RuntimeException e) {
      return e.getMessage();
    }
  }

  public List<String> completeCommand(Platform.BoundCommand bc, Object sender, String[] args) {
    List<String[]> params = bc.def().params();
    // No arguments, or more arguments than parameters, give no suggestions; otherwise the
    // parameter at the typed position picks the ArgType, and a null type also gives none.
    ArgType type = args.length == 0 || args.length > params.size() ? null : platform.argType(params.get(args.length - 1)[1]);
    String prefix = args.length == 0 ? "" : args[args.length - 1];
    // Filters again by prefix, so an ArgType that returns every candidate still yields only
    // matching ones.
    return type == null ? List.of() : type.complete(sender, prefix).stream().filter(s -> s.startsWith(prefix)).toList();
  }

  /**
   * Components pass through unchanged; anything else becomes text through Values.text and is read
   * as MiniMessage, so script text can carry tags like "<red>".
   */
  public Component component(Object v) { return v instanceof Component c ? c : MiniMessage.miniMessage().deserialize(Values.text(v)); }
}
