package com.prilavia.query;

import com.prilavia.query.index.IdxField;

import java.util.Collection;

/**
 * Runs queries over the repositories of objects it knows. A field is named [TYPE.]FIELD.
 *
 * @param <K> the type of the objects' keys
 * @param <T> the type of the queried objects
 */
public interface QueryEngine<K, T> {

    /**
     * Parses and runs query text.
     *
     * @throws QueryParseException if the text does not parse
     * @throws QueryException if a field or the repository is unknown
     */
    QueryResultSet<T> execute(String query);

    /**
     * Parses query text into a query that can be changed further and run.
     */
    Query<T> createQuery(String query);

    /**
     * Returns an empty query; it has no FROM until from() is called, and evaluating it without one
     * throws.
     */
    Query<T> createQuery();

    <F> IdxField<T, F> getField(String fqName) throws QueryException, QueryParseException;

    <F> IdxField<T, F> getField(Class<?> type, String fieldName);

    /**
     * Returns the field, checking that its values are of fieldType; the trailing types are the
     * engine's own (payload types for a log engine).
     */
    <F> IdxField<T, F> getField(Class<?> type, String fieldName, Class<F> fieldType, Class<?>... types);

    <F> IdxField<T, F> getField(String className, String fieldName);

    /**
     * These are the repositories a FROM clause may name by string; findRepository searches them by
     * getName().
     */
    Collection<? extends QueryRepository<K, T>> getRepositories();
}
