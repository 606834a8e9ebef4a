// Stand-in for Velocity.
package com.velocitypowered.api.event;

/**
 * Velocity also has EARLY and LATE; this stub lacks them.
 */
public enum PostOrder { FIRST, NORMAL, LAST }
