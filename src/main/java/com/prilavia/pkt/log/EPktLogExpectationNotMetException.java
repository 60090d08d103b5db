package com.prilavia.pkt.log;

/**
 * Thrown by PktRecoveryLog.open when an expectation flag is not met. getUnmetExpectation() is the
 * flag: 4 (empty), 8 (present), 16 (absent) or 32 (not empty); getUnmetExpectationData() is what
 * was found: "present"/"absent" for presence, the number of packet bytes (Long) for emptiness.
 */
public final class EPktLogExpectationNotMetException extends RuntimeException {

    private final int unmetExpectation;
    private final Object unmetExpectationData;

    /**
     * Package-private: only this package creates it, and the flag and found data are fixed once
     * built.
     */
    EPktLogExpectationNotMetException(int unmetExpectation, Object unmetExpectationData, String message) {
        super(message);
        this.unmetExpectation = unmetExpectation;
        this.unmetExpectationData = unmetExpectationData;
    }

    public int getUnmetExpectation() {
        return unmetExpectation;
    }

    /**
     * A String for flags 8 and 16, a Long packet-byte count for flags 4 and 32.
     */
    public Object getUnmetExpectationData() {
        return unmetExpectationData;
    }
}
