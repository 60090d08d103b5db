package com.prilavia.ods.impl;

import com.prilavia.event.Event;
import com.prilavia.ods.StoreEventTypes;

import java.util.Properties;

/**
 * Raised when a backup receives an object the primary sent in a commit (OBJECT_RECEIVED); the object is not stored.
 */
public final class StoreObjectReceivedEvent extends StoreObjectEvent {
    private StoreObjectReceivedEvent() {
        super(StoreEventTypes.OBJECT_RECEIVED);
    }

    /**
     * This is the factory hook. The object it will carry is seen by the backup but not held in its
     * store.
     */
    public static Event create(Properties eventConfig) {
        return new StoreObjectReceivedEvent();
    }
}
