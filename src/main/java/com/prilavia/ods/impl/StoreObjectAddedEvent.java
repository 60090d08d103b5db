package com.prilavia.ods.impl;

import com.prilavia.event.Event;
import com.prilavia.ods.StoreEventTypes;

import java.util.Properties;

/**
 * Raised when an object is added to the store by a commit the binding applies (OBJECT_ADDED).
 */
public final class StoreObjectAddedEvent extends StoreObjectEvent {
    private StoreObjectAddedEvent() {
        super(StoreEventTypes.OBJECT_ADDED);
    }

    /**
     * This is the factory hook. StoreObjectEvent.create sets the object.
     */
    public static Event create(Properties eventConfig) {
        return new StoreObjectAddedEvent();
    }
}
