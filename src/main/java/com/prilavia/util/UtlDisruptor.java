package com.prilavia.util;

import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.BusySpinWaitStrategy;
import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.SleepingWaitStrategy;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.YieldingWaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.prilavia.config.Config;

import java.util.Locale;
import java.util.concurrent.ThreadFactory;

/**
 * Disruptor helpers: claim strategy names, wait strategies by name, single-consumer disruptors.
 */
public final class UtlDisruptor {
    private UtlDisruptor() {
    }

    /** Maps "SingleThreaded" to SINGLE and "MultiThreaded" or "MultiThreadedSufficientCores" to MULTI. */
    public static ProducerType legacyClaimStrategyStrToProducerType(String claimStrategy) {
        // The names must match exactly, case included.
        switch (claimStrategy) {
            case "SingleThreaded": return ProducerType.SINGLE;
            case "MultiThreaded":
            // Both multi-threaded names give MULTI; the "SufficientCores" variant is not told
            // apart.
            case "MultiThreadedSufficientCores": return ProducerType.MULTI;
            default: throw new IllegalArgumentException("unknown claim strategy '" + claimStrategy + "'");
        }
    }

    public static String toProducerTypeStr(ProducerType producerType) {
        // Gives "SINGLE" or "MULTI", which legacyClaimStrategyStrToProducerType does not accept.
        return producerType.name();
    }

    /**
     * Returns the wait strategy of the given name (Blocking, Sleeping, Yielding or BusySpin, any case,
     * optionally ending in "WaitStrategy"). With no name: Yielding when tunable and the process is tuned
     * for latency (Config.tuneForLatency()), else Blocking.
     */
    public static WaitStrategy getWaitStrategy(String nameOrNull, boolean tunable) {
        if (nameOrNull == null) {
            return tunable && Config.tuneForLatency() ? new YieldingWaitStrategy() : new BlockingWaitStrategy();
        }
        String name = nameOrNull.trim().toLowerCase(Locale.ROOT);
        // 12 is the length of "waitstrategy", so "BusySpinWaitStrategy" and "busyspin" both become
        // "busyspin".
        switch (name.endsWith("waitstrategy") ? name.substring(0, name.length() - 12) : name) {
            case "blocking": return new BlockingWaitStrategy();
            case "sleeping": return new SleepingWaitStrategy();
            case "yielding": return new YieldingWaitStrategy();
            case "busyspin": return new BusySpinWaitStrategy();
            // The message quotes the text as given, before trimming and lowercasing.
            default: throw new IllegalArgumentException("unknown wait strategy '" + nameOrNull + "'");
        }
    }

    /** Returns the strategy's name as getWaitStrategy accepts it, e.g. "Blocking". */
    public static String waitStrategyToStr(WaitStrategy waitStrategy) {
        // The four library strategies give names getWaitStrategy accepts back. Any other class
        // gives a name it rejects.
        return waitStrategy.getClass().getSimpleName().replace("WaitStrategy", "");
    }

    /** Creates a disruptor with the handler as its only consumer; the caller starts it. */
    public static <T> Disruptor<T> createSingleConsumerDisruptor(EventFactory<T> factory, int ringSize,
            ThreadFactory threadFactory, ProducerType producerType, WaitStrategy waitStrategy, EventHandler<T> handler) {
        // ringSize must be a power of two, or the Disruptor constructor throws
        // IllegalArgumentException.
        Disruptor<T> disruptor = new Disruptor<>(factory, ringSize, threadFactory, producerType, waitStrategy);
        // The handler is registered before start, which the caller does.
        disruptor.handleEventsWith(handler);
        return disruptor;
    }
}
