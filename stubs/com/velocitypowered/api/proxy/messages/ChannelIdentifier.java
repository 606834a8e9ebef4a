// Stand-in for Velocity.
package com.velocitypowered.api.proxy.messages;

public interface ChannelIdentifier {
  String getId();
}
