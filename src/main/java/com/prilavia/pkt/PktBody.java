package com.prilavia.pkt;

import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;

/**
 * A packet body. Its fields live in its buffer, so getBuffer() always holds exactly the body's
 * serialized bytes (from offset 0, getLength() bytes). A body with fixed fields starts, and is
 * reset to, those fields zeroed.
 */
public abstract class PktBody {

    private final int fixedLength;
    private final IOElasticBuffer buffer;

    protected PktBody(int fixedLength) {
        this.fixedLength = fixedLength;
        // The capacity is at least 64 bytes even with no fixed fields; the length is set
        // separately below.
        this.buffer = IOElasticBuffer.create(Math.max(fixedLength, 64));
        buffer.setLength(fixedLength);
    }

    public final IOElasticBuffer getBuffer() {
        return buffer;
    }

    /**
     * Clears the body for reuse; full also gives back memory the buffer grew into.
     */
    public final void reset(boolean full) {
        if (full) {
            buffer.reset();
        }
        buffer.setLength(fixedLength);
        // Fetched after reset(), since a full reset may replace the backing buffer.
        final IOBuffer b = buffer.getBackingBufferUnsafe();
        // Zeroes the fixed fields so a reused body carries no earlier field values.
        for (int i = 0; i < fixedLength; i++) {
            b.putByte(i, (byte) 0);
        }
    }
}
