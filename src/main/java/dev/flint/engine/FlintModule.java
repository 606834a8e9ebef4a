/*
 * Groups host functions under one name in insertion order and dispatches a script's call by
 * function name with arguments that are already evaluated. Functions are added with fn, and a call
 * to an unknown name fails as a script error.
 */
package dev.flint.engine;

import dev.flint.vm.FlintError;
import dev.flint.vm.Frame;

import java.util.LinkedHashMap;
import java.util.Map;

/** A named set of functions that scripts call as {@code module.fn(...)}. */
public class FlintModule {

  public interface Fn {
    Object call(Frame f, Object[] args);
  }

  public record Function(String sig, String doc, Fn fn) {}

  public final String name;
  final Map<String, Function> functions = new LinkedHashMap<>();

  public FlintModule(String name) {
    this.name = name;
  }

  protected void fn(String name, String sig, String doc, Fn fn) {
    functions.put(name, new Function(sig, doc, fn));
  }

  public Object call(String fn, Frame f, Object[] args) {
    Function function = functions.get(fn);
    if (function == null) throw new FlintError("no function '" + fn + "' in " + name);
    return function.fn().call(f, args);
  }
}
