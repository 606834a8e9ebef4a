// Stand-in for Velocity.
package com.velocitypowered.api.event.player;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.Player;

public record PlayerChatEvent(Player getPlayer, String getMessage, Object[] result) implements ResultedEvent<PlayerChatEvent.ChatResult> {
  /**
   * Velocity also offers allowed() and message(String) to rewrite the text; only denial exists
   * here.
   */
  public static final class ChatResult {
    public static ChatResult denied() { return new ChatResult(); }
  }
}
