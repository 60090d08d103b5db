package com.prilavia.util;

/**
 * The latency clock.
 */
public final class UtlTime {
    private UtlTime() {
    }

    /** Returns the current time of the latency clock in nanoseconds (System.nanoTime()). */
    public static long now() {
        // Only differences between two values mean anything; this is not wall-clock time.
        return System.nanoTime();
    }
}
