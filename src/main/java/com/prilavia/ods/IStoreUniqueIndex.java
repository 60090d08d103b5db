package com.prilavia.ods;

/**
 * An index in which each key identifies at most one object.
 */
public interface IStoreUniqueIndex<K, T> extends IStoreIndex<K, T> {
    /**
     * @return the object whose field holds the key, or null.
     */
    public T get(K key);
}
