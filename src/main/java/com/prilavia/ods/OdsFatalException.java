package com.prilavia.ods;

/**
 * An unrecoverable ODS failure; the store shuts down.
 */
public class OdsFatalException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked; processMemberControlEvent catches it and fails the replicator with it.
     */
    public OdsFatalException(String message) {
        super(message);
    }

    public OdsFatalException(Throwable cause) {
        super(cause);
    }
}
