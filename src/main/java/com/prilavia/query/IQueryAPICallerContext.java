package com.prilavia.query;

/**
 * The context of the caller a store binding is given for its query API calls
 * (IStoreBinding.setQueryAPICallerContext). The library itself calls no member of it.
 */
public interface IQueryAPICallerContext {
}
