package com.prilavia.util;

import java.util.HashMap;
import java.util.NoSuchElementException;

/**
 * A hash map that keeps insertion order, with a reusable iterator that can also step back.
 */
public class UtlLinkedHashMap<K, V> {

    /**
     * An entry holds no key; only the index maps keys to entries.
     */
    public static final class Entry<V> {
        private V value;
        private Entry<V> before;
        private Entry<V> after;

        public V getValue() {
            return value;
        }
    }

    /**
     * Walks the entries in insertion order. The map must not change during a walk.
     */
    public static final class FastIterator<V> {
        private final UtlLinkedHashMap<?, V> map;
        /**
         * null means the walk has passed the last entry.
         */
        private Entry<V> next;

        private FastIterator(UtlLinkedHashMap<?, V> map) {
            this.map = map;
        }

        /**
         * Restarts at the first entry.
         */
        public FastIterator<V> toFirst() {
            next = map.head;
            return this;
        }

        public boolean hasNext() {
            return next != null;
        }

        public Entry<V> next() {
            if (next == null) {
                throw new NoSuchElementException();
            }
            final Entry<V> e = next;
            next = e.after;
            return e;
        }

        /**
         * Steps back one entry, which the next next() returns again.
         */
        public Entry<V> previous() {
            // From past the end it steps back to the tail. Example: after next() returned A then
            // B, previous() returns B.
            final Entry<V> e = next == null ? map.tail : next.before;
            if (e == null) {
                throw new NoSuchElementException();
            }
            // Storing e as next makes the following next() return it again.
            return next = e;
        }
    }

    private final HashMap<Object, Entry<V>> index = new HashMap<Object, Entry<V>>();
    private Entry<V> head;
    private Entry<V> tail;
    /**
     * There is one shared iterator, so two walks at once disturb each other; fastIterator rewinds
     * it.
     */
    private final FastIterator<V> iterator = new FastIterator<V>(this);

    public UtlLinkedHashMap() {
    }

    public int size() {
        return index.size();
    }

    public void clear() {
        index.clear();
        head = tail = null;
    }

    public V get(Object key) {
        final Entry<V> e = index.get(key);
        return e == null ? null : e.value;
    }

    /**
     * Returns the value replaced, or null. A replaced key keeps its place in the order.
     */
    public V put(K key, V value) {
        Entry<V> e = index.get(key);
        // An existing key gets its value replaced in place, and its order is unchanged.
        if (e != null) {
            final V old = e.value;
            e.value = value;
            return old;
        }
        e = new Entry<V>();
        e.value = value;
        // A new entry is linked after the tail, so the walk follows first insertion.
        e.before = tail;
        if (tail == null) {
            head = e;
        } else {
            tail.after = e;
        }
        tail = e;
        index.put(key, e);
        return null;
    }

    /**
     * Returns the value removed, or null.
     */
    public V remove(Object key) {
        final Entry<V> e = index.remove(key);
        if (e == null) {
            return null;
        }
        // No before means the entry is the head, and no after means it is the tail. Both at once
        // means it was the only entry, and the map ends up empty.
        if (e.before == null) {
            head = e.after;
        } else {
            e.before.after = e.after;
        }
        if (e.after == null) {
            tail = e.before;
        } else {
            e.after.before = e.before;
        }
        return e.value;
    }

    /**
     * The map's one iterator, positioned at the first entry; each call restarts it.
     */
    public FastIterator<V> fastIterator() {
        return iterator.toFirst();
    }
}
