package com.prilavia.query;

import java.util.List;

/**
 * The rows a query yields, in result order. With a single abstract method, an engine can give its
 * own result set interface (which extends this one) as a lambda: {@code () -> rows}.
 *
 * @param <T> the type of the queried objects
 */
public interface QueryResultSet<T> {

    /**
     * The rows in result order, after skip and count are applied.
     */
    List<Row<T>> getRows();

    /**
     * One result row: the object (for GROUP BY, the first object of the group) and the values of
     * the selected fields in SELECT order (none for SELECT *).
     */
    final class Row<T> {
        private final T object;
        private final List<Object> values;

        /**
         * Package-private, so only engines in this package create rows. The value list is stored
         * as given.
         */
        Row(T object, List<Object> values) {
            this.object = object;
            this.values = values;
        }

        public T getObject() {
            return object;
        }

        public List<Object> getValues() {
            return values;
        }
    }
}
