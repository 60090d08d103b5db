/*
 * Appends into an array that starts with eight slots and doubles when full; get checks the index
 * against size, not capacity.
 */
package com.prilavia.lang;

import java.util.Arrays;

/**
 * A list backed by an array.
 */
public final class XIndexedList<T> {

    private Object[] elements = new Object[8];
    private int size;

    public int size() {
        return size;
    }

    @SuppressWarnings("unchecked")
    public T get(int index) {
        if (index < 0 || index >= size) {
            throw new IndexOutOfBoundsException("index " + index + ", size " + size);
        }
        return (T) elements[index];
    }

    public void add(T element) {
        if (size == elements.length) {
            elements = Arrays.copyOf(elements, size * 2);
        }
        elements[size++] = element;
    }

    public void clear() {
        // Nulls only the used slots so their elements can be collected; a grown array keeps its
        // length.
        Arrays.fill(elements, 0, size, null);
        size = 0;
    }
}
