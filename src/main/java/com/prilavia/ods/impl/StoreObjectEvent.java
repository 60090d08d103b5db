package com.prilavia.ods.impl;

import com.prilavia.event.EventFactory;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreObject;

/**
 * Base of the events about one store object (added, removed, updated); carries the object.
 */
public abstract class StoreObjectEvent extends StoreEvent {
    private IStoreObject object;

    StoreObjectEvent(short type) {
        super(type);
    }

    /**
     * An event of the given type (OBJECT_ADDED, OBJECT_REMOVED or OBJECT_UPDATED) about the object.
     */
    static StoreObjectEvent create(short type, IStoreBinding source, IStoreObject object) {
        // The factory must map type to a StoreObjectEvent subclass. For any other type the cast
        // throws ClassCastException.
        final StoreObjectEvent event = (StoreObjectEvent) EventFactory.getInstance().createEvent(type);
        event.init(source);
        event.object = object;
        return event;
    }

    public final IStoreObject getObject() {
        return object;
    }
}
