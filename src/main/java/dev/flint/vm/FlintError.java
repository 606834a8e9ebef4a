/*
 * The exception scripts raise; guard logs its message and runCommand returns it to the sender.
 */
package dev.flint.vm;

/** An error in a script; its message is meant for the script's author. */
public final class FlintError extends RuntimeException {

  public FlintError(String message) {
    super(message);
  }
}
