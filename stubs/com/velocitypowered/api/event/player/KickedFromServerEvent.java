// Stand-in for Velocity.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import java.util.Optional;
import net.kyori.adventure.text.Component;

/**
 * Unlike Velocity's event this one has no result, so handlers cannot redirect the player;
 * ProxyServer then disconnects them.
 */
public record KickedFromServerEvent(Player getPlayer, RegisteredServer getServer, Optional<Component> getServerKickReason) {}
