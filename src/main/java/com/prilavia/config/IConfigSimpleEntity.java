package com.prilavia.config;

import java.util.Properties;

/**
 * A configuration entity holding one flat property set.
 */
public interface IConfigSimpleEntity {
    String getName();

    /**
     * Returns def only when the property is not set. A property set to an empty value returns the
     * empty value.
     */
    String getProperty(String name, String def);

    /** Returns a copy of the entity's properties (never null). */
    Properties getProperties();

    /** Replaces the entity's properties with a copy of props; null clears them. */
    void setProperties(Properties props) throws EConfigException;

    /** Sets one property; a null value removes it. */
    void setProperty(String name, String value) throws EConfigException;
}
