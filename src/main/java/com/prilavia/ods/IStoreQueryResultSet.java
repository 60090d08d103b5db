package com.prilavia.ods;

import com.prilavia.query.QueryResultSet;

/**
 * The rows a store query matched.
 */
public interface IStoreQueryResultSet extends QueryResultSet<IStoreObject> {
}
