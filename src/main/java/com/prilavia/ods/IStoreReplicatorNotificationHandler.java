package com.prilavia.ods;

/**
 * Receives a notification for every operation a store replicator performs.
 */
public interface IStoreReplicatorNotificationHandler {
    /**
     * Called for every operation; what data holds depends on the operation.
     */
    public void onOperation(StoreReplicatorOperation operation, Object data);
}
