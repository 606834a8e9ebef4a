// Stand-in for Velocity.
package com.velocitypowered.api.event;

import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

public final class EventManager {
  private record Entry(Class<?> type, PostOrder order, EventHandler<Object> handler) {}
  private final List<Entry> entries = new CopyOnWriteArrayList<>();

  @SuppressWarnings("unchecked")
  public <E> void register(Object plugin, Class<E> type, EventHandler<E> handler) {
    entries.add(new Entry(type, PostOrder.NORMAL, (EventHandler<Object>) handler));
  }

  public void register(Object plugin, Object listener) {
    for (Method m : listener.getClass().getMethods()) {
      Subscribe s = m.getAnnotation(Subscribe.class);
      if (s != null) entries.add(new Entry(m.getParameterTypes()[0], s.order(), e -> {
        try {
          m.invoke(listener, e);
        } catch (ReflectiveOperationException ex) {
          throw new IllegalStateException(ex.getCause());
        }
      }));
    }
  }

  public void unregister(Object plugin, EventHandler<?> handler) { entries.removeIf(e -> e.handler() == handler); }

  public <E> E fire(E event) {
    // Runs handlers on the caller's thread and returns the event; Velocity's fire returns a future
    // of it.
    entries.stream().filter(e -> e.type().isInstance(event)).sorted(Comparator.comparing(Entry::order)).forEach(e -> e.handler().execute(event));
    return event;
  }
}
