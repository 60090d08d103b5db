package com.prilavia.pkt.types;

import com.prilavia.pkt.PktBody;

/**
 * The body of a primary (762) or backup (763) hello: long last committed transaction id.
 */
public abstract class PktBodyOdsPrimaryBackupHello extends PktBody {

    protected PktBodyOdsPrimaryBackupHello() {
        // The body is a single 8-byte long at offset 0.
        super(8);
    }

    public final long getLastCommittedTransactionId() {
        return getBuffer().getBackingBufferUnsafe().getLong(0);
    }

    public final void setLastCommittedTransactionId(long txid) {
        getBuffer().getBackingBufferUnsafe().putLong(0, txid);
    }
}
