package com.prilavia.ods;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.prilavia.event.Event;
import com.prilavia.ods.impl.StoreMemberEvent;

/** Records the events a binding raises. */
final class Events implements IStoreEventHandler {
    /**
     * Synchronized because a failing binding's events can arrive on another thread.
     */
    final List<IStoreEvent> events = Collections.synchronizedList(new ArrayList<IStoreEvent>());

    @Override
    public void onEvent(IStoreEvent event) {
        // kept past the handler, so held
        events.add((IStoreEvent) ((Event) event).acquire());
    }

    List<IStoreEvent> ofType(short type) {
        final List<IStoreEvent> found = new ArrayList<IStoreEvent>();
        // Iterating a synchronized list needs its lock held by hand.
        synchronized (events) {
            for (IStoreEvent event : events) {
                if (event.getType() == type) {
                    found.add(event);
                }
            }
        }
        return found;
    }

    /** The names of the members of the events of a type, in order. */
    String members(short type) {
        // Every event of the type must be a StoreMemberEvent; names are joined without a
        // separator.
        final StringBuilder sb = new StringBuilder();
        for (IStoreEvent event : ofType(type)) {
            sb.append(((StoreMemberEvent) event).getMember().getName());
        }
        return sb.toString();
    }
}
