package com.prilavia.discovery;

/**
 * Receives a cache's events: {@link DiscoveryCacheEvents#ENTITY_ADDED} with a
 * {@link DiscoveryCacheEvents.DiscoveryCacheAddEventData}, {@link DiscoveryCacheEvents#ENTITY_REMOVED}
 * with a {@link DiscoveryCacheEvents.DiscoveryCacheRemoveEventData}. Events of one cache are
 * delivered one at a time, in order.
 */
public interface IDiscoveryCacheEventHandler {
    /**
     * eventState is a DiscoveryCacheAddEventData for ENTITY_ADDED and a
     * DiscoveryCacheRemoveEventData for ENTITY_REMOVED; caller tells caches apart when one handler
     * serves several.
     */
    void onEvent(IDiscoveryCache caller, int eventType, Object eventState);
}
