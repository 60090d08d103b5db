package com.prilavia.ods.impl;

import com.prilavia.event.Event;
import com.prilavia.ods.StoreEventTypes;

import java.util.Properties;

/**
 * Raised when a member of the store joins this member's member table (MEMBER_UP).
 */
public final class StoreMemberUpEvent extends StoreMemberEvent {
    private StoreMemberUpEvent() {
        super(StoreEventTypes.MEMBER_UP);
    }

    /**
     * This is the factory hook. StoreMemberEvent.create sets the member.
     */
    public static Event create(Properties eventConfig) {
        return new StoreMemberUpEvent();
    }
}
