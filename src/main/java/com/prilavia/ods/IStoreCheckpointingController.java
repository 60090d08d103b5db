package com.prilavia.ods;

/**
 * Decides when a store advances the checkpoint version carried in its commit entries, bounded by
 * the store's checkpoint threshold and maximum interval (see StoreDescriptor).
 */
public interface IStoreCheckpointingController {
    /**
     * Default is the only type.
     */
    enum Type {
        /** The version advances after the threshold's number of entries or the maximum interval. */
        Default
    }
}
