package com.prilavia.ods;

/**
 * Sends a store's commits to a store in another cluster.
 */
public interface IStoreSender extends IStoreWriter {
    /**
     * The sender's statistics, typed as a sender's rather than a plain writer's.
     */
    public IStoreSenderStats getStats();
}
