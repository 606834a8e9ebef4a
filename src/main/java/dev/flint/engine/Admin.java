/*
 * Builds the reply lines for the admin command: a reload that restarts the engine and reports its
 * counts, and a docs listing drawn from the platform's events, the type registry and the
 * registered modules. run picks the action from the first argument, complete offers tab
 * completions from the same name lists, and docs looks one name up as an event, then a type, then
 * a module. All text from users or scripts goes through esc, so it is shown literally rather than
 * read as MiniMessage tags.
 */
package dev.flint.engine;

import dev.flint.vm.TypeRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.kyori.adventure.text.minimessage.MiniMessage;

/** The admin command. Every line it returns is MiniMessage, with user text escaped. */
public final class Admin {

  private Admin() {}

  private static String esc(String text) { return MiniMessage.miniMessage().escapeTags(text); }

  /**
   * Indents by two spaces and escapes name and doc together, giving lines such as "  .ping number
   * - Latency".
   */
  private static String line(String name, String doc) { return "  " + esc(name + " " + doc); }

  public static List<String> run(Flint engine, String alias, String[] args, boolean isPlayer) {
    // No argument, or one that is neither reload nor docs, falls through to the usage lines below.
    String sub = args.length == 0 ? "" : args[0];
    if (sub.equals("reload")) return report(engine.start());
    if (sub.equals("docs") && args.length > 1) return docs(engine, args[1]);
    List<String> out = new ArrayList<>();
    // "docs" alone lists every name by kind; any other case shows both usages, with a leading
    // slash only for players.
    if (sub.equals("docs")) names(engine).forEach((kind, names) -> out.add("<gold>" + kind + ":</gold> " + esc(String.join(", ", names))));
    else for (String usage : List.of(" reload", " docs [name]")) out.add("<gold>" + (isPlayer ? "/" : "") + esc(alias) + usage);
    return out;
  }

  public static List<String> complete(Flint engine, String[] args) {
    List<String> from = new ArrayList<>();
    // The first position offers the subcommands; the second, after docs, offers every event, type
    // and module name; deeper positions offer nothing.
    if (args.length <= 1) from.addAll(List.of("reload", "docs"));
    else if (args.length == 2 && args[0].equals("docs")) names(engine).values().forEach(from::addAll);
    // The last argument is the text being typed; with no arguments the empty prefix keeps every
    // candidate.
    String prefix = args.length == 0 ? "" : args[args.length - 1];
    return from.stream().filter(s -> s.startsWith(prefix)).toList();
  }

  public static List<String> report(Flint.Report r) {
    List<String> out = new ArrayList<>();
    out.add("<green>Loaded " + count(r.scripts(), "script") + " on " + esc(r.platform()) + ": " + count(r.handlers(), "handler") + ", " + count(r.commands(), "command"));
    for (String e : r.errors()) out.add("<red>" + esc(e));
    return out;
  }

  /**
   * Adds an "s" unless n is 1: count(1, "script") gives "1 script" and count(0, "script") gives "0
   * scripts".
   */
  private static String count(int n, String what) { return n + " " + what + (n == 1 ? "" : "s"); }

  private static Map<String, List<String>> names(Flint engine) {
    Map<String, List<String>> out = new LinkedHashMap<>();
    // The network event is appended to the platform's own events so that it is listed too.
    out.put("Events", Stream.concat(engine.platform.events().stream(), Stream.of(Flint.NETWORK)).map(e -> e.name).toList());
    out.put("Types", engine.types.types.stream().map(TypeRegistry.Type::name).toList());
    // List.copyOf takes the module names as they are at this call.
    out.put("Modules", List.copyOf(engine.modules.docs.keySet()));
    return out;
  }

  private static List<String> docs(Flint engine, String name) {
    List<String> out = new ArrayList<>();
    EventSpec e = engine.spec(name);
    TypeRegistry.Type t = engine.types.types.stream().filter(x -> x.name().equals(name)).findFirst().orElse(null);
    // get builds the module on first use, so asking for its docs can construct it.
    FlintModule m = engine.modules.get(name);
    // When one name matches several kinds, event wins over type and type over module; a module's
    // text is read from the docs map because the module object holds none.
    String doc = e != null ? "event " + e.doc + (e.cancellable ? " It can be cancelled." : "") : t != null ? "type " + t.doc() : m != null ? "module " + engine.modules.docs.get(name) : null;
    if (doc == null) return List.of("<red>Nothing is named '" + esc(name) + "'");
    out.add("<gold>" + esc(name) + "</gold> <gray>" + esc(doc));
    // One line per event variable, pairing names[i] with types[i], so both arrays must be the same
    // length.
    for (int i = 0; e != null && i < e.names.length; i++) out.add(line(e.names[i], e.types[i]));
    // A property shows its type after a dash (".name text - doc"); a method joins its name and
    // parameter list (".find(name) doc").
    if (t != null) t.members().values().forEach(p -> out.add(p.get() != null ? line("." + p.name(), p.sig() + " - " + p.doc()) : line("." + p.name() + p.sig(), p.doc())));
    if (m != null) m.functions.forEach((fn, f) -> out.add(line(name + "." + fn + f.sig(), f.doc())));
    return out;
  }
}
