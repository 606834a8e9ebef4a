// Stand-in for Velocity.
package com.velocitypowered.api.event;

import net.kyori.adventure.text.Component;

/** The result, null while allowed, is in result()[0]. */
public interface ResultedEvent<R> {
  Object[] result();
  default void setResult(R result) { result()[0] = result; }
  @SuppressWarnings("unchecked") default R getResult() { return (R) result()[0]; }

  /**
   * Velocity's ComponentResult also has allowed() and isAllowed(), and gives the reason through a
   * getter.
   */
  final class ComponentResult {
    public final Component reason;

    private ComponentResult(Component reason) { this.reason = reason; }
    public static ComponentResult denied(Component reason) { return new ComponentResult(reason); }
  }
}
