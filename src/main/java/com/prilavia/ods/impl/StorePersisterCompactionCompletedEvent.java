/*
 * Reports a finished log compaction as a LOG_COMPACTION_COMPLETED event. The public create takes
 * an instance from EventFactory, passes the source to init, and copies in the persister and four
 * sizes, which the public getters return unchanged. Unlike the member events, the Properties
 * factory here is package-private while the populating create is public.
 */
package com.prilavia.ods.impl;

import com.prilavia.event.Event;
import com.prilavia.event.EventFactory;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStorePersister;
import com.prilavia.ods.StoreEventTypes;

import java.util.Properties;

/**
 * Raised (type 322, LOG_COMPACTION_COMPLETED) when a persister has compacted its log; it carries
 * the persister and the log's used and allocated sizes before and after.
 */
public final class StorePersisterCompactionCompletedEvent extends StoreEvent {

    private IStorePersister persister;
    private long oldLogSize;
    private long oldLogFileSize;
    private long newLogSize;
    private long newLogFileSize;

    private StorePersisterCompactionCompletedEvent() {
        super(StoreEventTypes.LOG_COMPACTION_COMPLETED);
    }

    static Event create(Properties eventConfig) {
        return new StorePersisterCompactionCompletedEvent();
    }

    /**
     * All four sizes are longs in the order old used, old allocated, new used, new allocated, so
     * swapped arguments compile without error. None is checked: passing 900, 1024, 300, 512 gives
     * exactly those back from the getters.
     */
    public static StorePersisterCompactionCompletedEvent create(IStoreBinding source, IStorePersister persister, long oldLogSize, long oldLogFileSize, long newLogSize,
            long newLogFileSize) {
        final StorePersisterCompactionCompletedEvent event = (StorePersisterCompactionCompletedEvent) EventFactory.getInstance().createEvent(StoreEventTypes.LOG_COMPACTION_COMPLETED);
        event.init(source);
        event.persister = persister;
        event.oldLogSize = oldLogSize;
        event.oldLogFileSize = oldLogFileSize;
        event.newLogSize = newLogSize;
        event.newLogFileSize = newLogFileSize;
        return event;
    }

    public IStorePersister getPersister() {
        return persister;
    }

    public long getOldLogSize() {
        return oldLogSize;
    }

    public long getOldLogFileSize() {
        return oldLogFileSize;
    }

    public long getNewLogSize() {
        return newLogSize;
    }

    public long getNewLogFileSize() {
        return newLogFileSize;
    }
}
