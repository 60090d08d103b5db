package com.prilavia.ods;

import com.prilavia.event.IEvent;

/**
 * The StoreEvent interface is an event interface for events dispatched by
 * store bindings
 */
public interface IStoreEvent extends IEvent {
    /**
     * Returns the source of the event.
     *
     * @return Returns the binding that was the source of the event.
     */
    @Override
    public IStoreBinding getSource();
}
