package com.prilavia.ods;

import java.util.Collection;

/**
 * An index in which a key may identify several objects.
 */
public interface IStoreNonUniqueIndex<K, T> extends IStoreIndex<K, T> {
    /**
     * @return the objects whose field holds the key (empty when none).
     */
    public Collection<T> get(K key);
}
