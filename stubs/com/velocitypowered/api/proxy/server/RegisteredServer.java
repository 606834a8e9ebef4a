// Stand-in for Velocity.
package com.velocitypowered.api.proxy.server;

import com.velocitypowered.api.proxy.*;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import dev.flint.net.Network;
import java.util.Collection;
import net.kyori.adventure.audience.*;

public final class RegisteredServer implements ForwardingAudience {
  private final ProxyServer proxy;
  private final ServerInfo info;

  public RegisteredServer(ProxyServer proxy, ServerInfo info) { this.proxy = proxy; this.info = info; }
  public ServerInfo getServerInfo() { return info; }
  @Override public Iterable<? extends Audience> audiences() { return getPlayersConnected(); }

  public Collection<Player> getPlayersConnected() {
    return proxy.getAllPlayers().stream().filter(p -> p.getCurrentServer().filter(c -> c.getServer() == this).isPresent()).toList();
  }

  /**
   * Prints instead of sending; as in Velocity, false while no player is connected to carry it.
   */
  public boolean sendPluginMessage(ChannelIdentifier id, byte[] data) {
    if (getPlayersConnected().isEmpty()) return false;
    Network.Packet p = Network.decode(data);
    ProxyServer.print(info.getName(), id.getId() + " " + (p == null ? "?" : p.source() + " -> " + p.target() + " " + p.channel() + " " + p.json()));
    return true;
  }
}
