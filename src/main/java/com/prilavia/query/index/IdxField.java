package com.prilavia.query.index;

/**
 * A field of the queried objects, as queries and indexes use it.
 *
 * @param <T> the type of the objects
 * @param <F> the type of the field's value
 */
public interface IdxField<T, F> {

    /**
     * Returns the field's name as TYPE.FIELD, TYPE being the declaring class's name.
     */
    String getCanonicalName();

    /**
     * Reads the field's value from an object; null when the object does not have the field.
     */
    F getValue(T object);
}
