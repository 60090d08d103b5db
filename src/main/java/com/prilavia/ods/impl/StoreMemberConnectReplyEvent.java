/*
 * Carries one member's answer to a connect request in a MEMBER_CONNECT_REPLY event. The
 * package-level create gets an instance from EventFactory, passes the source binding to init, then
 * stores the replying member and its role for handlers in this package to read.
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
 * Control event: a member replied to this member's connect request, with its role or null (MEMBER_CONNECT_REPLY).
 */
public final class StoreMemberConnectReplyEvent extends StoreEvent implements IStoreMemberControlEvent {
    private IStoreMember member;
    private IStoreBinding.Role memberRole;

    private StoreMemberConnectReplyEvent() {
        super(StoreEventTypes.MEMBER_CONNECT_REPLY);
    }

    public static Event create(Properties eventConfig) {
        return new StoreMemberConnectReplyEvent();
    }

    /**
     * memberRole may be null, as the class comment allows. The cast throws ClassCastException if
     * EventFactory maps MEMBER_CONNECT_REPLY to another class.
     */
    static StoreMemberConnectReplyEvent create(IStoreBinding source, IStoreMember member, IStoreBinding.Role memberRole) {
        final StoreMemberConnectReplyEvent event = (StoreMemberConnectReplyEvent) EventFactory.getInstance().createEvent(StoreEventTypes.MEMBER_CONNECT_REPLY);
        event.init(source);
        event.member = member;
        event.memberRole = memberRole;
        return event;
    }

    final IStoreMember getMember() {
        return member;
    }

    final IStoreBinding.Role getMemberRole() {
        return memberRole;
    }
}
