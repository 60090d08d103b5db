/*
 * Built through the public create, which takes a LOG_COMPACTION_ERROR instance from EventFactory,
 * passes the source to init, and stores the persister and the exception. The public getters return
 * both as passed.
 */
package com.prilavia.ods.impl;

import com.prilavia.event.Event;
import com.prilavia.event.EventFactory;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStorePersister;
import com.prilavia.ods.StoreEventTypes;

import java.util.Properties;

/**
 * Raised (type 323, LOG_COMPACTION_ERROR) when a persister's compaction, or the scavenging of its
 * old logs, fails; it carries the persister and the cause.
 */
public final class StorePersisterCompactionErrorEvent extends StoreEvent {

    private IStorePersister persister;
    private Exception cause;

    private StorePersisterCompactionErrorEvent() {
        super(StoreEventTypes.LOG_COMPACTION_ERROR);
    }

    static Event create(Properties eventConfig) {
        return new StorePersisterCompactionErrorEvent();
    }

    public static StorePersisterCompactionErrorEvent create(IStoreBinding source, IStorePersister persister, Exception cause) {
        final StorePersisterCompactionErrorEvent event = (StorePersisterCompactionErrorEvent) EventFactory.getInstance().createEvent(StoreEventTypes.LOG_COMPACTION_ERROR);
        event.init(source);
        event.persister = persister;
        event.cause = cause;
        return event;
    }

    public IStorePersister getPersister() {
        return persister;
    }

    /**
     * This getCause belongs to the event, not to Throwable. It hands back the exception given to
     * create, or null on an event from the Properties factory.
     */
    public Exception getCause() {
        return cause;
    }
}
