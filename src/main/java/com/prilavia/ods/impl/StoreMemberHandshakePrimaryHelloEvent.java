/*
 * Carries the primary's opening message of the handshake as a MEMBER_HANDSHAKE_PRIMARY_HELLO
 * event. create takes an instance from EventFactory and passes the source to init, then stores the
 * member and the primary's last committed transaction id.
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
 * Control event: the primary opened the handshake with its last committed transaction id (MEMBER_HANDSHAKE_PRIMARY_HELLO).
 */
public final class StoreMemberHandshakePrimaryHelloEvent extends StoreEvent implements IStoreMemberControlEvent {
    private IStoreMember member;
    private long lastCommittedTransactionId;

    private StoreMemberHandshakePrimaryHelloEvent() {
        super(StoreEventTypes.MEMBER_HANDSHAKE_PRIMARY_HELLO);
    }

    /**
     * Yields an empty event: member is null and the transaction id is 0 until the package-level
     * create fills them. eventConfig is ignored.
     */
    public static Event create(Properties eventConfig) {
        return new StoreMemberHandshakePrimaryHelloEvent();
    }

    /**
     * The cast relies on EventFactory returning this class for the type; otherwise it throws
     * ClassCastException.
     */
    static StoreMemberHandshakePrimaryHelloEvent create(IStoreBinding source, IStoreMember member, long lastCommittedTransactionId) {
        final StoreMemberHandshakePrimaryHelloEvent event = (StoreMemberHandshakePrimaryHelloEvent) EventFactory.getInstance().createEvent(StoreEventTypes.MEMBER_HANDSHAKE_PRIMARY_HELLO);
        event.init(source);
        event.member = member;
        event.lastCommittedTransactionId = lastCommittedTransactionId;
        return event;
    }

    final IStoreMember getMember() {
        return member;
    }

    final long getLastCommittedTransactionId() {
        return lastCommittedTransactionId;
    }
}
