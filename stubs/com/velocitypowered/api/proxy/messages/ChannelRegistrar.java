// Stand-in for Velocity.
package com.velocitypowered.api.proxy.messages;

public final class ChannelRegistrar {
  /**
   * Does nothing; Velocity listens only on registered channels.
   */
  public void register(ChannelIdentifier... channels) {}
}
