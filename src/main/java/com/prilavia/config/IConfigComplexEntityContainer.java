package com.prilavia.config;

/**
 * A container of complex entities; iteration follows creation order.
 */
public interface IConfigComplexEntityContainer extends Iterable<IConfigComplexEntity> {
    /** Returns the named entity, or null if absent. */
    IConfigComplexEntity getEntity(String name);

    /** Creates the named entity, or returns it if it exists. */
    IConfigComplexEntity createEntity(String name) throws EConfigException;

    /** Removes the named entity; nothing happens if it is absent. */
    void removeEntity(String name);
}
