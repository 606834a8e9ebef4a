/*
 * Turns raw command text into a value of one parameter type and suggests completions for it.
 */
package dev.flint.engine;

import java.util.List;

/** A command parameter type of the platform's, such as a player. */
public interface ArgType {

  Object parse(Object sender, String raw);

  List<String> complete(Object sender, String prefix);
}
