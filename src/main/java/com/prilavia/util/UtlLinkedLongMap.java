package com.prilavia.util;

import java.util.LinkedHashMap;

/**
 * A map with long keys that keeps insertion order.
 */
public final class UtlLinkedLongMap<V> {

    /**
     * Keys are boxed to Long. Re-putting a key keeps its insertion place.
     */
    private final LinkedHashMap<Long, V> map = new LinkedHashMap<Long, V>();

    /**
     * Returns the value replaced, or null.
     */
    public V put(long key, V value) {
        return map.put(key, value);
    }

    public V get(long key) {
        // Returns null both for an absent key and for a key mapped to null.
        return map.get(key);
    }

    /**
     * Returns the value removed, or null.
     */
    public V remove(long key) {
        return map.remove(key);
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }
}
