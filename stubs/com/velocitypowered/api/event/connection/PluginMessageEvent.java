// Stand-in for Velocity.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.event.ResultedEvent;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;

public record PluginMessageEvent(Object getSource, ChannelIdentifier getIdentifier, byte[] getData, Object[] result) implements ResultedEvent<PluginMessageEvent.ForwardResult> {
  /**
   * Only handled() exists; in Velocity forward() is the default and passes the message on, while
   * here nothing is passed on.
   */
  public static final class ForwardResult {
    public static ForwardResult handled() { return new ForwardResult(); }
  }
}
