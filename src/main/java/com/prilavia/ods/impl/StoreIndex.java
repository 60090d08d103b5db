package com.prilavia.ods.impl;

import com.eaio.uuid.UUID;
import com.prilavia.ods.IStoreField;
import com.prilavia.ods.IStoreIndex;
import com.prilavia.ods.IStoreNonUniqueIndex;
import com.prilavia.ods.IStoreObject;
import com.prilavia.ods.IStoreUniqueIndex;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An index of a binding's objects by the value of a field (objects whose value is null are not
 * indexed). It remembers the key each object is indexed under, so an object is re-keyed or dropped
 * by its id whatever its field holds by then. Changed by StoreQueryEngine under the binding's lock;
 * lookups take that lock.
 */
abstract class StoreIndex<K, T extends IStoreObject> implements IStoreIndex<K, T> {
    final String name;
    final IStoreField<?> field;
    final Object lock;
    /**
     * Maps each oid to the key it is indexed under. Only objects with a non-null key have an
     * entry.
     */
    private final Map<UUID, Object> keys = new HashMap<UUID, Object>();

    StoreIndex(String name, IStoreField<?> field, Object lock) {
        this.name = name;
        this.field = field;
        this.lock = lock;
    }

    /**
     * Throws if the object may not be indexed under the key.
     */
    abstract void check(IStoreObject object, Object key);

    abstract void add(Object key, IStoreObject object);

    abstract void remove(Object key, UUID oid);

    /**
     * Indexes the object under the key (checked before) in place of the key it had.
     */
    final void put(IStoreObject object, Object key) {
        // The old entry is dropped first, so an object never sits under two keys. For example, an
        // object under "A" put with "B" ends up only under "B"; put with null, it is simply
        // unindexed.
        remove(object.getOid());
        if (key != null) {
            keys.put(object.getOid(), key);
            add(key, object);
        }
    }

    final void remove(UUID oid) {
        // The remembered key is used, not the field's current value, which may already differ.
        final Object key = keys.remove(oid);
        if (key != null) {
            remove(key, oid);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " '" + name + "' on " + field.getCanonicalName();
    }

    static final class Unique<K, T extends IStoreObject> extends StoreIndex<K, T> implements IStoreUniqueIndex<K, T> {
        private final Map<Object, IStoreObject> objects = new HashMap<Object, IStoreObject>();

        Unique(String name, IStoreField<?> field, Object lock) {
            super(name, field, lock);
        }

        @Override
        void check(IStoreObject object, Object key) {
            // Checking an object against the key it already holds passes. Only a different oid
            // under that key fails.
            final IStoreObject held = key != null ? objects.get(key) : null;
            if (held != null && !held.getOid().equals(object.getOid())) {
                throw new IllegalArgumentException("unique index '" + name + "' already holds object " + held.getOid() + " under key '" + key + "'");
            }
        }

        @Override
        void add(Object key, IStoreObject object) {
            objects.put(key, object);
        }

        @Override
        void remove(Object key, UUID oid) {
            // Removes by key alone, relying on the key being the one remembered for this oid.
            objects.remove(key);
        }

        @Override
        @SuppressWarnings("unchecked")
        public T get(K key) {
            synchronized (lock) {
                return (T) objects.get(key);
            }
        }
    }

    static final class NonUnique<K, T extends IStoreObject> extends StoreIndex<K, T> implements IStoreNonUniqueIndex<K, T> {
        private final Map<Object, Map<UUID, IStoreObject>> objects = new HashMap<Object, Map<UUID, IStoreObject>>();

        NonUnique(String name, IStoreField<?> field, Object lock) {
            super(name, field, lock);
        }

        @Override
        void check(IStoreObject object, Object key) {
            // any number of objects may share a key
        }

        @Override
        void add(Object key, IStoreObject object) {
            // LinkedHashMap keeps the objects that share a key in insertion order, which is the
            // order get(K) returns them in.
            objects.computeIfAbsent(key, k -> new LinkedHashMap<UUID, IStoreObject>()).put(object.getOid(), object);
        }

        @Override
        void remove(Object key, UUID oid) {
            final Map<UUID, IStoreObject> held = objects.get(key);
            // The key comes from the keys map, so its bucket exists.
            held.remove(oid);
            // Empty buckets are dropped, so the map keeps no key that no object holds.
            if (held.isEmpty()) {
                objects.remove(key);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public Collection<T> get(K key) {
            synchronized (lock) {
                final Map<UUID, IStoreObject> held = objects.get(key);
                // Returns a copy, so the caller can iterate outside the lock while the index keeps
                // changing.
                return held == null ? Collections.<T>emptyList() : new ArrayList<T>((Collection<T>) held.values());
            }
        }
    }
}
