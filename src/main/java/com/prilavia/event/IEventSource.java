package com.prilavia.event;

/**
 * A named source of events.
 */
public interface IEventSource {
    String getName();
}
