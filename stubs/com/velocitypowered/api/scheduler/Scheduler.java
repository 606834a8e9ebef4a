// Stand-in for Velocity.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.*;

public final class Scheduler {
  private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(2, r -> {
    Thread t = new Thread(r);
    t.setDaemon(true);
    return t;
  });

  public TaskBuilder buildTask(Object plugin, Runnable task) { return new TaskBuilder(task); }

  public final class TaskBuilder {
    private final Runnable task;
    private long delay, period;

    TaskBuilder(Runnable task) { this.task = task; }
    public TaskBuilder delay(long time, TimeUnit unit) { delay = unit.toMillis(time); return this; }
    public TaskBuilder repeat(long time, TimeUnit unit) { period = unit.toMillis(time); return this; }
    public ScheduledTask schedule() {
      // A repeating task that throws stops for good here; Velocity logs the error and keeps
      // repeating.
      return new ScheduledTask(period > 0 ? pool.scheduleAtFixedRate(task, delay, period, TimeUnit.MILLISECONDS) : pool.schedule(task, delay, TimeUnit.MILLISECONDS));
    }
  }
}
