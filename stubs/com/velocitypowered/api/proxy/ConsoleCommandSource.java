// Stand-in for Velocity.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandSource;
import net.kyori.adventure.text.Component;

/**
 * A final class here, unlike Velocity's interface.
 */
public final class ConsoleCommandSource implements CommandSource {
  @Override public boolean hasPermission(String permission) { return true; }
  @Override public void sendMessage(Component message) { ProxyServer.print("console", "", message); }
}
