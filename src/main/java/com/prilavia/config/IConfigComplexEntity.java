package com.prilavia.config;

import java.util.Properties;

/**
 * A configuration entity holding named property sets.
 */
public interface IConfigComplexEntity {
    /**
     * Names contain no '/', because an entity's path ends with its name.
     */
    String getName();

    /** Returns a copy of the named property set, or null if there is no such set. */
    Properties getProperties(String setName);

    /** Replaces the named set with a copy of props; null removes the set. Returns this entity. */
    IConfigComplexEntity setProperties(String setName, Properties props) throws EConfigException;
}
