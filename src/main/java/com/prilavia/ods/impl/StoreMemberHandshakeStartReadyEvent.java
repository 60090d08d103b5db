/*
 * Names, in a MEMBER_HANDSHAKE_START_READY event, the member the handshake may begin with. create
 * gets the event from EventFactory, passes the source binding to init and stores that member for
 * getMember.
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
 * Control event: this primary may start the handshake with a member (MEMBER_HANDSHAKE_START_READY).
 */
public final class StoreMemberHandshakeStartReadyEvent extends StoreEvent implements IStoreMemberControlEvent {
    private IStoreMember member;

    private StoreMemberHandshakeStartReadyEvent() {
        super(StoreEventTypes.MEMBER_HANDSHAKE_START_READY);
    }

    public static Event create(Properties eventConfig) {
        return new StoreMemberHandshakeStartReadyEvent();
    }

    /**
     * The cast throws ClassCastException if EventFactory maps MEMBER_HANDSHAKE_START_READY to
     * another class. The member is stored without a null check.
     */
    static StoreMemberHandshakeStartReadyEvent create(IStoreBinding source, IStoreMember member) {
        final StoreMemberHandshakeStartReadyEvent event = (StoreMemberHandshakeStartReadyEvent) EventFactory.getInstance().createEvent(StoreEventTypes.MEMBER_HANDSHAKE_START_READY);
        event.init(source);
        event.member = member;
        return event;
    }

    final IStoreMember getMember() {
        return member;
    }
}
