package com.prilavia.ods;

/**
 * A store's transaction log: the persisted commit entries, readable back.
 */
public interface IStoreTransactionLog extends IStoreReader {
}
