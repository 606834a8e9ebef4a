// Stand-in for Velocity.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

public record ServerConnection(RegisteredServer getServer) {
  public ServerInfo getServerInfo() { return getServer.getServerInfo(); }
  /**
   * Goes through the server, so it prints instead of sending over this player's connection as
   * Velocity does.
   */
  public boolean sendPluginMessage(ChannelIdentifier id, byte[] data) { return getServer.sendPluginMessage(id, data); }
}
