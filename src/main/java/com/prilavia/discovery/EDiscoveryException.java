/*
 * Checked exception for failed discovery cache operations, built from a message and, optionally,
 * the underlying cause.
 */
package com.prilavia.discovery;

/**
 * A discovery cache operation failed.
 */
public class EDiscoveryException extends Exception {
    private static final long serialVersionUID = 1L;

    public EDiscoveryException(String message) {
        super(message);
    }

    public EDiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
