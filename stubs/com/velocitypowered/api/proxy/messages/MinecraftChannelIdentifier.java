// Stand-in for Velocity.
package com.velocitypowered.api.proxy.messages;

public record MinecraftChannelIdentifier(String getId) implements ChannelIdentifier {
  /**
   * Accepts any string; Velocity's from rejects ids not in namespace:name form.
   */
  public static MinecraftChannelIdentifier from(String id) { return new MinecraftChannelIdentifier(id); }
}
