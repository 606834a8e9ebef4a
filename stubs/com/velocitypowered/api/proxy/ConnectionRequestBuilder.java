// Stand-in for Velocity.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.RegisteredServer;

public record ConnectionRequestBuilder(Player player, RegisteredServer server) {
  /**
   * Connects at once on the calling thread; Velocity's fireAndForget connects in the background.
   */
  public void fireAndForget() { player.proxy.connect(player, server); }
}
