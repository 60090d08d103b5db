/*
 * Wraps the discovery entity that left in a MEMBER_LOST event. create obtains the instance from
 * EventFactory, passes the source to init and stores the entity for getEntity.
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
 * Control event: a member of the store left discovery (MEMBER_LOST).
 */
public final class StoreMemberLostEvent extends StoreEvent implements IStoreMemberControlEvent {
    private IDiscoveryEntity entity;

    private StoreMemberLostEvent() {
        super(StoreEventTypes.MEMBER_LOST);
    }

    /**
     * Returns an event whose entity is null until the package-level create sets it; eventConfig
     * goes unread.
     */
    public static Event create(Properties eventConfig) {
        return new StoreMemberLostEvent();
    }

    static StoreMemberLostEvent create(IStoreBinding source, IDiscoveryEntity entity) {
        final StoreMemberLostEvent event = (StoreMemberLostEvent) EventFactory.getInstance().createEvent(StoreEventTypes.MEMBER_LOST);
        event.init(source);
        event.entity = entity;
        return event;
    }

    final IDiscoveryEntity getEntity() {
        return entity;
    }
}
