package com.prilavia.emx;

/**
 * An EMX dispatcher or network link operation failed.
 */
public class EEmxException extends Exception {
    /**
     * The base of dispatcher and link failures.
     */
    private static final long serialVersionUID = 1L;

    public EEmxException(String message) {
        super(message);
    }

    /**
     * Keeps the IOException or other root failure as the cause.
     */
    public EEmxException(String message, Throwable cause) {
        super(message, cause);
    }
}
