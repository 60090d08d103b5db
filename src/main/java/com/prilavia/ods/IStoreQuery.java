/*
 * Narrows the generic query builder to store objects. Each builder method is overridden only to
 * return IStoreQuery instead of the base query type, so calls such as select, from, where and
 * limit can be chained without casts.
 */
package com.prilavia.ods;

import com.prilavia.query.Query;
import com.prilavia.query.QueryRepository;
import com.prilavia.query.index.IdxField;
import com.prilavia.query.predicates.Predicate;

/**
 * The IStoreQuery class provides an interface to a concrete query instance that
 * queries store repositories.
 */
public interface IStoreQuery extends Query<IStoreObject> {
    @Override
    public <T> IStoreQuery select(IdxField<IStoreObject, T> field);

    /**
     * The two from overloads name the source either by an index name string or by a repository
     * object over store objects.
     */
    @Override
    public IStoreQuery from(String index);

    @Override
    public IStoreQuery from(QueryRepository<?, IStoreObject> index);

    @Override
    public IStoreQuery where(Predicate<IStoreObject> predicate);

    @Override
    public <T> IStoreQuery groupBy(IdxField<IStoreObject, T> field);

    @Override
    public <T> IStoreQuery orderBy(IdxField<IStoreObject, T> field, SortOrder sortOrder);

    @Override
    public <T> IStoreQuery orderBy(IdxField<IStoreObject, T> field);

    @Override
    public IStoreQuery having(Predicate<IStoreObject> predicate);

    @Override
    public IStoreQuery limit(int count);

    /**
     * This two-argument form takes a skip count ahead of the return count, unlike the single-count
     * form above.
     */
    @Override
    public IStoreQuery limit(int skipCount, int returnCount);
}
