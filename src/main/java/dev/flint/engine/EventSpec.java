/*
 * Describes one event to the engine and the docs: the variable names scripts see, paired by index
 * with their type names, whether cancel is allowed, and data the platform keeps for its own
 * binding.
 */
package dev.flint.engine;

/** An event scripts handle with {@code on}: its variables, and the platform's binding as data. */
public final class EventSpec {

  public final String name;
  public final String doc;
  public final boolean cancellable;
  public final String[] names;
  public final String[] types;
  public final Object data;

  public EventSpec(String name, String doc, boolean cancellable, boolean async, String[] names, String[] types, Object data) {
    this.name = name;
    this.doc = doc;
    this.cancellable = cancellable;
    this.names = names;
    this.types = types;
    this.data = data;
  }
}
