package com.prilavia.ods;

/**
 * Thrown when an object's content encoding is not supported.
 */
public class OdsUnsupportedEncodingException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, unlike OdsException, so callers need not declare it.
     */
    public OdsUnsupportedEncodingException(String message) {
        super(message);
    }
}
