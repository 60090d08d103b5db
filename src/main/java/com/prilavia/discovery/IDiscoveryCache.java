package com.prilavia.discovery;

import com.prilavia.util.UtlAddressDescriptor;

import java.util.List;

/**
 * A view of the entities advertised by every cache sharing this cache's descriptor, this cache's
 * own included. Changes of the view are delivered to the registered handlers.
 */
public interface IDiscoveryCache {
    /**
     * Handlers get events on the cache's thread, one at a time and in order, so a slow handler
     * delays every later event of this cache.
     */
    void addEventHandler(IDiscoveryCacheEventHandler handler);

    /**
     * Once this returns, the handler receives no further event.
     */
    void removeEventHandler(IDiscoveryCacheEventHandler handler) throws EDiscoveryJVMShuttingDownException;

    /**
     * Seconds after which an entity that its owner stopped refreshing counts as gone.
     */
    int getMaxEntityAge();

    /**
     * Creates an entity owned by this cache; {@link #add} advertises it.
     */
    IDiscoveryEntity create(String type, String name, List<UtlAddressDescriptor> addresses);

    /**
     * Starts discovery. Entities already advertised are delivered afterwards, from the cache's
     * thread. Flag 1: install no JVM shutdown hook (otherwise one withdraws this cache's entities).
     */
    void open(int flags) throws EDiscoveryException;

    /**
     * Advertises an entity created by this cache (and adds it to this cache's view).
     */
    void add(IDiscoveryEntity entity) throws EDiscoveryJVMShuttingDownException;

    /**
     * Removes an entity from this cache's view (event cause ExplicitLocal). An own entity is also
     * withdrawn everywhere; a remote entity is dropped here only and comes back, as a new instance,
     * once its owner advertises it anew (refreshes or adds it after the removal).
     */
    void remove(IDiscoveryEntity entity) throws EDiscoveryJVMShuttingDownException;

    /**
     * The instance in this cache's view with that type and name (the one delivered in its add
     * event), or null.
     */
    IDiscoveryEntity get(String type, String name);

    /**
     * Withdraws this cache's entities and stops it; no event is delivered afterwards.
     */
    void close();

    /**
     * After close no event is delivered, so callers can check this before relying on further
     * events.
     */
    boolean closed();
}
