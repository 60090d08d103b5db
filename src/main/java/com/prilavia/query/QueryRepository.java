package com.prilavia.query;

/**
 * A named collection of objects a query can name in its FROM clause.
 *
 * @param <K> the type of the objects' keys (UUID for a store, Long for a log)
 * @param <T> the type of the objects
 */
public interface QueryRepository<K, T> extends Iterable<T> {

    /**
     * Returns the name a query's FROM clause uses for this repository.
     */
    String getName();
}
