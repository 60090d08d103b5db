package com.prilavia.ods;

import com.prilavia.query.index.IdxField;

/**
 * A field of the objects of a store, as queries and indexes see it.
 */
public interface IStoreField<T> extends IdxField<IStoreObject, T> {
}
