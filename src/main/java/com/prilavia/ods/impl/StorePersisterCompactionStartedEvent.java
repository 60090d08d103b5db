/*
 * Built through the public create, which takes a LOG_COMPACTION_STARTED instance from
 * EventFactory, passes the source binding to init, and records the persister with two sizes. The
 * public getters return them unchanged.
 */
package com.prilavia.ods.impl;

import com.prilavia.event.Event;
import com.prilavia.event.EventFactory;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStorePersister;
import com.prilavia.ods.StoreEventTypes;

import java.util.Properties;

/**
 * Raised (type 321, LOG_COMPACTION_STARTED) when a persister starts compacting its log; it
 * carries the persister and the log's used and allocated sizes at the start.
 */
public final class StorePersisterCompactionStartedEvent extends StoreEvent {

    private IStorePersister persister;
    private long logSize;
    private long logFileSize;

    private StorePersisterCompactionStartedEvent() {
        super(StoreEventTypes.LOG_COMPACTION_STARTED);
    }

    /**
     * Package-private, unlike the create below; the event it returns has a null persister and zero
     * sizes until filled.
     */
    static Event create(Properties eventConfig) {
        return new StorePersisterCompactionStartedEvent();
    }

    /**
     * Both sizes are longs in the order used then allocated, so swapped arguments compile
     * silently.
     */
    public static StorePersisterCompactionStartedEvent create(IStoreBinding source, IStorePersister persister, long logSize, long logFileSize) {
        final StorePersisterCompactionStartedEvent event = (StorePersisterCompactionStartedEvent) EventFactory.getInstance().createEvent(StoreEventTypes.LOG_COMPACTION_STARTED);
        event.init(source);
        event.persister = persister;
        event.logSize = logSize;
        event.logFileSize = logFileSize;
        return event;
    }

    public IStorePersister getPersister() {
        return persister;
    }

    public long getLogSize() {
        return logSize;
    }

    public long getLogFileSize() {
        return logFileSize;
    }
}
