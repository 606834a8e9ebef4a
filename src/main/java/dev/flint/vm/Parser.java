/*
 * Splits a .flint file into tokens with one regular expression, then parses them by recursive
 * descent into closures that run directly against a Frame. Top-level items are on, command and
 * every blocks, plus @ meta lines that attach to the next command. Statements cover let, if/else,
 * for, cancel, after and async; expressions follow LEVELS down to unary minus, member access,
 * calls, literals and names. Each parse uses a fresh Parser, whose only state is its token list
 * and position.
 */
package dev.flint.vm;

import dev.flint.engine.FlintModule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Reads a .flint file into a Script whose nodes run straight on a frame. */
public final class Parser {

  /** A statement or expression. */
  public interface Node {
    /**
     * Statements return null; expressions return their value.
     */
    Object eval(Frame f);
  }

  /** One .flint file: its event handlers, commands and repeating tasks. */
  public record Script(List<On> ons, List<Command> commands, List<Every> everies) {}

  /**
   * line is where the on keyword stood and is used in unknown-event errors.
   */
  public record On(String event, Node body, int line) {}

  /**
   * meta holds the @ lines read since the previous command; each params entry is a {name, type}
   * pair.
   */
  public record Command(String name, Map<String, List<String>> meta, List<String[]> params, Node body, String file, int line) {}

  /**
   * period goes to Platform.repeat as milliseconds.
   */
  public record Every(long period, Node body) {}

  /** Text starts with a quote, a meta line with @. */
  private record Tok(String text, int line) {}

  /**
   * Group 1 is whitespace or a # comment; 2 a meta line to the end of the line; 3 a number; 4 a
   * name or keyword; 5 a string, kept with its opening quote but not its closing one, allowing
   * escapes but no raw newline; 6 a symbol, with two-character comparisons tried first so "<="
   * stays one token.
   */
  private static final Pattern TOKEN = Pattern.compile("(\\s+|#.*)|(@.*)|(\\d+(?:\\.\\d+)?)|([A-Za-z_]\\w*)|(\"(?:\\\\.|[^\"\\\\\n])*)\"|([=!<>]=|[{}(),.:=<>+\\-*/])");
  private static final Pattern ESCAPE = Pattern.compile("\\\\(.)");
  /** Loosest first; "not" binds between "and" and the comparisons. */
  private static final List<List<String>> LEVELS = List.of(List.of("or"), List.of("and"), List.of("==", "!=", "<", ">", "<=", ">="), List.of("+", "-"), List.of("*", "/"));

  private final String file;
  private final List<Tok> toks = new ArrayList<>();
  /**
   * Index of the next token; the trailing sentinel keeps peek in range at the end.
   */
  private int pos;

  private Parser(String file) { this.file = file; }

  public static Script parse(String file, String source) {
    Parser p = new Parser(file);
    Matcher m = TOKEN.matcher(source);
    int line = 1;
    // Each match starts where the last one ended, and lookingAt fails on a character no group
    // accepts, such as "$" or an unclosed string.
    for (int i = 0; i < source.length(); i = m.end()) {
      if (!m.region(i, source.length()).lookingAt()) throw p.error(line, "unexpected character '" + source.charAt(i) + "'");
      // Group 1 is skipped, so whitespace and comments produce no tokens.
      for (int g = 2; g <= 6; g++) {
        String text = m.group(g);
        // Inside strings, \n becomes a newline and any other escaped character stands for itself,
        // so \" gives a quote; quoteReplacement keeps a backslash or dollar sign literal.
        if (text != null) p.toks.add(new Tok(g != 5 ? text.trim() : ESCAPE.matcher(text).replaceAll(r -> r.group(1).equals("n") ? "\n" : Matcher.quoteReplacement(r.group(1))), line));
      }
      // Counts newlines in the whole match, including those inside comments, whitespace and
      // strings, so later tokens carry the right line.
      line += m.group().chars().filter(c -> c == '\n').count();
    }
    // A string token keeps its leading quote and a name has no spaces, so no real token can equal
    // this sentinel.
    p.toks.add(new Tok("end of file", line));
    return p.script();
  }

  private FlintError error(int line, String message) { return new FlintError(file + ":" + line + ": " + message); }

  private Tok peek() { return toks.get(pos); }

  /**
   * Compares the whole token text, so at("{") never matches a string token.
   */
  private boolean at(String text) { return peek().text.equals(text); }

  private boolean accept(String text) {
    boolean match = at(text);
    if (match) pos++;
    return match;
  }

  private void expect(String text) {
    if (!accept(text)) throw error(peek().line, "expected '" + text + "' but found '" + peek().text + "'");
  }

  private String name() {
    // The token is consumed even when it is not a name; the error ends the parse anyway.
    Tok t = toks.get(pos++);
    if (!t.text.matches("[A-Za-z_]\\w*")) throw error(t.line, "expected a name but found '" + t.text + "'");
    return t.text;
  }

  private Script script() {
    Script s = new Script(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    Map<String, List<String>> meta = new LinkedHashMap<>();
    while (!at("end of file")) {
      int line = peek().line;
      if (peek().text.startsWith("@")) {
        // Splits on spaces and commas, so "@aliases hi, hey" stores aliases mapped to [hi, hey].
        String[] words = toks.get(pos++).text.substring(1).split("[\\s,]+");
        meta.put(words[0], List.of(words).subList(1, words.length));
      } else if (accept("on")) {
        // Dotted event names are rebuilt from separate tokens: on player.join reads "player", "."
        // and "join".
        String event = name();
        while (accept(".")) event += "." + name();
        s.ons().add(new On(event, block(), line));
      } else if (accept("command")) {
        String name = name();
        // A parameter is name or name:type, and a missing type means text: "w:player n:number m"
        // gives [w, player], [n, number], [m, text].
        List<String[]> params = new ArrayList<>();
        while (!at("{")) params.add(new String[] { name(), accept(":") ? name() : "text" });
        s.commands().add(new Command(name, meta, params, block(), file, line));
        // A fresh map after each command, so meta lines apply to the next command only; lines
        // placed before an on or every wait for the next command.
        meta = new LinkedHashMap<>();
      } else if (accept("every")) {
        // The period must be a token Long.parseLong accepts; "every 1.5" throws
        // NumberFormatException, which start reports with the file name.
        s.everies().add(new Every(Long.parseLong(toks.get(pos++).text), block()));
      } else {
        throw error(line, "expected 'on', 'command' or 'every' but found '" + peek().text + "'");
      }
    }
    return s;
  }

  private Node block() {
    expect("{");
    List<Node> body = new ArrayList<>();
    // At the end of the input the sentinel reaches primary, which rejects it, as with "on
    // player.join {" giving "unexpected 'end of file'".
    while (!accept("}")) {
      int line = peek().line;
      Node n = statement();
      // Storing the statement's line in the frame before it runs lets guard report where an error
      // happened.
      body.add(f -> { f.line = line; return n.eval(f); });
    }
    return f -> { for (Node n : body) n.eval(f); return null; };
  }

  private Node statement() {
    if (accept("let")) {
      String name = name();
      expect("=");
      Node value = expr();
      return f -> { f.vars.put(name, value.eval(f)); return null; };
    }
    if (accept("if")) {
      Node test = expr(), then = block();
      // else if is parsed as a nested if statement, so chains need no extra braces; with no else
      // the node does nothing.
      Node otherwise = !accept("else") ? f -> null : at("if") ? statement() : block();
      // The if yields the value of the branch taken, and a block yields null.
      return f -> Values.truthy(test.eval(f)) ? then.eval(f) : otherwise.eval(f);
    }
    if (accept("for")) {
      String name = name();
      expect("in");
      Node items = expr(), body = block();
      return f -> {
        if (!(items.eval(f) instanceof Iterable<?> it)) throw new FlintError("for needs a list");
        // The loop shares the caller's frame, so the loop variable and any let in the body stay
        // set after the loop ends.
        for (Object o : it) { f.vars.put(name, o); body.eval(f); }
        return null;
      };
    }
    if (accept("cancel")) return f -> {
      // Only a handler whose event is cancellable may cancel; commands, tasks and network handlers
      // fail here.
      if (f.spec == null || !f.spec.cancellable) throw new FlintError("this event cannot be cancelled");
      f.engine.platform.cancelEvent(f.event);
      return null;
    };
    if (accept("after")) {
      Node millis = expr(), body = block();
      // The delay is evaluated now, but the body runs later on the same frame and sees its
      // variables as they are then; guard logs its errors because no caller is waiting.
      return f -> { f.engine.platform.later(f.anchor, (long) Values.num(millis.eval(f)), () -> f.engine.guard(f, body)); return null; };
    }
    if (accept("async")) {
      Node body = block();
      // The block shares the caller's frame.
      return f -> { f.engine.platform.async(() -> f.engine.guard(f, body)); return null; };
    }
    return expr();
  }

  private Node expr() { return binary(0); }

  private Node binary(int level) {
    if (level == LEVELS.size()) return unary();
    // "not" sits at the comparison level: "not 1 > 2 and 3 >= 3" parses as (not (1 > 2)) and (3 >=
    // 3).
    if (level == 2 && accept("not")) {
      Node a = binary(2);
      return f -> !Values.truthy(a.eval(f));
    }
    Node left = binary(level + 1);
    List<String> ops = LEVELS.get(level);
    for (int i = 0; i < ops.size(); i++) {
      String op = ops.get(i);
      if (!accept(op)) continue;
      // Resetting i restarts the scan over this level's operators, so a - b + c is read left to
      // right as (a - b) + c.
      i = -1;
      Node a = left, b = binary(level + 1);
      // or and and short-circuit and return booleans, not operand values; every other operator
      // goes to Values.op.
      left = op.equals("or") ? f -> Values.truthy(a.eval(f)) || Values.truthy(b.eval(f))
          : op.equals("and") ? f -> Values.truthy(a.eval(f)) && Values.truthy(b.eval(f)) : f -> Values.op(op, a.eval(f), b.eval(f));
    }
    return left;
  }

  private Node unary() {
    if (accept("-")) {
      Node a = unary();
      // Unary minus binds tighter than * and /: with n = 2, "1 + 2 * 3 - -n / 2" is 1 + 6 - (-2 /
      // 2) = 8.
      return f -> -Values.num(a.eval(f));
    }
    Node target = primary();
    while (accept(".")) {
      Node t = target;
      String name = name();
      if (at("(")) {
        List<Node> args = args();
        target = f -> {
          Object v = t.eval(f);
          Object[] a = eval(args, f);
          // A module takes the call by name; any other value looks its method up among the
          // registered types.
          return v instanceof FlintModule m ? m.call(name, f, a) : f.engine.types.member(v, name, true).call().call(v, f, a);
        };
      } else {
        target = f -> {
          Object v = t.eval(f);
          // On a map, .name reads that key and a missing key gives none, as with data.t on decoded
          // JSON; other values need a registered property.
          return v instanceof Map<?, ?> m ? m.get(name) : f.engine.types.member(v, name, false).get().apply(v);
        };
      }
    }
    return target;
  }

  private Node primary() {
    Tok t = toks.get(pos++);
    // Only number tokens start with a digit, since names cannot.
    if (Character.isDigit(t.text.charAt(0))) {
      Double d = Double.valueOf(t.text);
      return f -> d;
    }
    // Drops the opening quote that the tokenizer kept.
    if (t.text.startsWith("\"")) return f -> t.text.substring(1);
    if (t.text.equals("(")) {
      Node e = expr();
      expect(")");
      return e;
    }
    if (!t.text.matches("[A-Za-z_]\\w*")) throw error(t.line, "unexpected '" + t.text + "'");
    // These words are checked before variable lookup, so they always read as literals.
    if (t.text.equals("true") || t.text.equals("false")) return f -> t.text.equals("true");
    if (t.text.equals("none")) return f -> null;
    // Any other bare name is looked up when the node runs, so an unknown name fails only if that
    // line is reached, as with log(nobody).
    if (!at("(")) return f -> f.get(t.text);
    // broadcast and log are the only functions that can be called without a receiver.
    if (!t.text.equals("broadcast") && !t.text.equals("log")) throw error(t.line, "unknown function '" + t.text + "'");
    List<Node> args = args();
    return f -> {
      // Only the first argument is used and is turned into a component, so text can carry
      // MiniMessage tags; log writes its plain text, without tags, to the console.
      Component message = f.engine.component(eval(args, f)[0]);
      if (t.text.equals("log")) f.engine.platform.info(PlainTextComponentSerializer.plainText().serialize(message));
      else f.engine.platform.everyone().sendMessage(message);
      return null;
    };
  }

  private List<Node> args() {
    expect("(");
    List<Node> args = new ArrayList<>();
    // "()" yields an empty list.
    if (accept(")")) return args;
    do args.add(expr()); while (accept(","));
    expect(")");
    return args;
  }

  private static Object[] eval(List<Node> args, Frame f) {
    // Arguments are evaluated left to right.
    Object[] out = new Object[args.size()];
    for (int i = 0; i < out.length; i++) out[i] = args.get(i).eval(f);
    return out;
  }
}
