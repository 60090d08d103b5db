package com.prilavia.pkt.types;

import com.prilavia.pkt.PktBody;

/**
 * Body type 778: long transaction id the backup init ends at.
 */
public final class PktBodyOdsBackupInitEnd extends PktBody {

    public PktBodyOdsBackupInitEnd() {
        super(8);
    }

    public long getTransactionId() {
        // The transaction id fills the whole 8-byte body at offset 0.
        return getBuffer().getBackingBufferUnsafe().getLong(0);
    }

    public void setTransactionId(long txid) {
        getBuffer().getBackingBufferUnsafe().putLong(0, txid);
    }
}
