package com.prilavia.event;

/**
 * Hands events, queued from any thread, to a handler on the multiplexer's own thread.
 */
public interface IEventMultiplexer {
    void open();

    /**
     * The meaning of flags is up to the implementation; the single-threaded multiplexer ignores
     * them.
     */
    void multiplexEvent(Event event, int flags);

    void close();
}
