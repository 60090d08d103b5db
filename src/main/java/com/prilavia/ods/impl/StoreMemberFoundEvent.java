/*
 * Wraps a discovery entity in a MEMBER_FOUND event. The package-level create fetches the instance
 * from EventFactory, passes the source binding to init, then stores the entity, which getEntity
 * hands back within this package.
 */
package com.prilavia.ods.impl;

import com.prilavia.discovery.IDiscoveryEntity;
import com.prilavia.event.Event;
import com.prilavia.event.EventFactory;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreMemberControlEvent;
import com.prilavia.ods.StoreEventTypes;

import java.util.Properties;

/**
 * Control event: the replicator found a member of the store through discovery (MEMBER_FOUND).
 */
public final class StoreMemberFoundEvent extends StoreEvent implements IStoreMemberControlEvent {
    private IDiscoveryEntity entity;

    private StoreMemberFoundEvent() {
        super(StoreEventTypes.MEMBER_FOUND);
    }

    /**
     * Returns a bare event whose entity stays null until the package-level create fills it;
     * eventConfig is not read.
     */
    public static Event create(Properties eventConfig) {
        return new StoreMemberFoundEvent();
    }

    static StoreMemberFoundEvent create(IStoreBinding source, IDiscoveryEntity entity) {
        final StoreMemberFoundEvent event = (StoreMemberFoundEvent) EventFactory.getInstance().createEvent(StoreEventTypes.MEMBER_FOUND);
        event.init(source);
        event.entity = entity;
        return event;
    }

    final IDiscoveryEntity getEntity() {
        return entity;
    }
}
