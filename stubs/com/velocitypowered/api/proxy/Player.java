// Stand-in for Velocity.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import java.net.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

public final class Player implements CommandSource, InboundConnection {
  final ProxyServer proxy;
  private final String name;
  final Set<String> permissions = ConcurrentHashMap.newKeySet();
  volatile ServerConnection connection;

  Player(ProxyServer proxy, String name) { this.proxy = proxy; this.name = name; }

  public String getUsername() { return name; }
  /**
   * Derived from the name alone, so equal names give equal ids; Velocity reports the account's id.
   */
  public UUID getUniqueId() { return UUID.nameUUIDFromBytes(name.getBytes()); }
  /**
   * Ping, address and locale are fixed here, not taken from the client as in Velocity.
   */
  public long getPing() { return 0; }
  public InetSocketAddress getRemoteAddress() { return new InetSocketAddress(InetAddress.getLoopbackAddress(), 0); }
  public Locale getEffectiveLocale() { return Locale.US; }
  public Optional<ServerConnection> getCurrentServer() { return Optional.ofNullable(connection); }
  public ConnectionRequestBuilder createConnectionRequest(RegisteredServer server) { return new ConnectionRequestBuilder(this, server); }
  @Override public boolean isActive() { return proxy.getAllPlayers().contains(this); }
  @Override public boolean hasPermission(String permission) { return permissions.contains(permission); }
  @Override public void sendMessage(Component message) { ProxyServer.print(name, "", message); }
  @Override public void sendActionBar(Component message) { ProxyServer.print(name, "(action bar) ", message); }
  @Override public void showTitle(Title title) { ProxyServer.print(name, "(title) ", title.title().append(Component.text(" / ")).append(title.subtitle())); }

  public void disconnect(Component reason) {
    ProxyServer.print(name, "disconnected: ", reason);
    proxy.leave(this);
  }
}
