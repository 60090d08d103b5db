package com.prilavia.discovery;

/**
 * Thrown by a cache's add, remove and removeEventHandler once its JVM shutdown hook has withdrawn
 * the cache's entities.
 */
public final class EDiscoveryJVMShuttingDownException extends EDiscoveryException {
    /**
     * A fixed message and no cause.
     */
    private static final long serialVersionUID = 1L;

    /**
     * No state is carried; the type alone tells callers to stop using the cache.
     */
    public EDiscoveryJVMShuttingDownException() {
        super("the JVM is shutting down");
    }
}
