package com.prilavia.ods;

/**
 * An index over a field of a store's objects.
 */
public interface IStoreIndex<K, T> {
}
