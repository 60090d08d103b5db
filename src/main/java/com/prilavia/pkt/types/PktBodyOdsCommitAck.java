/*
 * Holds body type 761 as two longs, each read and written at a fixed offset of the body's buffer.
 */
package com.prilavia.pkt.types;

import com.prilavia.pkt.PktBody;

/**
 * Body type 761: long transaction id, long mean commit entry wire time.
 */
public final class PktBodyOdsCommitAck extends PktBody {

    public PktBodyOdsCommitAck() {
        // Sixteen bytes hold both longs: the transaction id at offset 0 and the mean commit entry
        // wire time at offset 8.
        super(16);
    }

    public long getTransactionId() {
        return getBuffer().getBackingBufferUnsafe().getLong(0);
    }

    public void setTransactionId(long txid) {
        getBuffer().getBackingBufferUnsafe().putLong(0, txid);
    }

    public long getMeanCommitEntryWireTime() {
        return getBuffer().getBackingBufferUnsafe().getLong(8);
    }

    public void setMeanCommitEntryWireTime(long time) {
        getBuffer().getBackingBufferUnsafe().putLong(8, time);
    }
}
