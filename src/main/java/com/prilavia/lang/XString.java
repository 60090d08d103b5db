/*
 * Wraps a String that toString returns; nothing changes it after construction, and create always
 * allocates a new instance.
 */
package com.prilavia.lang;

/**
 * An immutable string value.
 */
public final class XString {

    private final String value;

    private XString(String value) {
        this.value = value;
    }

    public static XString create(String value) {
        return new XString(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
