/*
 * Reports a store binding's role and state, its commit counts in each direction, the stats of its
 * replicator, persister and ICR sender, the data size, and a latency for each stage of a commit.
 */
package com.prilavia.ods;

import com.prilavia.stats.IStats;

/**
 * Statistics of a store binding.
 */
public interface IStoreBindingStats extends IStats {
    public IStoreBinding getBinding();

    public IStoreBinding.Role getRole();

    public IStoreBinding.State getState();

    public long getNumCommitsSent();

    public long getNumCommitEntriesSent();

    public long getNumCommitsReceived();

    public long getNumCommitEntriesReceived();

    public long getNumCommitCompletionsSent();

    public long getNumCommitCompletionsReceived();

    public IStoreReplicatorStats getReplicatorStats();

    public IStorePersisterStats getPersisterStats();

    public IStoreSenderStats getICRSenderStats();

    public IStats.Latencies getIndexLatencies();

    public IStats.Latencies getPersisterLatencies();

    public IStats.Latencies getIcrSendLatencies();

    public IStats.Latencies getCommitLatencies();

    /**
     * The only member here that returns a series rather than latencies, counts or stats.
     */
    public IStats.Series getCommitQueueSizes();

    public IStats.Latencies getSerializeLatencies();

    public IStats.Latencies getSerializeToPersistLatencies();

    public IStats.Latencies getSerializeToWireLatencies();

    public IStats.Latencies getWireLatencies();

    public IStats.Latencies getWireToDeserializeLatencies();

    public IStats.Latencies getDeserializeLatencies();

    public long getDataSize();
}
