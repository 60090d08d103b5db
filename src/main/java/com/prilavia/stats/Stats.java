package com.prilavia.stats;

import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlThrowable;

import java.util.Arrays;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Base of the statistics classes. When the system property named by intervalProp holds a number of
 * seconds above 0, startPeriodicOutputIfConfigured() traces get(sb) at that interval, at INFO,
 * through the tracer named loggerName, on a shared daemon thread; close() stops it.
 */
public abstract class Stats implements IStats {
    /**
     * One output thread is shared by every Stats instance and created on first use.
     */
    private static ScheduledExecutorService timer;

    private final String type;
    private final String name;
    private final Tracer tracer;
    private final String intervalProp;
    private ScheduledFuture<?> output;

    protected Stats(String type, String name, String loggerName, String intervalProp) {
        this.type = type;
        this.name = name;
        this.tracer = Tracer.get(loggerName);
        this.intervalProp = intervalProp;
    }

    /** Sets the start of the rates' time base; called by startPeriodicOutputIfConfigured(). */
    protected abstract void init();

    /** Calls init(), then starts the periodic output if the interval property is set. */
    protected final void startPeriodicOutputIfConfigured() {
        init();
        // When intervalProp is null or its value is not above 0, nothing is scheduled.
        int interval = intervalProp == null ? 0 : UtlProps.getValue(System.getProperties(), intervalProp, 0);
        if (interval > 0) {
            synchronized (this) {
                // Repeated calls schedule at most one output task until close().
                if (output == null) {
                    // The first output comes one interval after the start, then every interval
                    // seconds; with 10, outputs come at 10 s, 20 s, 30 s and so on.
                    output = timer().scheduleAtFixedRate(this::output, interval, interval, TimeUnit.SECONDS);
                }
            }
        }
    }

    public synchronized void close() {
        if (output != null) {
            // false: an output already running finishes; only later runs are stopped.
            output.cancel(false);
            output = null;
        }
    }

    private void output() {
        StringBuilder sb = new StringBuilder();
        // A scheduleAtFixedRate task that throws is never run again, so a failing get() is traced
        // and the schedule goes on.
        try {
            get(sb);
            tracer.log("[" + type + "," + name + "] Stats:\n" + sb, Tracer.Level.INFO);
        } catch (RuntimeException e) {
            tracer.log("[" + type + "," + name + "] Stats output failed:\n" + UtlThrowable.prepareStackTrace(e), Tracer.Level.WARNING);
        }
    }

    private static synchronized ScheduledExecutorService timer() {
        if (timer == null) {
            ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(1, r -> {
                Thread t = new Thread(r, "X-Stats-Output");
                // Daemon, so the output thread never keeps the JVM alive.
                t.setDaemon(true);
                return t;
            });
            // Cancelled tasks leave the queue at once rather than at their next due time.
            executor.setRemoveOnCancelPolicy(true);
            timer = executor;
        }
        return timer;
    }

    /**
     * Collects samples (latencies in nanoseconds, or other values) for an interval. compute() closes
     * the interval and summarises it; get(sb) appends that summary as one labelled line. An interval
     * keeps at most the latest 8192 samples for its percentiles; count, mean, min and max cover all.
     */
    public static class LatencyManager implements IStats.Latencies, IStats.Series {
        /** Global default for recording per-leg latencies. */
        public static boolean recordLegLatencies;

        private static final int MAX_SAMPLES = 8192;

        private final String label;
        private long[] samples = new long[64];
        private int next;
        private long intervalCount;
        private long intervalSum;
        private long intervalMin = Long.MAX_VALUE;
        private long intervalMax = Long.MIN_VALUE;
        private long count;
        private long n, min, max, p50, p99;
        private double mean;

        public LatencyManager(String label) {
            this.label = label;
        }

        public synchronized void add(long value) {
            // The buffer doubles from 64 up to 8192 slots; after that it wraps and overwrites the
            // oldest samples, while count, sum, min and max keep counting.
            if (next == samples.length) {
                if (samples.length < MAX_SAMPLES) {
                    samples = Arrays.copyOf(samples, samples.length * 2);
                } else {
                    next = 0;
                }
            }
            samples[next++] = value;
            intervalCount++;
            intervalSum += value;
            intervalMin = Math.min(intervalMin, value);
            intervalMax = Math.max(intervalMax, value);
            count++;
        }

        /** Summarises the samples added since the previous compute() and starts a new interval. */
        public synchronized void compute() {
            n = intervalCount;
            if (n > 0) {
                // Before a wrap only the first n slots hold this interval's samples; after one,
                // the whole array does. With n=100 that is 100 samples; with n=10000 it is all
                // 8192.
                long[] sorted = Arrays.copyOf(samples, (int) Math.min(n, samples.length));
                Arrays.sort(sorted);
                min = intervalMin;
                max = intervalMax;
                mean = (double) intervalSum / n;
                // Nearest rank by truncation: with 100 samples p50 is index 49 and p99 is index
                // 98.
                p50 = sorted[(sorted.length - 1) / 2];
                p99 = sorted[(int) ((sorted.length - 1) * 0.99)];
            }
            // The array keeps its grown size; only the write position resets.
            next = 0;
            intervalCount = intervalSum = 0;
            intervalMin = Long.MAX_VALUE;
            intervalMax = Long.MIN_VALUE;
        }

        /** Appends the last computed interval's summary. */
        public synchronized void get(StringBuilder sb) {
            sb.append(label).append(" {");
            // n is 0 before the first compute() and after an interval with no samples; earlier
            // figures are then not shown.
            if (n == 0) {
                sb.append("no samples");
            } else {
                sb.append("n=").append(n).append(", min=").append(min).append(", mean=").append(Math.round(mean))
                        .append(", 50%=").append(p50).append(", 99%=").append(p99).append(", max=").append(max);
            }
            sb.append("}\n");
        }

        /** Returns the number of samples added since creation. */
        public synchronized long count() {
            return count;
        }
    }
}
