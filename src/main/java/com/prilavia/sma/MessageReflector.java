package com.prilavia.sma;

/**
 * Reads a message's field values by name or by path (nested field names), as text.
 */
public interface MessageReflector {

    /**
     * The value of the named field of the message (or of the nested message given), or null when
     * the message has no such field.
     */
    String getFieldValueAsString(Object nestedMessage, String name);

    /**
     * The value of the field at the path of nested field names, or null when there is none.
     */
    String getFieldValueAsString(Object nestedMessage, String[] path);
}
