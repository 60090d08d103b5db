package com.prilavia.ods;

import com.eaio.uuid.UUID;
import com.prilavia.event.IEventSource;
import com.prilavia.query.IQueryAPICallerContext;

import java.util.Map;

/**
 * This interface represents a binding between a store object and store cluster
 * member.
 */
public interface IStoreBinding extends IEventSource {
    /** used during close to preclude the invocation of commit completions */
    public int NO_COMMIT_COMPLETIONS = 0x01;
    /**
     * used when creating a binding to preserve inter-cluster replication
     * channel joins
     */
    public int PRESERVE_ICR_CHANNEL_JOINS = 0x02;
    /**
     * used during commit to suppress dispatch of the commit completion event
     * when the commit completes synchronously
     */
    public static int SUPPRESS_COMPLETION_EVENT_DISPATCH_IF_SYNC_COMPLETION = 0x8;

    /**
     * Replication role of a binding within its own cluster.
     */
    public static enum Role {
        /** the replica owns the primary role */
        Primary,
        /** the replica owns a backup role */
        Backup,
    }

    /**
     * Role of the member in inter-cluster replication, separate from its in-cluster Role.
     */
    public static enum InterClusterReplicationRole {
        /** the replica behaves as a sender */
        Sender,
        /** the replica behaves as a standalone receiver */
        StandaloneReceiver,
    }

    /**
     * Lifecycle state of the binding itself.
     */
    public static enum State {
        /** the binding is initializing */
        Opening,
        /** the binding is open and bound */
        Open,
        /** the binding has failed */
        Failed,
        /** the binding is closed */
        Closed,
    }

    /**
     * Package-private kinds of change a binding records; StoreBinding maps each one to an ODS
     * subheader flag.
     */
    static enum Operation {
        /** an operation that puts an object to a store */
        Put,
        /** an operation that updates an existing object in a store */
        Update,
        /** an operation that removes an object from the store */
        Remove,
        /** an operation that sends an object to linked stores */
        Send,
    }

    /**
     * Keys for the map passed to open(Map); the map value is an enum matching the key, such as a
     * Role.
     */
    public static enum StartupExpectation {
        /** the role the binding is expected to have once opened */
        Role,

        /** whether the transaction log is expected to be empty on open */
        LogEmptiness,

    }

    /**
     * Opens the binding.
     *
     * @throws OdsException
     *             Thrown when the binding fails to open
     */
    public void open() throws OdsException;

    /**
     * Same as open() but allows a set of startup expectations to be passed in.
     *
     * @param expectations
     *            a set of expectations keyed by StartupExpectation.
     */
    public void open(Map<StartupExpectation, Enum<?>> expectations) throws OdsException;

    /**
     * Returns the member to which this binding is bound.
     *
     * @return Returns this binding's member
     */
    public IStoreMember getMember();

    /**
     * Returns the descriptor of the store to which this binding is bound.
     *
     * @return Returns the descriptor of the store to which this binding is
     *         bound.
     */
    public StoreDescriptor getDescriptor();

    /**
     * Accesses the StoreEventHandler that was provided with this binding when
     * it was created.
     *
     * @return Returns the StoreEventHandler that was provided with this binding
     *         when it was created.
     */
    public IStoreEventHandler getEventHandler();

    /**
     * Accesses the state of this binding itself.
     *
     * @return Returns the state of the binding.
     */
    public State getState();

    /**
     * Accesses the set of statistics recorded on the binding.
     *
     * @return Returns the set of statistics recorded on the binding.
     */
    public IStoreBindingStats getStats();

    /**
     * Accesses the current replication role of this binding.
     *
     * @return Returns the current replication role of this binding.
     */
    public Role getRole();

    /**
     * Accesses the current inter-cluster replication role of the store member
     * within the binding.
     *
     * @return Returns the current inter-cluster replication role of the store
     *         member within the binding.
     */
    public IStoreBinding.InterClusterReplicationRole getInterClusterReplicationRole();

    /**
     * Returns the number of store members in the cluster of this binding's
     * member.
     *
     * @return Returns the number of store members in the cluster.
     */
    public int getMemberCount();

    /**
     * Returns whether persistence quorum is currently met.
     *
     * @return Returns quorum state
     */
    public boolean isPersistenceQuorumMet();

    /**
     * Provides access to the persister that is bound to this binding.
     *
     * @return Returns the persister bound to this binding.
     */
    public IStorePersister getPersister();

    /**
     * Gets the API interface for the inter-cluster replication sender.
     *
     * @return Returns the API interface for the inter-cluster replication
     *         sender.
     */
    public IStoreSender getICRSender();

    /**
     * Provides access to the transaction log that is bound to this binding.
     *
     * @return Returns the transaction log bound to this binding.
     */
    public IStoreTransactionLog getTransactionLog();

    /**
     * Gets the API interface for the query engine.
     *
     * @return Returns the query engine
     */
    public IStoreQueryEngine getQueryEngine();

    /**
     * Materializes the binding as a store query repository.
     *
     * @return Returns a query repository facade for this store.
     */

    public IStoreQueryRepository asQueryRepository();

    /**
     * Creates a holder to capture commit result information.
     *
     * @return the implementation
     */
    public IStoreCommitCompletionEvent createCommitCompletionEvent();

    /**
     * Gets the total number of objects currently stored in the binding without
     * acquiring the binding lock.
     *
     * @return the total number of objects currently stored in the binding
     */
    public int sizeUnprotected();

    /**
     * Acquires the total number of objects currently stored in the binding.
     *
     * @return Returns the total number of objects currently stored in the
     *         binding
     */
    public int size();

    /**
     * Processes a store member control event.
     *
     * @param controlEvent
     *            The control event to be processed
     */
    public void processMemberControlEvent(IStoreMemberControlEvent controlEvent);

    /**
     * Indicates that a field within an object has been updated in-place.
     *
     * @param object
     *            The object that was updated
     * @param fieldId
     *            the field that has changed
     * @param oldValue
     *            The previous value of the field.
     * @param newValue
     *            The new value of the field.
     */
    public <T> void recordFieldUpdate(IStoreObject object, IStoreField<T> fieldId, T oldValue, T newValue);

    /**
     * Puts an object to the store.
     *
     * @param object
     *            The object that should be put to the store.
     * @return Returns the binding.
     */
    public IStoreBinding put(IStoreObject object);

    /**
     * Sends an object to linked stores.
     *
     * @param object
     *            The object that should be sent.
     * @return Returns the binding.
     */
    public IStoreBinding send(IStoreObject object);

    /**
     * Gets the object associated with the provided id from the store.
     */
    public IStoreObject get(UUID id);

    /**
     * Removes an existing object from the store.
     *
     * @param object
     *            The object that should be removed from the store.
     * @return Returns the binding.
     */
    public IStoreBinding remove(IStoreObject object);

    /**
     * Commits the provided messages along with the accumulated changes into
     * the store.
     *
     * @param transactionId
     *            the local application transaction id
     * @param stableTransactionId
     *            the stable transaction id
     * @param messages
     *            An array of zero or more StoreObjects to be dispatched.
     * @param count
     *            the number of messages to process
     * @param completion
     *            The event to use to notify the application of commit
     *            completion.
     * @param properties
     *            commit flags
     * @return Returns the commit completion event
     * @throws OdsException
     *             if the commit fails
     */
    public IStoreCommitCompletionEvent commit(long transactionId, long stableTransactionId,
            IStoreObject[] messages, int count, IStoreCommitCompletionEvent completion, int properties)
            throws OdsException;

    /**
     * Commits the accumulated changes into the store.
     *
     * @param transactionId
     *            the local application transaction id
     * @param stableTransactionId
     *            the stable transaction id
     * @param completion
     *            The event to use to notify the application of commit
     *            completion.
     * @param properties
     *            commit flags
     * @return Returns the commit completion event
     * @throws OdsException
     *             if the commit fails
     */
    public IStoreCommitCompletionEvent commit(long transactionId, long stableTransactionId,
            IStoreCommitCompletionEvent completion, int properties) throws OdsException;

    /**
     * Commits the accumulated changes into the store.
     *
     * @param completion
     *            The event to use to notify the application of commit
     *            completion.
     * @return Returns the commit completion event
     * @throws OdsException
     *             if the commit fails
     */
    public IStoreCommitCompletionEvent commit(IStoreCommitCompletionEvent completion) throws OdsException;

    /**
     * Marks the current point in the change set so that rollback(int) can return to it.
     */
    public int createSavepoint();

    /**
     * Returns the savepoint most recently created.
     */
    public int getLastSavepoint();

    /**
     * Rolls back the accumulated change set within this binding.
     *
     * @return Returns the binding.
     */
    public IStoreBinding rollback();

    /**
     * Rolls back the accumulated change set within this binding to the given
     * savepoint.
     *
     * @return Returns the binding.
     */
    public IStoreBinding rollback(int savepoint);

    /**
     * Fails the binding with the given exception.
     *
     * @param e
     *            The exception or failure
     */
    public void fail(Exception e);

    /**
     * Closes the binding.
     *
     * @param flags
     *            Close flags, e.g. NO_COMMIT_COMPLETIONS
     */
    public void close(int flags);

    /**
     * Sets the caller context that the binding uses for query API calls.
     */
    public void setQueryAPICallerContext(IQueryAPICallerContext queryAPICallerContext);

    /**
     * Creates a unique index over the given field path under the given name.
     */
    public <K, T extends IStoreObject> IStoreUniqueIndex<K, T> createUniqueIndex(String fieldPath,
            String name);

    /**
     * Creates a non-unique index over the given field path under the given name.
     */
    public <K, T extends IStoreObject> IStoreNonUniqueIndex<K, T> createNonUniqueIndex(
            String fieldPath, String name);

    /**
     * Returns whether an index with that name was dropped.
     */
    public boolean dropIndexByName(String name);

    /**
     * Returns whether an index on that field path was dropped.
     */
    public boolean dropIndex(String fieldPath);

    /**
     * Returns whether the given index was dropped.
     */
    public boolean dropIndex(IStoreIndex<?, ?> index);

    /**
     * Looks up the unique index on the field path.
     */
    public <K, T extends IStoreObject> IStoreUniqueIndex<K, T> getUniqueIndex(
            String fieldPath);

    /**
     * Looks up the non-unique index on the field path.
     */
    public <K, T extends IStoreObject> IStoreNonUniqueIndex<K, T> getNonUniqueIndex(
            String fieldPath);

}
