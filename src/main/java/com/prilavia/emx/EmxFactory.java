package com.prilavia.emx;

public final class EmxFactory {
    /**
     * The only implementation; impl is not consulted by the factory methods.
     */
    public enum EmxImpl { DEFAULT }

    private static final EmxFactory instance = new EmxFactory();

    private EmxFactory() {
    }

    public static EmxFactory getInstance() {
        return instance;
    }

    /**
     * A dispatcher that runs on whatever thread calls its run(); not running yet, but actions may
     * be posted to it at once.
     */
    public IEmxDispatcher createDispatcher(EmxImpl impl, String name, IEmxDispatcher.Params params) {
        // Every call returns a new dispatcher; the name appears in error messages and toString().
        return new EmxDispatcher(name, params);
    }

    /**
     * A one-shot alarm calling handler delayMillis milliseconds after it is scheduled.
     */
    public IEmxAlarmEvent createAlarmEvent(EmxImpl impl, IEmxEventHandler handler, int delayMillis) {
        // The alarm does nothing until schedAlarmEv; with a handler that returns true it repeats.
        return new EmxDispatcher.Alarm(handler, delayMillis);
    }
}
