package com.prilavia.ods;

import com.eaio.uuid.UUID;

/**
 * The store metadata of an object: its identity and the transaction it was last committed in.
 */
public interface IStoreObjectMetadata {
    public UUID getOid();

    public short getOfid();

    public short getObjectType();

    public long getTransactionId();

    public long getStableTransactionId();

    public long getCheckpointVersion();
}
