/*
 * Holds the state that one piece of script code runs against and resolves names for it. get looks
 * first in the frame's own variables, then in the event's variables, then among modules, and fails
 * only when all three miss.
 */
package dev.flint.vm;

import dev.flint.engine.EventSpec;
import dev.flint.engine.Flint;

import java.util.HashMap;
import java.util.Map;
import java.util.function.IntFunction;

/** One running handler, command or task. Blocks that run later keep its variables. */
public final class Frame {

  public final Flint engine;
  public final Map<String, Object> vars = new HashMap<>();
  public final String file;
  final EventSpec spec;
  final Object event;
  final Object anchor;
  private final IntFunction<Object> eventVars;
  /**
   * Each statement sets this before it runs; it is volatile because after and async blocks write
   * it on other threads while guard reads it.
   */
  public volatile int line;

  public Frame(Flint engine, String file, EventSpec spec, Object event, Object anchor, IntFunction<Object> eventVars) {
    this.engine = engine;
    this.file = file;
    this.spec = spec;
    this.event = event;
    this.anchor = anchor;
    this.eventVars = eventVars;
  }

  Object get(String name) {
    if (vars.containsKey(name)) return vars.get(name);
    // Event variables are fetched through eventVars on every use, and a let of the same name hides
    // them.
    for (int i = 0; spec != null && i < spec.names.length; i++) if (spec.names[i].equals(name)) return eventVars.apply(i);
    Object module = engine.modules.get(name);
    if (module == null) throw new FlintError("unknown name '" + name + "'");
    return module;
  }
}
