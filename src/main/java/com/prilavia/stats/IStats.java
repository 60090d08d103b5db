package com.prilavia.stats;

/**
 * A set of statistics that can report itself as text.
 */
public interface IStats {
    /** A latency distribution (nanoseconds). */
    interface Latencies {
    }

    /** A distribution of sampled values (e.g. queue sizes). */
    interface Series {
    }

    /** Appends the current figures to sb. */
    void get(StringBuilder sb);
}
