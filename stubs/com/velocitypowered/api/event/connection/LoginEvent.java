// Stand-in for Velocity.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

/**
 * Holds its result as an Object array, not Velocity's result type.
 */
public record LoginEvent(Player getPlayer, Object[] result) implements ResultedEvent<ResultedEvent.ComponentResult> {}
