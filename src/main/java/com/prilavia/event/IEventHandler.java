/*
 * Its onEvent runs on a multiplexer thread, which disposes each event afterwards.
 */
package com.prilavia.event;

/**
 * Receives events.
 */
public interface IEventHandler {
    void onEvent(Event event);
}
