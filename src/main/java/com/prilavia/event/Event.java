package com.prilavia.event;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of all events. Events are reference counted: a new event holds one reference, acquire()
 * adds one and dispose() drops one; when the last one is dropped the event goes back to the
 * EventFactory pool of its type for reuse.
 */
public abstract class Event implements IEvent {
    private final short type;
    private IEventSource source;
    /**
     * Package-private so EventFactory can reset it to 1 when a pooled event is handed out again.
     */
    final AtomicInteger references = new AtomicInteger(1);

    protected Event(short type) {
        this.type = type;
    }

    @Override
    public final short getType() {
        return type;
    }

    @Override
    public IEventSource getSource() {
        return source;
    }

    protected void setSource(IEventSource source) {
        this.source = source;
    }

    public final Event acquire() {
        references.incrementAndGet();
        return this;
    }

    public final void dispose() {
        int left = references.decrementAndGet();
        if (left == 0) {
            // Cleared before pooling so a reused event does not keep its old source reachable.
            source = null;
            EventFactory.getInstance().recycle(this);
        } else if (left < 0) {
            // Below zero means one dispose too many, made after the event had already gone to the
            // pool.
            throw new IllegalStateException("event of type " + type + " disposed more often than acquired");
        }
    }
}
