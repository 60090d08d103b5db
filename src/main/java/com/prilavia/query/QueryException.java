package com.prilavia.query;

/**
 * Thrown when a query cannot run: an unknown field, type or repository, values that cannot be
 * compared, or a field that cannot be read. Unchecked, because execute(String) declares nothing.
 */
public class QueryException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public QueryException(String message) {
        super(message);
    }

    public QueryException(String message, Throwable cause) {
        // Keeps the cause, such as the ClassNotFoundException or the exception the getter itself
        // threw.
        super(message, cause);
    }
}
