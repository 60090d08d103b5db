package com.prilavia.ods.impl;

import com.prilavia.event.Event;
import com.prilavia.event.EventFactory;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreEvent;

/**
 * Base of the store events. Its static initializer registers every store event type with the
 * EventFactory (through each class's create(Properties) hook), so that the events' own create(...)
 * methods can get instances by type id; each new store event class adds its line here.
 */
public abstract class StoreEvent extends Event implements IStoreEvent {

    static {
        final EventFactory factory = EventFactory.getInstance();
        factory.registerEventType((short) 301, StoreBindingFailedEvent::create);
        factory.registerEventType((short) 302, StoreBindingRoleChangedEvent::create);
        factory.registerEventType((short) 303, StoreCommitCompletionEvent::create);
        factory.registerEventType((short) 304, StoreMemberUpEvent::create);
        factory.registerEventType((short) 305, StoreMemberInitCompleteEvent::create);
        factory.registerEventType((short) 306, StoreMemberDownEvent::create);
        factory.registerEventType((short) 307, StoreObjectAddedEvent::create);
        factory.registerEventType((short) 308, StoreObjectRemovedEvent::create);
        factory.registerEventType((short) 309, StoreObjectReceivedEvent::create);
        factory.registerEventType((short) 310, StoreObjectUpdatedEvent::create);
        factory.registerEventType((short) 311, StoreTransactionLogRepairedEvent::create);
        factory.registerEventType((short) 312, StoreMemberFoundEvent::create);
        factory.registerEventType((short) 313, StoreMemberLostEvent::create);
        factory.registerEventType((short) 314, StoreMemberInitReadyEvent::create);
        factory.registerEventType((short) 315, StoreMemberConnectRequestEvent::create);
        factory.registerEventType((short) 316, StoreMemberHandshakeStartReadyEvent::create);
        factory.registerEventType((short) 317, StoreMemberHandshakeBackupHelloEvent::create);
        factory.registerEventType((short) 318, StoreMemberConnectReplyEvent::create);
        factory.registerEventType((short) 319, StoreMemberTableOpenWaitCompletionEvent::create);
        factory.registerEventType((short) 320, StoreMemberHandshakePrimaryHelloEvent::create);
        factory.registerEventType((short) 321, StorePersisterCompactionStartedEvent::create);
        factory.registerEventType((short) 322, StorePersisterCompactionCompletedEvent::create);
        factory.registerEventType((short) 323, StorePersisterCompactionErrorEvent::create);
    }

    protected StoreEvent(short type) {
        super(type);
    }

    /**
     * Sets the binding that raised the event (null for events raised outside a binding).
     */
    protected final void init(IStoreBinding source) {
        setSource(source);
    }

    @Override
    public IStoreBinding getSource() {
        return (IStoreBinding) super.getSource();
    }
}
