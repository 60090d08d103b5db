package com.prilavia.ods.impl;

import com.prilavia.event.Event;
import com.prilavia.ods.StoreEventTypes;

import java.util.Properties;

/**
 * Raised when an object is updated in the store by a commit the binding applies (OBJECT_UPDATED).
 */
public final class StoreObjectUpdatedEvent extends StoreObjectEvent {
    private StoreObjectUpdatedEvent() {
        super(StoreEventTypes.OBJECT_UPDATED);
    }

    /**
     * This is the factory hook. StoreObjectEvent.create sets the updated object.
     */
    public static Event create(Properties eventConfig) {
        return new StoreObjectUpdatedEvent();
    }
}
