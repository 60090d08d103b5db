/*
 * Carries the cause of a store binding's failure in a BINDING_FAILED event: StoreBindingImpl.fail
 * builds it with create(source, exception) and hands it to dispatch, which passes it to the
 * binding's handler and disposes it once the handler returns.
 */
package com.prilavia.ods.impl;

import com.prilavia.event.Event;
import com.prilavia.event.EventFactory;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.StoreEventTypes;

import java.util.Properties;

/**
 * Raised when a store binding fails (BINDING_FAILED); carries the cause.
 */
public final class StoreBindingFailedEvent extends StoreEvent {
    private Exception exception;

    private StoreBindingFailedEvent() {
        super(StoreEventTypes.BINDING_FAILED);
    }

    public static Event create(Properties eventConfig) {
        return new StoreBindingFailedEvent();
    }

    static StoreBindingFailedEvent create(IStoreBinding source, Exception exception) {
        // The cast holds only while the event factory makes BINDING_FAILED events of this class.
        final StoreBindingFailedEvent event = (StoreBindingFailedEvent) EventFactory.getInstance().createEvent(StoreEventTypes.BINDING_FAILED);
        event.init(source);
        event.exception = exception;
        return event;
    }

    public Exception getException() {
        return exception;
    }
}
