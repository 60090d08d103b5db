package com.prilavia.event;

import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

/**
 * Creates events by type id, reusing disposed ones. Each type is registered with a creator, which
 * is given the type's event configuration (none is kept: null).
 */
public final class EventFactory {
    private static final EventFactory instance = new EventFactory();

    /**
     * Per type, the creator and a pool of disposed events. The pool is a concurrent queue because
     * events are disposed on any thread.
     */
    private static final class Registration {
        final Function<Properties, Event> creator;
        final Queue<Event> pool = new ConcurrentLinkedQueue<>();

        Registration(Function<Properties, Event> creator) {
            this.creator = creator;
        }
    }

    private final Map<Short, Registration> registrations = new ConcurrentHashMap<>();

    private EventFactory() {
    }

    public static EventFactory getInstance() {
        return instance;
    }

    /** Registers (or replaces) the creator of the events of the given type. */
    public void registerEventType(short type, Function<Properties, Event> creator) {
        // Replacing a registration drops its old pool; events disposed later go to the new one.
        registrations.put(type, new Registration(creator));
    }

    /** Returns a pooled or new event of the type, holding one reference. */
    public Event createEvent(short type) {
        Registration registration = registrations.get(type);
        if (registration == null) {
            throw new IllegalArgumentException("event type " + type + " is not registered");
        }
        Event event = registration.pool.poll();
        if (event == null) {
            // The creator is always given null configuration.
            event = registration.creator.apply(null);
        }
        // A pooled event is left at 0 references by its last dispose, so it is set back to 1 for
        // the new holder.
        event.references.set(1);
        return event;
    }

    final void recycle(Event event) {
        // An event whose type has no registration is not pooled and is left to the GC.
        Registration registration = registrations.get(event.getType());
        if (registration != null) {
            registration.pool.offer(event);
        }
    }
}
