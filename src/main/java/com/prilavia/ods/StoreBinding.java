/*
 * Wraps an underlying binding built by the binding factory and runs application calls on it under
 * this wrapper's monitor. Events from the underlying binding first reach an inner handler. Member
 * control events are queued on a single-threaded multiplexer, whose handler applies them to the
 * underlying binding under that same monitor, so they never interleave with puts, commits or
 * rollbacks made through the wrapper. Other events go straight to the application's handler, and
 * BINDING_FAILED is also queued so that it closes the wrapper. The static prepareStorePacketHeader
 * fills a packet's ODS subheader with operation flags, object metadata and optional persister
 * metadata.
 */
package com.prilavia.ods;

import com.eaio.uuid.UUID;
import com.prilavia.event.Event;
import com.prilavia.event.EventMultiplexerSingleThreaded;
import com.prilavia.event.IEventHandler;
import com.prilavia.event.IEventMultiplexer;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.PktSubheaderODS;
import com.prilavia.query.IQueryAPICallerContext;

import java.util.Map;

// thread-safe facade over an underlying store binding; member control events
// are processed on a single-threaded event multiplexer
public final class StoreBinding implements IStoreBinding {

    /**
     * The factory receives this handler in place of the application's own, so every event from the
     * underlying binding passes through here on whichever thread dispatches it.
     */
    private final class StoreEventHandler implements IStoreEventHandler {
        @Override
        public final void onEvent(IStoreEvent event) {
            // Member control events go only to the multiplexer and never reach the
            // application's handler.
            switch (event.getType()) {
            // member control events are handed to the multiplexer thread
            case StoreEventTypes.MEMBER_FOUND:
            case StoreEventTypes.MEMBER_LOST:
            case StoreEventTypes.MEMBER_INIT_READY:
            case StoreEventTypes.MEMBER_CONNECT_REQUEST:
            case StoreEventTypes.MEMBER_HANDSHAKE_START_READY:
            case StoreEventTypes.MEMBER_HANDSHAKE_BACKUP_HELLO:
            case StoreEventTypes.MEMBER_CONNECT_REPLY:
            case StoreEventTypes.MEMBER_TABLE_OPEN_WAIT_COMPLETION:
            case StoreEventTypes.MEMBER_HANDSHAKE_PRIMARY_HELLO:
                // Queuing moves the work off the dispatching thread. The event is applied later in
                // EventMultiplexerEventHandler, and the cast requires each such event to be an
                // Event instance.
                multiplexer.multiplexEvent((Event) event, 1);
                break;
            default:
                // BINDING_FAILED closes the binding on the multiplexer thread and is
                // also passed on to the application's handler
                if (event.getType() == StoreEventTypes.BINDING_FAILED) {
                    multiplexer.multiplexEvent((Event) event, 1);
                }
                // Every event that is not a control event reaches the application handler,
                // including BINDING_FAILED after it has been queued.
                eventHandler.onEvent(event);
                break;
            }
        }
    }

    /**
     * Runs on the multiplexer's single thread, so queued events are handled one at a time in
     * arrival order; event types not listed are ignored.
     */
    private final class EventMultiplexerEventHandler implements IEventHandler {
        @Override
        public final void onEvent(Event event) {
            switch (event.getType()) {
            case StoreEventTypes.BINDING_FAILED:
                // Flags of 0 leave NO_COMMIT_COMPLETIONS unset, so this close does not suppress
                // commit completions.
                close(0);
                break;
            case StoreEventTypes.MEMBER_FOUND:
            case StoreEventTypes.MEMBER_LOST:
            case StoreEventTypes.MEMBER_INIT_READY:
            case StoreEventTypes.MEMBER_CONNECT_REQUEST:
            case StoreEventTypes.MEMBER_HANDSHAKE_START_READY:
            case StoreEventTypes.MEMBER_HANDSHAKE_BACKUP_HELLO:
            case StoreEventTypes.MEMBER_CONNECT_REPLY:
            case StoreEventTypes.MEMBER_TABLE_OPEN_WAIT_COMPLETION:
            case StoreEventTypes.MEMBER_HANDSHAKE_PRIMARY_HELLO:
                // This is the same monitor the public methods take with synchronized (this), which
                // keeps control events ordered with application calls.
                synchronized (StoreBinding.this) {
                    binding.processMemberControlEvent((IStoreMemberControlEvent) event);
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Receives every call made through this wrapper and is never replaced.
     */
    private final IStoreBinding binding;
    /**
     * The application's handler, which receives every event except member control events.
     */
    private final IStoreEventHandler eventHandler;
    /**
     * Created and closed by this wrapper alone; closing the wrapper closes it.
     */
    private final IEventMultiplexer multiplexer;

    private StoreBinding(String name, StoreDescriptor descriptor, IStoreEventHandler eventHandler,
            IStoreReplicatorNotificationHandler notificationHandler, int flags)
                    throws OdsException {
        this.eventHandler = eventHandler;
        // The multiplexer is opened before the underlying binding is created, so the inner handler
        // already has somewhere to queue events once the binding exists.
        this.multiplexer = EventMultiplexerSingleThreaded.create(name, true, new EventMultiplexerEventHandler(), null);
        this.multiplexer.open();
        try {
            // PRESERVE_ICR_CHANNEL_JOINS is always added to the caller's flags; for example, flags
            // of 0x01 become 0x03.
            this.binding = StoreBindingFactory.getInstance().createBinding(name, descriptor, new StoreEventHandler(),
                    notificationHandler, flags | IStoreBinding.PRESERVE_ICR_CHANNEL_JOINS);
        } catch (Throwable t) {
            // no binding will ever close the multiplexer
            this.multiplexer.close();
            // The compiler accepts rethrowing a Throwable here because the try body can only throw
            // OdsException or unchecked throwables.
            throw t;
        }
    }

    /**
     * The check requires every bit of FLG_CREATE_CORE_BINDING to be set, and it runs before the
     * multiplexer is created, so a rejected call allocates nothing.
     */
    public final static IStoreBinding create(String name, StoreDescriptor descriptor,
            IStoreEventHandler eventHandler, IStoreReplicatorNotificationHandler notificationHandler, int flags)
                    throws OdsException {
        // core bindings must be created through the binding factory directly
        if ((flags & StoreBindingFactory.FLG_CREATE_CORE_BINDING) == StoreBindingFactory.FLG_CREATE_CORE_BINDING) {
            throw new IllegalArgumentException(
                    "FLG_CREATE_CORE_BINDING cannot be specified when creating this store binding. "
                            + "Please use StoreBindingFactory.getInstance().createBinding() directly to create core bindings");
        }
        return new StoreBinding(name, descriptor, eventHandler, notificationHandler, flags);
    }

    /**
     * Same as the full form, with no replicator notification handler (null).
     */
    public final static IStoreBinding create(String name, StoreDescriptor descriptor,
            IStoreEventHandler eventHandler, int flags) throws OdsException {
        return create(name, descriptor, eventHandler, null, flags);
    }

    // maps a store operation to its ODS subheader operation flag
    private static final int fromStoreOperation(IStoreBinding.Operation op) {
        // Each operation gets its own bit above 0x2 and 0x1, which prepareStorePacketHeader uses
        // for commit start and commit end, so the flags can be ORed without overlap.
        switch (op) {
        case Put:
            return 8;
        case Remove:
            return 32;
        case Update:
            return 16;
        case Send:
            return 64;
        default:
            // With all four constants mapped, this branch is reached only by an Operation constant
            // that has no case; a null op throws NullPointerException at the switch instead.
            throw new RuntimeException("unknown store operation [" + op + "]");
        }
    }

    /**
     * Prepares the ODS subheader of the provided packet for a store operation
     * on the given object, serializing the object's metadata into the
     * subheader.
     */
    public final static void prepareStorePacketHeader(IStoreObject object, PktPacket packet, IStoreBinding.Operation op,
            UUID oid, short ofid, short otype, long transactionId, long stableTransactionId,
            long objectCheckpointVersion, IStoreObject.EncodingType encoding, boolean startsCommit, boolean endsCommit,
            IOElasticBuffer serializedBindingMetadata) {
        final PktSubheaderODS odsSubheader = packet.getHeader().activateODSSubheader(false);
        // This starts with just the operation bit; the commit-boundary bits are ORed in below.
        int opflags = fromStoreOperation(op);

        // Bit 0x2 marks the first entry of a commit; for example, a Remove that starts a
        // multi-entry commit carries 32|2 = 34.
        if (startsCommit) {
            opflags |= 2;
        }

        if (endsCommit) {
            // Bit 0x1 marks the last entry of a commit. A message that both starts and ends a
            // commit carries 2|1, for example Put: 8|2|1 = 11.
            opflags |= 1;
        }

        final IOElasticBuffer metadata = odsSubheader.getBuffer();
        // The object writes its metadata into the subheader's own buffer at this offset, and the
        // byte count it returns becomes the recorded metadata length.
        final int offset = odsSubheader.getObjectMetadataOffset();
        // serialize the object metadata into the subheader
        odsSubheader.setObjectMetadataLengthUnsafe((short) object.serializeMetadata(metadata, offset));
        // If this message starts a commit and persister metadata has been
        // provided, copy it into the subheader
        if (startsCommit
                && (serializedBindingMetadata != null && serializedBindingMetadata.getLength() > 0)) {
            // Only a commit's first entry carries persister metadata; a null or empty buffer adds
            // nothing.
            odsSubheader.copyPersisterMetadataFrom(serializedBindingMetadata);
        }

        // An encoding code of 0 stands for a null encoding, which matches fromMessageViewEncoding
        // mapping 0 back to null. The timestamp is the current wall-clock time in milliseconds,
        // and the largest flag value, 64|2|1 = 67, fits in the byte.
        PktSubheaderODS.prepare(packet, oid, ofid, otype,
                (short) (encoding == null ? 0 : encoding.toMessageViewEncoding()), transactionId,
                stableTransactionId, objectCheckpointVersion, System.currentTimeMillis(), (byte) opflags);
    }

    @Override
    public final String getName() {
        return binding.getName();
    }

    @Override
    public final void open() throws OdsException {
        // Unlike the data operations below, open runs without this wrapper's monitor.
        binding.open();
    }

    @Override
    public final void open(final Map<StartupExpectation, Enum<?>> startupExpectations) throws OdsException {
        binding.open(startupExpectations);
    }

    @Override
    public final IStoreMember getMember() {
        return binding.getMember();
    }

    @Override
    public final StoreDescriptor getDescriptor() {
        return binding.getDescriptor();
    }

    @Override
    public final IStoreEventHandler getEventHandler() {
        // This is the application's handler as given at creation, not the inner handler the
        // underlying binding actually holds.
        return eventHandler;
    }

    @Override
    public final State getState() {
        return binding.getState();
    }

    @Override
    public final IStoreBindingStats getStats() {
        return binding.getStats();
    }

    @Override
    public final Role getRole() {
        return binding.getRole();
    }

    @Override
    public final InterClusterReplicationRole getInterClusterReplicationRole() {
        return binding.getInterClusterReplicationRole();
    }

    @Override
    public final int getMemberCount() {
        return binding.getMemberCount();
    }

    @Override
    public final boolean isPersistenceQuorumMet() {
        return binding.isPersistenceQuorumMet();
    }

    @Override
    public final IStorePersister getPersister() {
        return binding.getPersister();
    }

    @Override
    public final IStoreSender getICRSender() {
        return binding.getICRSender();
    }

    @Override
    public final IStoreTransactionLog getTransactionLog() {
        return binding.getTransactionLog();
    }

    @Override
    public final IStoreQueryEngine getQueryEngine() {
        return binding.getQueryEngine();
    }

    @Override
    public final IStoreQueryRepository asQueryRepository() {
        return binding.asQueryRepository();
    }

    @Override
    public final IStoreCommitCompletionEvent createCommitCompletionEvent() {
        return binding.createCommitCompletionEvent();
    }

    @Override
    public final int sizeUnprotected() {
        // Unlike size(), this does not take this wrapper's monitor, so it can run while another
        // thread holds it for a put or commit.
        return binding.sizeUnprotected();
    }

    @Override
    public final int size() {
        synchronized (this) {
            return binding.size();
        }
    }

    @Override
    public final void processMemberControlEvent(IStoreMemberControlEvent controlEvent) {
        // Control events reach the underlying binding only through the multiplexer handler, so a
        // direct call cannot bypass the queue's ordering.
        throw new UnsupportedOperationException("illegal to invoke this method. "
                + "the method is automatically invoked by the store binding");
    }

    @Override
    public final <T> void recordFieldUpdate(IStoreObject object, IStoreField<T> fieldId, T oldValue, T newValue) {
        synchronized (this) {
            binding.recordFieldUpdate(object, fieldId, oldValue, newValue);
        }
    }

    @Override
    public final IStoreBinding put(IStoreObject object) {
        synchronized (this) {
            // The returned binding is whatever the underlying binding returns, passed through
            // unchanged.
            return binding.put(object);
        }
    }

    @Override
    public final IStoreBinding send(IStoreObject object) {
        synchronized (this) {
            return binding.send(object);
        }
    }

    @Override
    public final IStoreObject get(UUID oid) {
        synchronized (this) {
            return binding.get(oid);
        }
    }

    @Override
    public final IStoreBinding remove(IStoreObject object) {
        synchronized (this) {
            return binding.remove(object);
        }
    }

    @Override
    public final IStoreCommitCompletionEvent commit(long transactionId, long stableTransactionId,
            IStoreObject[] messages, int count, IStoreCommitCompletionEvent completion,
            int properties) throws OdsException {
        synchronized (this) {
            // The commit runs under the monitor; any completion event it dispatches travels
            // through the inner handler to the application's handler.
            return binding.commit(transactionId, stableTransactionId, messages, count, completion, properties);
        }
    }

    @Override
    public final IStoreCommitCompletionEvent commit(long transactionId, long stableTransactionId,
            IStoreCommitCompletionEvent completion, int properties) throws OdsException {
        synchronized (this) {
            return binding.commit(transactionId, stableTransactionId, completion, properties);
        }
    }

    @Override
    public final IStoreCommitCompletionEvent commit(IStoreCommitCompletionEvent completion) throws OdsException {
        synchronized (this) {
            return binding.commit(completion);
        }
    }

    @Override
    public final int createSavepoint() {
        synchronized (this) {
            return binding.createSavepoint();
        }
    }

    @Override
    public final int getLastSavepoint() {
        synchronized (this) {
            return binding.getLastSavepoint();
        }
    }

    @Override
    public final IStoreBinding rollback() {
        synchronized (this) {
            return binding.rollback();
        }
    }

    @Override
    public final IStoreBinding rollback(int savepoint) {
        synchronized (this) {
            return binding.rollback(savepoint);
        }
    }

    @Override
    public final void fail(Exception ex) {
        synchronized (this) {
            binding.fail(ex);
        }
    }

    @Override
    public final void close(int flags) {
        // This runs both for application calls and for a queued BINDING_FAILED through close(0).
        // Only the underlying binding's close runs under the monitor.
        multiplexer.close();
        synchronized (this) {
            binding.close(flags);
        }
    }

    /**
     * Returns the underlying store binding to which this facade is bound.
     *
     * @return Returns the underlying binding to which this facade is bound.
     */
    public final IStoreBinding getUnderlyingBinding() {
        // Calls made directly on the returned binding do not take this wrapper's monitor.
        return binding;
    }

    @Override
    public void setQueryAPICallerContext(IQueryAPICallerContext queryAPICallerContext) {
        synchronized (this) {
            binding.setQueryAPICallerContext(queryAPICallerContext);
        }
    }

    @Override
    public <K, T extends IStoreObject> IStoreUniqueIndex<K, T> createUniqueIndex(
            String fieldPath, String name) {
        // Index creation, lookup and removal take the monitor like data operations, so they cannot
        // interleave with puts or commits made through this wrapper.
        synchronized (this) {
            return binding.createUniqueIndex(fieldPath, name);
        }
    }

    @Override
    public <K, T extends IStoreObject> IStoreNonUniqueIndex<K, T> createNonUniqueIndex(
            String fieldPath, String name) {
        synchronized (this) {
            return binding.createNonUniqueIndex(fieldPath, name);
        }
    }

    @Override
    public boolean dropIndexByName(String name) {
        synchronized (this) {
            return binding.dropIndexByName(name);
        }
    }

    @Override
    public boolean dropIndex(String fieldPath) {
        synchronized (this) {
            return binding.dropIndex(fieldPath);
        }
    }

    @Override
    public boolean dropIndex(IStoreIndex<?, ?> index) {
        synchronized (this) {
            return binding.dropIndex(index);
        }
    }

    @Override
    public <K, T extends IStoreObject> IStoreUniqueIndex<K, T> getUniqueIndex(
            String fieldPath) {
        synchronized (this) {
            return binding.getUniqueIndex(fieldPath);
        }
    }

    @Override
    public <K, T extends IStoreObject> IStoreNonUniqueIndex<K, T> getNonUniqueIndex(
            String fieldPath) {
        synchronized (this) {
            return binding.getNonUniqueIndex(fieldPath);
        }
    }

}
