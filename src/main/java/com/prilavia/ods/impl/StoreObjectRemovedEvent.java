package com.prilavia.ods.impl;

import com.prilavia.event.Event;
import com.prilavia.ods.StoreEventTypes;

import java.util.Properties;

/**
 * Raised when an object is removed from the store by a commit the binding applies (OBJECT_REMOVED).
 */
public final class StoreObjectRemovedEvent extends StoreObjectEvent {
    private StoreObjectRemovedEvent() {
        super(StoreEventTypes.OBJECT_REMOVED);
    }

    /**
     * This is the factory hook. StoreObjectEvent.create sets the removed object.
     */
    public static Event create(Properties eventConfig) {
        return new StoreObjectRemovedEvent();
    }
}
