package com.prilavia.util;

import java.util.Properties;

/**
 * Typed reads of Properties values (trimmed); the default is returned when the key is absent or
 * props is null.
 */
public final class UtlProps {
    private UtlProps() {
    }

    public static String getValue(Properties props, String key, String def) {
        String value = props == null ? null : props.getProperty(key);
        // A present but blank value gives "", not def.
        return value == null ? def : value.trim();
    }

    public static boolean getValue(Properties props, String key, boolean def) {
        String value = getValue(props, key, (String) null);
        // Any value other than "true" (any case) is false, with no error.
        return value == null ? def : Boolean.parseBoolean(value);
    }

    public static int getValue(Properties props, String key, int def) {
        String value = getValue(props, key, (String) null);
        // A non-numeric or blank value throws NumberFormatException instead of returning def.
        return value == null ? def : Integer.parseInt(value);
    }

    /**
     * Copies into dest (a new Properties if null) the entries of src whose key starts with prefix,
     * with the prefix removed from the key if stripPrefix. Returns dest.
     */
    public static Properties getSubProps(Properties src, String prefix, boolean stripPrefix, Properties dest) {
        Properties result = dest != null ? dest : new Properties();
        // stringPropertyNames includes src's defaults and only entries whose key and value are
        // both Strings.
        for (String key : src.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                // Example: prefix "a." with stripPrefix maps "a.b" to "b"; a key equal to the
                // prefix becomes "".
                result.setProperty(stripPrefix ? key.substring(prefix.length()) : key, src.getProperty(key));
            }
        }
        return result;
    }
}
