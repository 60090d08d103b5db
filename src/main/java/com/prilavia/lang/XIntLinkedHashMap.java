/*
 * Keeps int-keyed values in a chained hash table whose entries are also linked in insertion order.
 * put appends new keys to the end of that order, and growing rebuilds the buckets by walking the
 * order rather than the old table. get and put choose a bucket by mixing the key's high bits into
 * its low ones. The value iterator is a single object shared by all callers, walking the same
 * insertion list.
 */
package com.prilavia.lang;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * A map with int keys that keeps insertion order, with one reusable iterator over its values.
 */
public final class XIntLinkedHashMap<V> {

    private static final class Entry<V> {
        final int key;
        V value;
        /**
         * Next entry in the same bucket.
         */
        Entry<V> chain;
        /**
         * Next entry in insertion order; null at the tail.
         */
        Entry<V> after;

        Entry(int key, V value, Entry<V> chain) {
            this.key = key;
            this.value = value;
            this.chain = chain;
        }
    }

    private final class ValueIterator implements XIterator<V> {
        private Entry<V> next;

        @Override
        public boolean hasNext() {
            return next != null;
        }

        @Override
        public V next() {
            if (next == null) {
                throw new NoSuchElementException();
            }
            final V value = next.value;
            next = next.after;
            return value;
        }
    }

    @SuppressWarnings("unchecked")
    private Entry<V>[] table = new Entry[16];
    private Entry<V> head;
    private Entry<V> tail;
    private int size;
    private final ValueIterator iterator = new ValueIterator();

    private static int index(int key, int tableLength) {
        // Folds the high 16 bits into the low ones, then masks by the power-of-two length; key
        // 65537 with length 16 gives 65537 ^ 1 = 65536, and 65536 & 15 = 0.
        return (key ^ (key >>> 16)) & (tableLength - 1);
    }

    public V get(int key) {
        for (Entry<V> e = table[index(key, table.length)]; e != null; e = e.chain) {
            if (e.key == key) {
                return e.value;
            }
        }
        return null;
    }

    /**
     * Returns the value replaced, or null. A replaced key keeps its place in the order.
     */
    public V put(int key, V value) {
        final int i = index(key, table.length);
        for (Entry<V> e = table[i]; e != null; e = e.chain) {
            if (e.key == key) {
                final V old = e.value;
                e.value = value;
                return old;
            }
        }
        // A new entry goes at the head of its bucket's chain.
        final Entry<V> e = table[i] = new Entry<V>(key, value, table[i]);
        if (tail == null) {
            head = e;
        } else {
            tail.after = e;
        }
        tail = e;
        // Grows once more than three quarters full: the 13th key in 16 slots doubles the table to
        // 32.
        if (++size > table.length * 3 / 4) {
            @SuppressWarnings("unchecked")
            final Entry<V>[] grown = new Entry[table.length * 2];
            // Each entry is relinked once, from the insertion list, so that list and its order
            // stay as they were.
            for (Entry<V> x = head; x != null; x = x.after) {
                final int j = index(x.key, grown.length);
                x.chain = grown[j];
                grown[j] = x;
            }
            table = grown;
        }
        return null;
    }

    public void clear() {
        // The table keeps its grown length after clearing.
        Arrays.fill(table, null);
        head = tail = null;
        size = 0;
    }

    /**
     * The map's one value iterator, reset to the first value; each call restarts it.
     */
    public XIterator<V> reuseableValueIterator() {
        iterator.next = head;
        return iterator;
    }
}
