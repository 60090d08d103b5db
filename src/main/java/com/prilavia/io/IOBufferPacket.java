package com.prilavia.io;

/**
 * A serialized packet held in an IOBuffer: length bytes from offset, received at ioTs.
 */
public final class IOBufferPacket {

    public IOBuffer buf;
    public int offset;
    public int length;
    public long ioTs;

    /**
     * buf is referenced, not copied. Returning this lets a reused packet be filled and passed on
     * in one expression.
     */
    public IOBufferPacket init(IOBuffer buf, int offset, int length, long ioTs) {
        this.buf = buf;
        this.offset = offset;
        this.length = length;
        this.ioTs = ioTs;
        return this;
    }
}
