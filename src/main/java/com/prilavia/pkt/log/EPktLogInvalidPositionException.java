package com.prilavia.pkt.log;

/**
 * Thrown by a log reader for a file position that is not the start of a packet.
 */
public final class EPktLogInvalidPositionException extends RuntimeException {

    /**
     * Thrown by seek and readAt when whole packets do not lead to position.
     */
    EPktLogInvalidPositionException(long position) {
        super("no packet starts at file position " + position);
    }
}
