package com.prilavia.event;

import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlThrowable;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * One thread takes the queued events in arrival order and hands each to the handler. The
 * multiplexer holds a reference to each queued event and disposes it after the handler returns.
 * close() (from any thread, the dispatcher's included) stops dispatching: events still queued are
 * disposed without being handled, and a close from another thread waits for the handler to return.
 */
public final class EventMultiplexerSingleThreaded implements IEventMultiplexer {
    private static final Tracer tracer = Tracer.get("nv.event");
    /**
     * Sentinel queued by close() to wake a thread blocked in take().
     */
    private static final Object CLOSE = new Object();

    private final String name;
    private final IEventHandler handler;
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    private final Thread thread;
    /**
     * Volatile so the dispatch thread sees close() without taking the lock.
     */
    private volatile boolean closed;

    private EventMultiplexerSingleThreaded(String name, boolean daemon, IEventHandler handler) {
        this.name = name;
        this.handler = handler;
        this.thread = new Thread(this::run, "X-EventMultiplexer-" + name);
        this.thread.setDaemon(daemon);
    }

    /** Creates a multiplexer; config is not read (this multiplexer has no settings). */
    public static EventMultiplexerSingleThreaded create(String name, boolean daemon, IEventHandler handler, Object config) {
        return new EventMultiplexerSingleThreaded(name, daemon, handler);
    }

    @Override
    public synchronized void open() {
        // A Thread can be started only once, so a second open(), or an open after close(), fails
        // here.
        if (closed || thread.isAlive()) {
            throw new IllegalStateException("multiplexer '" + name + "' is already open or closed");
        }
        thread.start();
    }

    /** Queues the event for the handler; flags are not used. After close() the event is not taken. */
    @Override
    public synchronized void multiplexEvent(Event event, int flags) {
        if (!closed) {
            // The queue holds its own reference, and the caller still owns and disposes its own.
            queue.add(event.acquire());
        }
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            queue.add(CLOSE);
            // If the thread was never started or has already stopped, nothing else will drain the
            // queue, so it is drained here.
            if (!thread.isAlive()) {
                drain();
                return;
            }
        }
        // A close from the handler must not join its own thread. It returns, and the loop stops
        // before the next event.
        if (Thread.currentThread() != thread) {
            boolean interrupted = false;
            // Keeps waiting through interrupts and restores the interrupt status afterwards.
            while (thread.isAlive()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void run() {
        try {
            while (!closed) {
                Object item = queue.take();
                // Checking closed here stops a close made inside the handler before the next
                // event. That event is disposed here, and the rest by drain().
                if (item == CLOSE || closed) {
                    if (item instanceof Event) {
                        ((Event) item).dispose();
                    }
                    break;
                }
                Event event = (Event) item;
                try {
                    handler.onEvent(event);
                } catch (Throwable t) {
                    tracer.log("[" + name + "] Event handler failed on event of type " + event.getType() + ":\n"
                            + UtlThrowable.prepareStackTrace(t), Tracer.Level.SEVERE);
                } finally {
                    // Disposed even when the handler throws, which drops the reference taken in
                    // multiplexEvent.
                    event.dispose();
                }
            }
        } catch (InterruptedException e) {
            tracer.log("[" + name + "] Multiplexer thread interrupted; it stops.", Tracer.Level.WARNING);
        }
        // Reached on every exit, so any event still queued loses its queue reference.
        drain();
    }

    private void drain() {
        for (Object item; (item = queue.poll()) != null; ) {
            if (item instanceof Event) {
                ((Event) item).dispose();
            }
        }
    }
}
