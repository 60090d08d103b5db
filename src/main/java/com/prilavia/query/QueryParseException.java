package com.prilavia.query;

/**
 * Thrown when query text (or a [TYPE.]FIELD name) does not follow the query grammar.
 */
public class QueryParseException extends QueryException {
    private static final long serialVersionUID = 1L;

    /**
     * This is a QueryException, so catching QueryException also catches parse failures.
     */
    public QueryParseException(String message) {
        super(message);
    }
}
