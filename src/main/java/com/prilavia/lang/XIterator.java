package com.prilavia.lang;

/**
 * An iterator that may be reused (reset by its owner) instead of allocated per iteration.
 */
public interface XIterator<T> {

    boolean hasNext();

    T next();
}
