/*
 * Builds the event raised when a store binding's transaction log was repaired at open: the public
 * factory method makes a bare instance, and the package-level create gets one from the event
 * factory and initialises it with the source binding.
 */
package com.prilavia.ods.impl;

import com.prilavia.event.Event;
import com.prilavia.event.EventFactory;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.StoreEventTypes;

import java.util.Properties;

/**
 * Raised at open when the binding's transaction log had to be repaired (TRANSACTION_LOG_REPAIRED).
 */
public final class StoreTransactionLogRepairedEvent extends StoreEvent {
    private StoreTransactionLogRepairedEvent() {
        super(StoreEventTypes.TRANSACTION_LOG_REPAIRED);
    }

    public static Event create(Properties eventConfig) {
        return new StoreTransactionLogRepairedEvent();
    }

    static StoreTransactionLogRepairedEvent create(IStoreBinding source) {
        // The cast succeeds only if the event factory yields this class for
        // TRANSACTION_LOG_REPAIRED; otherwise it throws ClassCastException.
        final StoreTransactionLogRepairedEvent event = (StoreTransactionLogRepairedEvent) EventFactory.getInstance().createEvent(StoreEventTypes.TRANSACTION_LOG_REPAIRED);
        event.init(source);
        return event;
    }
}
