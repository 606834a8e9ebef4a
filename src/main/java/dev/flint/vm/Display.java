/*
 * A settable hook that Values.text consults before toString; by default it knows no host objects.
 */
package dev.flint.vm;

import java.util.function.Function;

/** How host objects read as text; null for values the host does not know. */
public final class Display {

  public static Function<Object, String> host = o -> null;

  private Display() {}
}
