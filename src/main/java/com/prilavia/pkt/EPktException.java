package com.prilavia.pkt;

/**
 * A failure in the packet layer (unchecked).
 */
public class EPktException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so packet-layer callers need no throws clauses.
     */
    public EPktException(String message) {
        super(message);
    }
}
