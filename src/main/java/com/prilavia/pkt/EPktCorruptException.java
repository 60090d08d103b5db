package com.prilavia.pkt;

/**
 * Bytes that do not hold a valid serialized packet (unchecked).
 */
public class EPktCorruptException extends EPktException {

    private static final long serialVersionUID = 1L;

    /**
     * Thrown where offsets, lengths or the body type of serialized bytes do not check out.
     */
    public EPktCorruptException(String message) {
        super(message);
    }
}
