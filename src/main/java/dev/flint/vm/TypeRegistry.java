/*
 * Lets the host describe its object types to scripts: register builds a Type through a Builder's
 * prop and method calls, and member finds what p.name or p.title(...) refers to. Lookup walks the
 * types newest first and matches with Class.isInstance, so a later registration for a class or its
 * subclass hides an earlier member of the same name.
 */
package dev.flint.vm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

/** The host types scripts use, with their properties and methods. */
public final class TypeRegistry {

  public interface Method<T> {
    Object call(T self, Frame f, Object[] args);
  }

  /** A property (sig is its type) or a method (sig is its parameters). */
  public record Member(String name, String sig, String doc, Function<Object, Object> get, Method<Object> call) {}

  public record Type(String name, Class<?> cls, String doc, Map<String, Member> members) {}

  @SuppressWarnings("unchecked")
  public record Builder<T>(Type type) {
    public Builder<T> prop(String name, String sig, String doc, Function<T, Object> get) {
      // The unchecked cast widens the getter to take any object; member returns it only for
      // instances of the type's class, so the cast holds.
      type.members.put(name, new Member(name, sig, doc, (Function<Object, Object>) get, null));
      return this;
    }

    public Builder<T> method(String name, String sig, String doc, Method<T> call) {
      type.members.put(name, new Member(name, sig, doc, null, (Method<Object>) call));
      return this;
    }
  }

  /** Latest first. */
  public final List<Type> types = new CopyOnWriteArrayList<>();

  public <T> void register(String name, Class<T> cls, String doc, Consumer<Builder<T>> members) {
    Type t = new Type(name, cls, doc, new LinkedHashMap<>());
    members.accept(new Builder<>(t));
    // Inserting at index 0 keeps the newest first, the order member depends on when overriding.
    types.add(0, t);
  }

  Member member(Object v, String name, boolean method) {
    for (Type t : types) {
      Member m = t.cls.isInstance(v) ? t.members.get(name) : null;
      // A property and a method are told apart by whether call is set; a member of the wrong kind
      // is skipped and the search goes on.
      if (m != null && (m.call != null) == method) return m;
    }
    throw new FlintError("no " + (method ? "method" : "property") + " '" + name + "' on " + Values.text(v));
  }
}
