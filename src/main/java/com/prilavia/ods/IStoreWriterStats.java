/*
 * Exposes a store writer's counters of recorded puts, updates, removes, sends, commits and forks,
 * its detached flag, its disruptor's capacity, remaining slots and strategy names, and
 * offer-to-poll latencies; persister and sender stats extend it.
 */
package com.prilavia.ods;

import com.prilavia.stats.IStats;

/**
 * Statistics of a store writer.
 */
public interface IStoreWriterStats extends IStats {
    public long getNumPutsRecorded();

    public long getNumUpdatesRecorded();

    public long getNumRemovesRecorded();

    public long getNumSendsRecorded();

    public long getNumCommits();

    public long getNumForks();

    public boolean isDetached();

    public int getDisruptorCapacity();

    public int getDisruptorRemaining();

    public String getDisruptorClaimStrategy();

    public String getDisruptorWaitStrategy();

    public IStats.Latencies getOfferToPollLatencies();
}
