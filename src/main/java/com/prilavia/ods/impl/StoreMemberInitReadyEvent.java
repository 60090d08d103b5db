/*
 * Names, in a MEMBER_INIT_READY event, the backup member waiting to be initialized. create asks
 * EventFactory for the instance, passes the source to init and stores the member, which getMember
 * reads back in this package.
 */
package com.prilavia.ods.impl;

import com.prilavia.event.Event;
import com.prilavia.event.EventFactory;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreMember;
import com.prilavia.ods.IStoreMemberControlEvent;
import com.prilavia.ods.StoreEventTypes;

import java.util.Properties;

/**
 * Control event: a backup member is ready to be initialized by this primary (MEMBER_INIT_READY).
 */
public final class StoreMemberInitReadyEvent extends StoreEvent implements IStoreMemberControlEvent {
    private IStoreMember member;

    private StoreMemberInitReadyEvent() {
        super(StoreEventTypes.MEMBER_INIT_READY);
    }

    /**
     * Builds the event with no member set; eventConfig is not consulted.
     */
    public static Event create(Properties eventConfig) {
        return new StoreMemberInitReadyEvent();
    }

    /**
     * The member is stored as given, null included.
     */
    static StoreMemberInitReadyEvent create(IStoreBinding source, IStoreMember member) {
        final StoreMemberInitReadyEvent event = (StoreMemberInitReadyEvent) EventFactory.getInstance().createEvent(StoreEventTypes.MEMBER_INIT_READY);
        event.init(source);
        event.member = member;
        return event;
    }

    final IStoreMember getMember() {
        return member;
    }
}
