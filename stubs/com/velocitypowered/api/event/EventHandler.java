// Stand-in for Velocity.
package com.velocitypowered.api.event;

public interface EventHandler<E> {
  void execute(E event);
}
