package com.prilavia.ods;

/**
 * A failure of an ODS operation.
 */
public class OdsException extends Exception {
    private static final long serialVersionUID = 1L;

    public OdsException(String message) {
        super(message);
    }

    /**
     * With a cause only, the message is the cause's toString, or null for a null cause.
     */
    public OdsException(Throwable cause) {
        super(cause);
    }
}
