/*
 * Converts script values to and from JSON text with Gson in strict mode. encode first rebuilds the
 * value from plain maps, lists, numbers, booleans, text and null; decode returns whatever Gson
 * builds for Object, and malformed input becomes a script error.
 */
package dev.flint.store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.Strictness;

import dev.flint.vm.FlintError;
import dev.flint.vm.Values;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** JSON for script values; any other value is written as its text. */
public final class Json {

  private static final Gson GSON = new GsonBuilder().setStrictness(Strictness.STRICT).create();

  private Json() {}

  public static String encode(Object v) { return GSON.toJson(plain(v)); }

  private static Object plain(Object v) {
    if (v == null || v instanceof Boolean || v instanceof Number || v instanceof String) return v;
    if (v instanceof Map<?, ?> m) {
      Map<String, Object> out = Values.map();
      // Keys become their text and values are converted recursively, so nested maps and lists are
      // handled too.
      m.forEach((k, x) -> out.put(String.valueOf(k), plain(x)));
      return out;
    }
    // Any value that is neither a map nor an iterable is written as its Values.text string.
    if (!(v instanceof Iterable<?> items)) return Values.text(v);
    List<Object> out = new ArrayList<>();
    items.forEach(x -> out.add(plain(x)));
    return out;
  }

  public static Object decode(String text) {
    try {
      // Strict mode rejects lenient syntax, and a cut-off document such as {"a": throws; both come
      // out as "malformed JSON".
      return GSON.fromJson(text, Object.class);
    } catch (JsonParseException e) {
      throw new FlintError("malformed JSON");
    }
  }
}
