package com.prilavia.pkt.log;

/**
 * Thrown when a packet log holds bytes that are not whole packets (a torn tail, garbage after the
 * last packet, a bad preamble) or when an integrity checker rejects what it saw.
 */
public final class EPktLogCorruptException extends RuntimeException {

    /**
     * The message is the only detail carried; no position or file field is kept.
     */
    public EPktLogCorruptException(String message) {
        super(message);
    }

    /**
     * The message becomes the cause's toString(), as with RuntimeException(Throwable).
     */
    public EPktLogCorruptException(Throwable cause) {
        super(cause);
    }
}
