/*
 * Serves as the common base of the store events and ties each store event type id to the class
 * whose create(Properties) hook builds it. The static initializer runs when this class is first
 * initialized, and that happens before any subclass can be constructed. So the factory knows every
 * listed type before a subclass's create(...) asks it for an instance by id. Subclasses pass their
 * type id up through the constructor and set the raising binding with init(source). getSource()
 * narrows the inherited source to IStoreBinding.
 */
package com.prilavia.ods.impl;

import com.prilavia.event.Event;
import com.prilavia.event.EventFactory;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreEvent;
import com.prilavia.ods.StoreEventTypes;

/**
 * Base of the store events. Its static initializer registers every store event type with the
 * EventFactory (through each class's create(Properties) hook), so that the events' own create(...)
 * methods can get instances by type id; each new store event class adds its line here.
 */
public abstract class StoreEvent extends Event implements IStoreEvent {

    static {
        // Every registration goes to the one instance that EventFactory.getInstance() returns,
        // which is the same instance the subclasses' create(...) methods ask for events.
        final EventFactory factory = EventFactory.getInstance();
        // Each entry pairs a StoreEventTypes id with a method reference to one class's
        // create(Properties). The casts in the subclasses' create(...) methods depend on each id
        // being paired with its own class, as BINDING_ROLE_CHANGED is paired with
        // StoreBindingRoleChangedEvent::create.
        factory.registerEventType(StoreEventTypes.BINDING_FAILED, StoreBindingFailedEvent::create);
        factory.registerEventType(StoreEventTypes.BINDING_ROLE_CHANGED, StoreBindingRoleChangedEvent::create);
        factory.registerEventType(StoreEventTypes.COMMIT_COMPLETION, StoreCommitCompletionEvent::create);
        factory.registerEventType(StoreEventTypes.MEMBER_UP, StoreMemberUpEvent::create);
        factory.registerEventType(StoreEventTypes.MEMBER_INIT_COMPLETE, StoreMemberInitCompleteEvent::create);
        factory.registerEventType(StoreEventTypes.MEMBER_DOWN, StoreMemberDownEvent::create);
        factory.registerEventType(StoreEventTypes.OBJECT_ADDED, StoreObjectAddedEvent::create);
        factory.registerEventType(StoreEventTypes.OBJECT_REMOVED, StoreObjectRemovedEvent::create);
        factory.registerEventType(StoreEventTypes.OBJECT_RECEIVED, StoreObjectReceivedEvent::create);
        factory.registerEventType(StoreEventTypes.OBJECT_UPDATED, StoreObjectUpdatedEvent::create);
        factory.registerEventType(StoreEventTypes.TRANSACTION_LOG_REPAIRED, StoreTransactionLogRepairedEvent::create);
        factory.registerEventType(StoreEventTypes.MEMBER_FOUND, StoreMemberFoundEvent::create);
        factory.registerEventType(StoreEventTypes.MEMBER_LOST, StoreMemberLostEvent::create);
        factory.registerEventType(StoreEventTypes.MEMBER_INIT_READY, StoreMemberInitReadyEvent::create);
        factory.registerEventType(StoreEventTypes.MEMBER_CONNECT_REQUEST, StoreMemberConnectRequestEvent::create);
        factory.registerEventType(StoreEventTypes.MEMBER_HANDSHAKE_START_READY, StoreMemberHandshakeStartReadyEvent::create);
        factory.registerEventType(StoreEventTypes.MEMBER_HANDSHAKE_BACKUP_HELLO, StoreMemberHandshakeBackupHelloEvent::create);
        factory.registerEventType(StoreEventTypes.MEMBER_CONNECT_REPLY, StoreMemberConnectReplyEvent::create);
        factory.registerEventType(StoreEventTypes.MEMBER_TABLE_OPEN_WAIT_COMPLETION, StoreMemberTableOpenWaitCompletionEvent::create);
        factory.registerEventType(StoreEventTypes.MEMBER_HANDSHAKE_PRIMARY_HELLO, StoreMemberHandshakePrimaryHelloEvent::create);
        // The three log compaction types are built by persister event classes rather than by
        // classes named Store...Event, but they are registered here like the rest.
        factory.registerEventType(StoreEventTypes.LOG_COMPACTION_STARTED, StorePersisterCompactionStartedEvent::create);
        factory.registerEventType(StoreEventTypes.LOG_COMPACTION_COMPLETED, StorePersisterCompactionCompletedEvent::create);
        factory.registerEventType(StoreEventTypes.LOG_COMPACTION_ERROR, StorePersisterCompactionErrorEvent::create);
    }

    /**
     * The type id is fixed per subclass, and each subclass passes its own StoreEventTypes
     * constant, as StoreBindingRoleChangedEvent does.
     */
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
