/*
 * Specializes the generic query engine to store objects keyed by UUID. The overrides only narrow
 * return types to store-specific query, result set and field types.
 */
package com.prilavia.ods;

import com.eaio.uuid.UUID;
import com.prilavia.query.QueryEngine;
import com.prilavia.query.QueryException;
import com.prilavia.query.QueryParseException;

/**
 * The StoreQueryEngine provides an interface to a query engine that is able to
 * execute queries against stores.
 */
public interface IStoreQueryEngine extends QueryEngine<UUID, IStoreObject> {
    @Override
    public IStoreQueryResultSet execute(String query);

    @Override
    public IStoreQuery createQuery(String query);

    @Override
    public IStoreQuery createQuery();

    /**
     * Takes a query object, such as one built with createQuery(), and returns the store-specific
     * result set.
     */
    public IStoreQueryResultSet execute(IStoreQuery query);

    @Override
    public <T> IStoreField<T> getField(String fieldName) throws QueryException, QueryParseException;

    @Override
    public <T> IStoreField<T> getField(String type, String fieldName);

    @Override
    public <T> IStoreField<T> getField(Class<?> type, String fieldName);

    /**
     * The most specific getField form also takes the field's value type and parameter types, and
     * returns a field typed to that value.
     */
    @Override
    public <T> IStoreField<T> getField(Class<?> type, String fieldName, Class<T> fieldType, Class<?>... parameterTypes);

}
