// Stand-in for Velocity.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import java.util.Optional;

public record ServerConnectedEvent(Player getPlayer, RegisteredServer getServer, Optional<RegisteredServer> getPreviousServer) {}
