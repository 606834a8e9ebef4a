// Stand-in for Velocity.
package com.velocitypowered.api.event.proxy;

public record ProxyShutdownEvent() {}
