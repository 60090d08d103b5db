package com.prilavia.query;

import com.prilavia.query.index.IdxField;
import com.prilavia.query.predicates.Predicate;

import java.util.ArrayList;
import java.util.List;

/**
 * The query builder engines extend: {@code final class StoreQuery extends QueryBase<IStoreObject,
 * StoreQuery> implements IStoreQuery {}} needs no body, as every builder method returns Q. It only
 * records the parts; QueryEngineBase evaluates them.
 *
 * @param <T> the type of the queried objects
 * @param <Q> the engine's own query class
 */
public abstract class QueryBase<T, Q extends QueryBase<T, Q>> implements Query<T> {
    /**
     * These fields are package-private so that QueryEngineBase, in the same package, reads them
     * directly when evaluating.
     */
    final List<IdxField<T, ?>> selected = new ArrayList<>();
    String repositoryName;
    QueryRepository<?, T> repository;
    Predicate<T> where;
    Predicate<T> having;
    IdxField<T, ?> groupBy;
    IdxField<T, ?> orderBy;
    SortOrder sortOrder = SortOrder.ASC;
    int skip;
    /**
     * -1 means no limit. limit() accepts only non-negative values, so -1 can only be the initial
     * state.
     */
    int count = -1;

    @SuppressWarnings("unchecked")
    private Q self() {
        // The cast holds only while Q is the subclass itself, as the bound Q extends QueryBase<T,
        // Q> intends.
        return (Q) this;
    }

    @Override
    public <F> Q select(IdxField<T, F> field) {
        // Appends. A field selected twice gives two value columns.
        selected.add(field);
        return self();
    }

    @Override
    public Q from(String name) {
        repositoryName = name;
        // Setting one form of FROM clears the other, so only the last FROM counts.
        repository = null;
        return self();
    }

    @Override
    public Q from(QueryRepository<?, T> repository) {
        this.repository = repository;
        repositoryName = null;
        return self();
    }

    @Override
    public Q where(Predicate<T> predicate) {
        where = predicate;
        return self();
    }

    @Override
    public <F> Q orderBy(IdxField<T, F> field, SortOrder sortOrder) {
        orderBy = field;
        this.sortOrder = sortOrder;
        return self();
    }

    @Override
    public <F> Q orderBy(IdxField<T, F> field) {
        return orderBy(field, SortOrder.ASC);
    }

    @Override
    public <F> Q groupBy(IdxField<T, F> field) {
        groupBy = field;
        return self();
    }

    @Override
    public Q having(Predicate<T> predicate) {
        having = predicate;
        return self();
    }

    @Override
    public Q limit(int count) {
        return limit(0, count);
    }

    @Override
    public Q limit(int skipCount, int returnCount) {
        if (skipCount < 0 || returnCount < 0) {
            throw new QueryException("negative LIMIT " + skipCount + ", " + returnCount);
        }
        skip = skipCount;
        count = returnCount;
        return self();
    }
}
