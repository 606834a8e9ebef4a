// Stand-in for Velocity.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;

public record ServerPreConnectEvent(Player getPlayer, RegisteredServer getOriginalServer, Object[] result) implements ResultedEvent<ServerPreConnectEvent.ServerResult> {
  /**
   * Velocity's ServerResult also offers allowed(server) to send the player elsewhere; here only
   * denial exists, and connect stops on any non-null result.
   */
  public static final class ServerResult {
    public static ServerResult denied() { return new ServerResult(); }
  }
}
