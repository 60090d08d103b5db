package com.prilavia.config;

/**
 * A tree of configuration entity containers addressed by path (e.g. "/ods/stores"); an entity is
 * addressed by its container's path plus its name (e.g. "/ods/stores/orders"). Lookups return null
 * when the container or entity is absent.
 */
public interface IConfigRepository {
    IConfigComplexEntityContainer getComplexEntityContainer(String addr);

    /**
     * Returns the existing container of the same kind; a malformed address, or one that holds the
     * other kind, throws.
     */
    IConfigComplexEntityContainer createComplexEntityContainer(String addr) throws EConfigException;

    IConfigComplexEntity getComplexEntity(String path);

    IConfigSimpleEntityContainer getSimpleEntityContainer(String addr);

    IConfigSimpleEntityContainer createSimpleEntityContainer(String addr) throws EConfigException;

    IConfigSimpleEntity getSimpleEntity(String path);
}
