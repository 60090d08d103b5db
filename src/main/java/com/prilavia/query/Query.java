package com.prilavia.query;

import com.prilavia.query.index.IdxField;
import com.prilavia.query.predicates.Predicate;

/**
 * A query built step by step; the same form the text of a query is parsed into:
 * SELECT * | field, ... FROM repository [WHERE cond] [GROUP BY field] [HAVING cond]
 * [ORDER BY field [ASC|DESC]] [LIMIT [skip,] count].
 *
 * @param <T> the type of the queried objects
 */
public interface Query<T> {

    enum SortOrder {
        ASC, DESC
    }

    /**
     * Adds a field to the selected values (none selected means SELECT *).
     */
    <F> Query<T> select(IdxField<T, F> field);

    /**
     * Names the repository to query; the engine looks it up when the query runs.
     */
    Query<T> from(String name);

    /**
     * Queries this repository directly, with no lookup by name.
     */
    Query<T> from(QueryRepository<?, T> repository);

    /**
     * Sets (replaces) the filter on the objects.
     */
    Query<T> where(Predicate<T> predicate);

    <F> Query<T> orderBy(IdxField<T, F> field, SortOrder sortOrder);

    /**
     * Orders ascending by the field.
     */
    <F> Query<T> orderBy(IdxField<T, F> field);

    /**
     * Groups the filtered objects by the field's value: one row per group.
     */
    <F> Query<T> groupBy(IdxField<T, F> field);

    /**
     * Sets the filter on the groups; it is tested on each group's first object, so it should use
     * only the grouped field (query text is held to that).
     */
    Query<T> having(Predicate<T> predicate);

    /**
     * Returns at most count rows, starting from the first; the same as limit(0, count).
     */
    Query<T> limit(int count);

    /**
     * Skips skipCount rows, then returns at most returnCount of the rest. A skip past the end
     * gives no rows.
     */
    Query<T> limit(int skipCount, int returnCount);
}
