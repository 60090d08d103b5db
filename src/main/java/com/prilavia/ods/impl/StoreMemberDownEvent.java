package com.prilavia.ods.impl;

import com.prilavia.event.Event;
import com.prilavia.ods.StoreEventTypes;

import java.util.Properties;

/**
 * Raised when a member of the store goes down: its link closed or failed (MEMBER_DOWN).
 */
public final class StoreMemberDownEvent extends StoreMemberEvent {
    private StoreMemberDownEvent() {
        super(StoreEventTypes.MEMBER_DOWN);
    }

    /**
     * This is the factory hook. StoreMemberEvent.create sets the member.
     */
    public static Event create(Properties eventConfig) {
        return new StoreMemberDownEvent();
    }
}
