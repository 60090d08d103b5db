package com.prilavia.event;

/**
 * An event: a type id and the source that raised it.
 */
public interface IEvent {
    /**
     * For an Event, this is null after its last dispose.
     */
    IEventSource getSource();

    short getType();
}
