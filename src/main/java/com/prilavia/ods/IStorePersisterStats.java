package com.prilavia.ods;

/**
 * Statistics of a store persister.
 */
public interface IStorePersisterStats extends IStoreWriterStats {
}
