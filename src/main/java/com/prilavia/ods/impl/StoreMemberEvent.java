package com.prilavia.ods.impl;

import com.prilavia.event.EventFactory;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreMember;

/**
 * Base of the events about one member of the store (up, init complete, down); carries the member.
 */
public abstract class StoreMemberEvent extends StoreEvent {
    private IStoreMember member;

    StoreMemberEvent(short type) {
        super(type);
    }

    /**
     * An event of the given type (MEMBER_UP, MEMBER_INIT_COMPLETE or MEMBER_DOWN) about the member.
     */
    static StoreMemberEvent create(short type, IStoreBinding source, IStoreMember member) {
        // The factory must map type to a StoreMemberEvent subclass. For any other type the cast
        // throws ClassCastException.
        final StoreMemberEvent event = (StoreMemberEvent) EventFactory.getInstance().createEvent(type);
        event.init(source);
        event.member = member;
        return event;
    }

    /**
     * This returns null for an event made by the factory hook and never filled by create.
     */
    public final IStoreMember getMember() {
        return member;
    }
}
