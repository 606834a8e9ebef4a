// Stand-in for Velocity.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.proxy.Player;

/**
 * Omits the previous server that Velocity's event also gives.
 */
public record ServerPostConnectEvent(Player getPlayer) {}
