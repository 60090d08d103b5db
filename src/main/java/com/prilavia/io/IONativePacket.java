package com.prilavia.io;

/**
 * A serialized packet at a native address: length bytes from addr + offset.
 */
public final class IONativePacket {

    public long addr;
    public int offset;
    public int length;

    /**
     * Only stores the values; nothing checks the address range.
     */
    public IONativePacket init(long addr, int offset, int length) {
        this.addr = addr;
        this.offset = offset;
        this.length = length;
        return this;
    }
}
