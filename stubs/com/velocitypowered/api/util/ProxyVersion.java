// Stand-in for Velocity.
package com.velocitypowered.api.util;

public record ProxyVersion(String getVersion) {}
