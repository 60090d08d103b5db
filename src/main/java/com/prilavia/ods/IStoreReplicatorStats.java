package com.prilavia.ods;

import com.prilavia.stats.IStats;

/**
 * Statistics of a store replicator.
 */
public interface IStoreReplicatorStats extends IStats {
}
