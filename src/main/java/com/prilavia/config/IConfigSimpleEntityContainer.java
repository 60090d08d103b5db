package com.prilavia.config;

/**
 * A container of simple entities; iteration follows creation order.
 */
public interface IConfigSimpleEntityContainer extends Iterable<IConfigSimpleEntity> {
    /** Returns the named entity, or null if absent. */
    IConfigSimpleEntity getEntity(String name);

    /** Creates the named entity, or returns it if it exists. */
    IConfigSimpleEntity createEntity(String name) throws EConfigException;

    /** Removes the named entity; nothing happens if it is absent. */
    void removeEntity(String name);
}
