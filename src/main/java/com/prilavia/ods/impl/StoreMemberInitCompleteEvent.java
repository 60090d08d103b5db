package com.prilavia.ods.impl;

import com.prilavia.event.Event;
import com.prilavia.ods.StoreEventTypes;

import java.util.Properties;

/**
 * Raised when a backup member has been initialized with the primary's objects (MEMBER_INIT_COMPLETE).
 */
public final class StoreMemberInitCompleteEvent extends StoreMemberEvent {
    private StoreMemberInitCompleteEvent() {
        super(StoreEventTypes.MEMBER_INIT_COMPLETE);
    }

    /**
     * This is the factory hook. StoreMemberEvent.create sets the backup member.
     */
    public static Event create(Properties eventConfig) {
        return new StoreMemberInitCompleteEvent();
    }
}
