package com.prilavia.config;

/**
 * Thrown when a configuration repository cannot create or update a container or an entity.
 */
public final class EConfigException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * The message is the only state; no cause is carried.
     */
    public EConfigException(String message) {
        super(message);
    }
}
