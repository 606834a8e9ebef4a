// Stand-in for Velocity.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.Future;

/**
 * A record here, unlike Velocity's interface.
 */
public record ScheduledTask(Future<?> future) {
  public void cancel() { future.cancel(false); }
}
