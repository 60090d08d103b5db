package com.prilavia.pkt.types;

import com.prilavia.pkt.PktBody;

/**
 * An opaque data body (body types 256, 257, 264 and 759): the bytes in its buffer.
 */
public final class PktBodyData extends PktBody {

    public PktBodyData() {
        // Starts with an empty body; setBufferLength sizes it.
        super(0);
    }

    /**
     * Sets the body length (growing keeps the content).
     */
    public void setBufferLength(int length) {
        getBuffer().setLength(length);
    }
}
