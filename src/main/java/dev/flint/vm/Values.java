/*
 * Defines how script values print, test as true or false, convert to numbers and combine under
 * operators. Numbers are Doubles; text, lists, maps, booleans and null (none) are the other kinds.
 */
package dev.flint.vm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/** The rules of script values. */
public final class Values {

  private Values() {}

  public static Map<String, Object> map() { return new LinkedHashMap<>(); }

  public static List<Object> list(Collection<?> items) { return new ArrayList<>(items); }

  public static String text(Object v) {
    if (v == null) return "none";
    // Whole doubles print without a fraction, so 3.0 prints "3" and 2.5 prints "2.5"; infinities
    // keep Double's own text.
    if (v instanceof Double d && d == Math.rint(d) && !d.isInfinite()) return String.valueOf(d.longValue());
    // Lists print as "[a, b]", with each item printed by these same rules.
    if (v instanceof Collection<?> c) return c.stream().map(Values::text).collect(Collectors.joining(", ", "[", "]"));
    String name = Display.host.apply(v);
    return name != null ? name : v.toString();
  }

  /**
   * Only none and false are false; 0 and "" count as true.
   */
  public static boolean truthy(Object v) { return v != null && !Boolean.FALSE.equals(v); }

  public static double num(Object v) {
    if (v instanceof Number n) return n.doubleValue();
    throw new FlintError("expected a number but got " + text(v));
  }

  static Object op(String op, Object a, Object b) {
    // Numbers compare by value, so an Integer 1 equals a Double 1.0; everything else uses equals.
    boolean same = a instanceof Number x && b instanceof Number y ? x.doubleValue() == y.doubleValue() : Objects.equals(a, b);
    if (op.equals("==") || op.equals("!=")) return same == op.equals("==");
    // + joins text when either side is text, and the parser reads it left to right, so "a" + 1 + 2
    // gives "a12" while 1 + 2 + "a" gives "3a".
    if (op.equals("+") && (a instanceof String || b instanceof String)) return text(a) + text(b);
    double x = num(a), y = num(b);
    return switch (op) {
      case "<" -> x < y; case ">" -> x > y; case "<=" -> x <= y; case ">=" -> x >= y;
      // Division by zero follows double rules and gives infinity or NaN, not an error.
      case "+" -> x + y; case "-" -> x - y; case "*" -> x * y; default -> x / y;
    };
  }
}
