/*
 * Carries no data beyond its type and source. create takes an instance for
 * MEMBER_TABLE_OPEN_WAIT_COMPLETION from EventFactory and passes the given binding to init, so
 * handlers learn only which binding's wait ended.
 */
package com.prilavia.ods.impl;

import com.prilavia.event.Event;
import com.prilavia.event.EventFactory;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreMemberControlEvent;
import com.prilavia.ods.StoreEventTypes;

import java.util.Properties;

/**
 * Control event: the replicator's wait for members at open has run out (MEMBER_TABLE_OPEN_WAIT_COMPLETION).
 */
public final class StoreMemberTableOpenWaitCompletionEvent extends StoreEvent implements IStoreMemberControlEvent {
    private StoreMemberTableOpenWaitCompletionEvent() {
        super(StoreEventTypes.MEMBER_TABLE_OPEN_WAIT_COMPLETION);
    }

    public static Event create(Properties eventConfig) {
        return new StoreMemberTableOpenWaitCompletionEvent();
    }

    /**
     * The cast throws ClassCastException if EventFactory maps this type to another class.
     */
    static StoreMemberTableOpenWaitCompletionEvent create(IStoreBinding source) {
        final StoreMemberTableOpenWaitCompletionEvent event = (StoreMemberTableOpenWaitCompletionEvent) EventFactory.getInstance().createEvent(StoreEventTypes.MEMBER_TABLE_OPEN_WAIT_COMPLETION);
        event.init(source);
        return event;
    }
}
