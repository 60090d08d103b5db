package com.prilavia.ods;

/**
 * Statistics of an inter-cluster replication sender.
 */
public interface IStoreSenderStats extends IStoreWriterStats {
}
