package com.prilavia.ods.impl;

import com.eaio.uuid.UUID;
import com.prilavia.discovery.IDiscoveryEntity;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreBindingStats;
import com.prilavia.ods.IStoreCommitCompletionEvent;
import com.prilavia.ods.IStoreEventHandler;
import com.prilavia.ods.IStoreField;
import com.prilavia.ods.IStoreIndex;
import com.prilavia.ods.IStoreMember;
import com.prilavia.ods.IStoreMemberControlEvent;
import com.prilavia.ods.IStoreNonUniqueIndex;
import com.prilavia.ods.IStoreObject;
import com.prilavia.ods.IStoreObjectFactory;
import com.prilavia.ods.IStorePersister;
import com.prilavia.ods.IStoreQueryEngine;
import com.prilavia.ods.IStoreQueryRepository;
import com.prilavia.ods.IStoreReader;
import com.prilavia.ods.IStoreReplicatorNotificationHandler;
import com.prilavia.ods.IStoreSender;
import com.prilavia.ods.IStoreTransactionLog;
import com.prilavia.ods.IStoreUniqueIndex;
import com.prilavia.ods.OdsException;
import com.prilavia.ods.OdsExpectationNotMetException;
import com.prilavia.ods.OdsFatalException;
import com.prilavia.ods.OdsObject;
import com.prilavia.ods.StoreCommitEntry;
import com.prilavia.ods.StoreDescriptor;
import com.prilavia.ods.StoreEventTypes;
import com.prilavia.ods.StoreObjectFactoryRegistry;
import com.prilavia.ods.StorePersisterDescriptor;
import com.prilavia.ods.StoreReplicatorDescriptor;
import com.prilavia.pkt.PktFactory;
import com.prilavia.query.IQueryAPICallerContext;
import com.prilavia.rog.impl.RogContainerNode;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlPool;
import com.prilavia.util.UtlTime;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The core store binding that the StoreBinding facade wraps: the store's objects by id, the change
 * set of the open transaction (with savepoints), commits as StoreCommitEntry entries to the
 * persister (and the replicator), recovery from the persister at open, and the events raised to
 * the handler, each with this binding as source. Data calls arrive under the facade's lock; the
 * core also locks itself where replicator threads call back (completions, failure, inbound entries).
 * With a replicator the binding is one member of the store: a primary replicates its commits to
 * the backups, a backup applies its primary's; the replicator's control callbacks come back as
 * member control events, which the facade hands to processMemberControlEvent.
 */
public final class StoreBindingImpl extends OdsObject implements IStoreBinding {
    /** Where an inbound commit entry comes from. */
    enum StoreCommitEntrySource {
        /**
         * Replicator is the only value; onCommitEntry takes it but does not branch on it.
         */
        Replicator,
    }

    /** One change of the open transaction; replaced is the object the change took out of the map. */
    private static final class Change {
        final Operation operation;
        final IStoreObject object;
        /**
         * Null for Put and Send. For Update it is the previous object; for Remove, the object
         * taken out of the map. Rollback and initMember put it back.
         */
        final IStoreObject replaced;

        Change(Operation operation, IStoreObject object, IStoreObject replaced) {
            this.operation = operation;
            this.object = object;
            this.replaced = replaced;
        }
    }

    /**
     * Applies the persister's entries at open (or, on a backup, the entries from the primary),
     * whole commits only: the changes of a commit are held until its end entry; a commit without
     * one (cut off by a crash) is dropped.
     */
    private final class Recovery implements IStoreReader.ReadCallback {
        /** the rebuilt objects (put, update), ids (remove) and received sends (a Change) of the commit being read */
        private final ArrayList<Object> pending = new ArrayList<Object>();
        /** received entries (from the primary or an inter-cluster sender): their sends are raised as OBJECT_RECEIVED */
        private final boolean fromPrimary;

        Recovery(boolean fromPrimary) {
            this.fromPrimary = fromPrimary;
        }

        @Override
        public final void metadata(IOElasticBuffer metadata) {
            // the persister's own metadata: nothing in it for the binding to apply
        }

        @Override
        public final boolean entry(StoreCommitEntry entry) throws Exception {
            // A new start while changes are still pending means the previous commit never ended,
            // so it is dropped before this one is collected.
            if (entry.commitStart) {
                dropPartialCommit();
            }
            // Objects are rebuilt now because the entry's packet is reused once this returns. A
            // remove needs only the id.
            switch (entry.operation) {
            case Put:
            case Update:
                pending.add(rebuild(entry));
                break;
            case Remove:
                pending.add(entry.oid);
                break;
            default:
                // a send is not stored
                if (fromPrimary) {
                    // Sends are raised only for received entries. When a member reads its own log,
                    // they are skipped.
                    pending.add(new Change(Operation.Send, rebuild(entry), null));
                }
                break;
            }
            // At the end entry, changes apply in entry order. A put and then a remove of one id in
            // the same commit leaves the id removed.
            if (entry.commitEnd) {
                for (int i = 0; i < pending.size(); i++) {
                    final Object change = pending.get(i);
                    if (change instanceof UUID) {
                        final IStoreObject removed = objects.remove(change);
                        // A remove of an id that is not in the map raises nothing.
                        if (removed != null) {
                            queryEngine.unindex(removed);
                            raiseObjectEvent(StoreEventTypes.OBJECT_REMOVED, removed);
                        }
                    } else if (change instanceof Change) {
                        raiseObjectEvent(StoreEventTypes.OBJECT_RECEIVED, ((Change) change).object);
                    } else {
                        final IStoreObject object = (IStoreObject) change;
                        // The put's return tells an add from an update; the event is raised after
                        // the map changes.
                        queryEngine.index(object);
                        raiseObjectEvent(objects.put(object.getOid(), object) == null ? StoreEventTypes.OBJECT_ADDED
                                : StoreEventTypes.OBJECT_UPDATED, object);
                    }
                }
                pending.clear();
                // Only whole commits advance the last committed id.
                lastCommittedTransactionId = entry.transactionId;
            }
            // Never suspends the read.
            return true;
        }

        @Override
        public final void done(int status) {
            // A commit still open when the read ends had no end entry, so it is dropped.
            dropPartialCommit();
        }

        private void dropPartialCommit() {
            if (!pending.isEmpty()) {
                tracer.log(getTracePrefix("B") + "dropping a partial commit (" + pending.size() + " changes)", Tracer.Level.WARNING);
                for (int i = 0; i < pending.size(); i++) {
                    // Rebuilt objects never reached the map, so they are disposed. Ids are simply
                    // cleared.
                    if (pending.get(i) instanceof IStoreObject) {
                        ((IStoreObject) pending.get(i)).dispose();
                    }
                }
                pending.clear();
            }
        }
    }

    private final String name;
    private final StoreDescriptor descriptor;
    private final IStoreEventHandler eventHandler;
    /**
     * Keeps insertion order, which initMember keeps when it sends the objects to a backup. Guarded
     * by this, and given to the query engine.
     */
    private final LinkedHashMap<UUID, IStoreObject> objects = new LinkedHashMap<UUID, IStoreObject>();
    private final StoreQueryEngine queryEngine;
    /**
     * The open transaction, in call order. Commit, rollback and initMember walk it, and every
     * commit clears it.
     */
    private final ArrayList<Change> changes = new ArrayList<Change>();
    /**
     * One entry is reused for every entry of every commit. init fills it and fin releases it, so
     * it is valid only under the binding's lock.
     */
    private final StoreCommitEntry commitEntry = StoreCommitEntry.create();
    private final UtlPool<StoreCommitCompletionStatus> statusPool;
    private final IStorePersister persister;
    private final IStoreReplicatorNotificationHandler notificationHandler;
    /** applies the entries a backup receives from its primary */
    private final Recovery inbound = new Recovery(true);
    /**
     * Set in open, only when the descriptor names a replicator.
     */
    private StoreReplicator replicator;
    private final StoreInterClusterReplicator icr;
    /**
     * Created on the first inter-cluster entry and kept, so a commit split across calls is
     * collected whole.
     */
    private Recovery icrApplier;
    /** the members of the store that are up, this one included */
    private volatile int memberCount = 1;
    /** a failure to recover, as primary, while opening */
    private Exception openFailure;
    /**
     * Goes Opening, then Open, then Failed or Closed. A failed binding can still close. A failed
     * open goes straight to Closed, and nothing leaves Closed.
     */
    private volatile State state = State.Opening;
    /**
     * Null until onRoleChange runs, either from the replicator or from open for a standalone
     * binding.
     */
    private volatile Role role;
    /**
     * Volatile because replicator threads read it through getLastCommittedTransactionId.
     */
    private volatile long lastCommittedTransactionId;
    /**
     * Every commit resets it to 0. Rollback only lowers it.
     */
    private int lastSavepoint;
    /**
     * Once set it stays set, so completions arriving after close are dropped.
     */
    private boolean noCommitCompletions;
    /**
     * Makes closeParts run once, whether fail, close or a failed open gets there first.
     */
    private boolean partsClosed;
    /**
     * Set by fail. commit checks it after writing its entries.
     */
    private Exception failure;

    /** whether leg latencies (serialize, persist, wire) are recorded in stats */
    final boolean recordLegLatencies;
    final StoreBindingStats stats;

    public StoreBindingImpl(String name, StoreDescriptor descriptor, IStoreEventHandler eventHandler,
            IStoreReplicatorNotificationHandler notificationHandler, int flags) throws OdsException {
        super(null);
        // The notification handler may be null; it is passed to the replicator as it is.
        if (name == null || descriptor == null || eventHandler == null) {
            throw new IllegalArgumentException("name, descriptor and event handler cannot be null");
        }
        this.name = name;
        this.descriptor = descriptor;
        // The engine is given the objects map itself, so the map and the indexes change together
        // in put, remove and rollback.
        this.queryEngine = new StoreQueryEngine(descriptor.getName(), descriptor.isQueryable(), this, objects);
        this.eventHandler = eventHandler;
        this.notificationHandler = notificationHandler;
        this.recordLegLatencies = descriptor.getRecordLegLatencies();
        // Threaded, because completeCommit returns statuses to the pool from replicator threads as
        // well as from commit.
        this.statusPool = UtlPool.create("ods_commitstatus", name, new UtlPool.Factory<StoreCommitCompletionStatus>() {
            @Override
            public StoreCommitCompletionStatus createItem(Object createArg) {
                return new StoreCommitCompletionStatus();
            }

            @Override
            public StoreCommitCompletionStatus[] createItemArray(int size) {
                return new StoreCommitCompletionStatus[size];
            }
        }, UtlPool.Params.create().setThreaded(true));
        // Built now but opened later, either when the member becomes primary or when a backup's
        // initialization starts.
        this.persister = descriptor.getPersister() != null ? createPersister(name, descriptor.getPersister()) : null;
        this.icr = descriptor.getInterClusterReplicator() != null ? new StoreInterClusterReplicator(this, descriptor) : null;
        this.stats = new StoreBindingStats(this, name, "nv.ods.binding.stats.interval");
        stats.init();
    }

    /**
     * The persister named by the descriptor, made by its main class's static create(String,
     * StorePersisterDescriptor) under the member name (so members sharing a store root keep
     * separate logs).
     */
    private static IStorePersister createPersister(String memberName, String persisterName) throws OdsException {
        final StorePersisterDescriptor persisterDescriptor = StorePersisterDescriptor.load(persisterName);
        try {
            // The class needs a public static create(String, StorePersisterDescriptor) that
            // returns an IStorePersister. Any other shape ends in an OdsException.
            return (IStorePersister) Class.forName(persisterDescriptor.getClassName())
                    .getMethod("create", String.class, StorePersisterDescriptor.class).invoke(null, memberName, persisterDescriptor);
        } catch (InvocationTargetException e) {
            // An exception thrown inside create surfaces as itself if it is an OdsException, and
            // wrapped otherwise.
            throw e.getCause() instanceof OdsException ? (OdsException) e.getCause() : new OdsException(e.getCause());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new OdsException(e);
        }
    }

    /**
     * Rebuilds the object an entry carries, through the object factory of its ofid, from a copy of
     * the serialized object in the entry's body (the entry's packet is reused after this call).
     */
    private IStoreObject rebuild(StoreCommitEntry entry) throws Exception {
        final IStoreObjectFactory factory = StoreObjectFactoryRegistry.getInstance().getObjectFactory(entry.ofid);
        // A missing factory throws out of the read, which stops recovery or fails the replicator.
        if (factory == null) {
            throw new OdsException("no store object factory is registered for ofid " + entry.ofid);
        }
        final IOElasticBuffer body = entry.serializedObject.getBody().getBuffer();
        final IStoreObject object = factory.create(entry.otype, entry.oid, entry.contentEncodingType,
                PktFactory.getInstance().createPacket(body.getBackingBufferUnsafe(), body.getOffset(), body.getLength(), false));
        // Metadata is applied after creation, from the entry's metadata buffer at its offset.
        object.deserializeMetadata(entry.serializedMetadata, entry.serializedMetadataOffset);
        return object;
    }

    private void dispatch(StoreEvent event) {
        try {
            // The event is disposed even if the handler throws, so handlers must not keep it.
            eventHandler.onEvent(event);
        } finally {
            event.dispose();
        }
    }

    private void raiseObjectEvent(short type, IStoreObject object) {
        dispatch(StoreObjectEvent.create(type, this, object));
    }

    private void checkOpen() {
        if (state != State.Open) {
            throw new IllegalStateException("store binding '" + name + "' is " + state);
        }
    }

    /**
     * Builds the entry for one change, then hands it to the replicator (when primary) and the
     * persister. Returns whether the commit is complete as far as the replicator is concerned.
     */
    private boolean commitEntry(Operation operation, IStoreObject object, long transactionId, long stableTransactionId,
            boolean first, boolean last, StoreCommitCompletionStatus status) {
        final StoreCommitEntry entry = commitEntry;
        // The persister's metadata is read only for a commit's first entry.
        if (first && persister != null) {
            persister.readMetadata(entry.serializedPersisterMetadata);
        }
        // Timestamps are taken only when leg latencies are recorded. Otherwise they stay 0 and are
        // not used.
        final long preSerializeTs = recordLegLatencies ? UtlTime.now() : 0;
        entry.init(operation, object.getOid(), object.getOfid(), object.getObjectType(), transactionId, stableTransactionId,
                object.getCheckpointVersion(), object, object.getContentEncodingType(), first, last);
        final long postSerializeTs = recordLegLatencies ? UtlTime.now() : 0;
        try {
            if (recordLegLatencies) {
                stats.s.add(postSerializeTs - preSerializeTs);
            }
            // Without a replicator, or on a backup, the commit is complete at its last entry.
            boolean complete = last;
            if (replicator != null && role == Role.Primary) {
                // Only the last entry carries the status. The replicator's answer then says
                // whether completion must wait for it.
                complete = replicator.sendCommitEntry(entry, last ? status : null, postSerializeTs);
            }
            if (persister != null) {
                final long prePersistTs = recordLegLatencies ? UtlTime.now() : 0;
                // The replicator is handed the entry before the persister writes it.
                persister.writeCommitEntry(entry.serializedObject, false);
                if (recordLegLatencies) {
                    final long postPersistTs = UtlTime.now();
                    stats.per.add(postPersistTs - prePersistTs);
                    // s2p runs from the end of serialization to the end of persisting, so it
                    // includes the replicator send.
                    stats.s2p.add(postPersistTs - postSerializeTs);
                }
            }
            if (icr != null) {
                icr.send(entry);
            }
            stats.numCommitEntriesSent++;
            stats.storeDataSize += entry.serializedObject.getSerializedLength();
            return complete;
        } finally {
            // Runs even if a part throws, so the shared entry is released for the next one.
            entry.fin();
        }
    }

    /**
     * Completes a commit: fills in its completion event and raises it, unless completions are off
     * (close with NO_COMMIT_COMPLETIONS) or the commit asked not to hear of a synchronous completion.
     */
    void completeCommit(StoreCommitCompletionStatus status, boolean sync) {
        final StoreCommitCompletionEvent event = status.getCompletionEvent();
        event.setException(status.getException());
        // Only a positive start time is recorded as commit latency.
        if (status.commitStartTs > 0) {
            stats.c.add(UtlTime.now() - status.commitStartTs);
        }
        // Example: a synchronous completion with
        // SUPPRESS_COMPLETION_EVENT_DISPATCH_IF_SYNC_COMPLETION set is not raised, since the
        // caller already holds the event commit returned.
        final boolean raise = !noCommitCompletions
                && !(sync && (status.properties & SUPPRESS_COMPLETION_EVENT_DISPATCH_IF_SYNC_COMPLETION) != 0);
        // The status goes back to its pool here. Only the event and the raise flag, both taken out
        // above, are used after this.
        status.dispose();
        if (raise) {
            stats.numCommitCompletionsSent++;
            eventHandler.onEvent(event);
        }
    }

    private void closeParts(int flags) {
        // Order: replicator, persister, inter-cluster replicator, then stats and the status pool.
        if (!partsClosed) {
            partsClosed = true;
            if (replicator != null) {
                replicator.close(flags);
            }
            if (persister != null) {
                persister.close();
            }
            if (icr != null) {
                icr.close();
            }
            stats.close();
            statusPool.close();
        }
    }

    /*---------------------------------------------------------------------------------*
     * Calls from the replicator and the stats                                          *
     *---------------------------------------------------------------------------------*/

    final String getMemberName() {
        return name;
    }

    final String getTracePrefix(String component) {
        // Example: store "s", member "m", component "B" give "[s/m] (B) ".
        return "[" + descriptor.getName() + "/" + name + "] (" + component + ") ";
    }

    final long getLastCommittedTransactionId() {
        return lastCommittedTransactionId;
    }

    final boolean isStandalone() {
        return replicator == null;
    }

    final StoreReplicator getReplicator() {
        return replicator;
    }

    /**
     * Takes a new role: the persister follows it and BINDING_ROLE_CHANGED is raised. A member that
     * becomes primary while opening then opens its persister and recovers the committed objects,
     * before it initializes any backup (a backup's persister opens when its initialization starts).
     */
    final void onRoleChange(Role role) {
        // Not under the lock; role is volatile for readers on other threads.
        this.role = role;
        if (persister != null) {
            persister.onRoleChange(role);
        }
        dispatch(StoreBindingRoleChangedEvent.create(this, role));
        // Recovery runs only for a primary role taken while opening, with a persister that is not
        // yet open. Later role changes do not read the log again.
        if (role == Role.Primary && state == State.Opening && persister != null && !persister.isOpen()) {
            try {
                persister.open();
                if (persister.wasRepaired()) {
                    dispatch(StoreTransactionLogRepairedEvent.create(this));
                }
                // Recovery changes the map and raises events, so it takes the lock that data calls
                // and inbound entries take.
                synchronized (this) {
                    persister.read(new Recovery(false));
                }
            } catch (Exception e) {
                // Kept for open to rethrow, whichever thread made the role change.
                openFailure = e;
            }
        }
    }

    final synchronized void onCommitComplete(StoreCommitCompletionStatus status) {
        stats.numCommitCompletionsReceived++;
        // With an inter-cluster replicator, the local completion is raised only when
        // icr.onCommitComplete returns true.
        if (icr == null || icr.onCommitComplete(status)) {
            completeCommit(status, false);
        }
    }

    /**
     * Takes an entry from the inter-cluster receiver: logged by the persister, then applied as at
     * recovery (whole commits, raising the object events); the entry is copied, as it is reused.
     */
    final synchronized void onICRCommitEntry(StoreCommitEntry entry) throws Exception {
        // Entries are rejected unless the binding is Open. open sets Open before it opens the
        // inter-cluster replicator.
        checkOpen();
        if (persister != null) {
            // Logged before being applied, as entries from a primary are.
            persister.writeCommitEntry(entry.serializedObject, false);
        }
        stats.numCommitEntriesReceived++;
        if (entry.commitEnd) {
            stats.numCommitsReceived++;
        }
        if (icrApplier == null) {
            icrApplier = new Recovery(true);
        }
        icrApplier.entry(entry);
    }

    final void onCommitComplete(StoreCommitCompletionStatus status, long postWireTs, long ackWireTime,
            long meanCommitEntryWireTime) {
        if (recordLegLatencies) {
            // Only the mean wire time per entry is recorded.
            stats.w.add(meanCommitEntryWireTime);
        }
        onCommitComplete(status);
    }

    final void onFail(Exception e) {
        fail(e);
    }

    final void onMemberUp(StoreReplicatorMember member) {
        memberCount++;
        dispatch(StoreMemberEvent.create(StoreEventTypes.MEMBER_UP, this, member));
    }

    final void onMemberDown(StoreReplicatorMember member) {
        memberCount--;
        dispatch(StoreMemberEvent.create(StoreEventTypes.MEMBER_DOWN, this, member));
    }

    final void onMemberFound(IDiscoveryEntity entity) {
        dispatch(StoreMemberFoundEvent.create(this, entity));
    }

    final void onMemberLost(IDiscoveryEntity entity) {
        dispatch(StoreMemberLostEvent.create(this, entity));
    }

    final void onMemberTableOpenWaitCompletion() {
        dispatch(StoreMemberTableOpenWaitCompletionEvent.create(this));
    }

    final void onMemberHandshakeStartReady(IStoreMember member) {
        dispatch(StoreMemberHandshakeStartReadyEvent.create(this, member));
    }

    final void onMemberInitReady(IStoreMember member) {
        dispatch(StoreMemberInitReadyEvent.create(this, member));
    }

    final void onMemberConnectRequest(StoreReplicatorMember member, String memberName, Role memberRole) {
        dispatch(StoreMemberConnectRequestEvent.create(this, member, memberName, memberRole));
    }

    final void onMemberConnectReply(StoreReplicatorMember member, Role memberRole) {
        dispatch(StoreMemberConnectReplyEvent.create(this, member, memberRole));
    }

    final void onMemberHandshakePrimaryHello(StoreReplicatorMember member, long lastCommittedTransactionId) {
        dispatch(StoreMemberHandshakePrimaryHelloEvent.create(this, member, lastCommittedTransactionId));
    }

    final void onMemberHandshakeBackupHello(StoreReplicatorMember member, long lastCommittedTransactionId) {
        dispatch(StoreMemberHandshakeBackupHelloEvent.create(this, member, lastCommittedTransactionId));
    }

    /**
     * This backup's initialization starts: its persister opens with the primary's metadata, its
     * earlier logs set aside.
     */
    final synchronized void onInitStart(StoreReplicatorMember member, IOElasticBuffer persisterMetadata, int persisterMetadataOffset) {
        if (persister != null) {
            try {
                // The true flag goes with the primary's metadata at its offset.
                persister.open(persisterMetadata, persisterMetadataOffset, true);
            } catch (Exception e) {
                // A failure here fails the replicator rather than being thrown on its thread.
                replicator.fail(e);
            }
        }
    }

    final synchronized void onInitEntry(StoreCommitEntry entry) {
        receive(entry);
    }

    final synchronized void onInitComplete(StoreReplicatorMember member, long transactionId) {
        // Initialization entries make up one transaction at the primary's last committed id, and
        // the backup takes that id.
        lastCommittedTransactionId = transactionId;
        dispatch(StoreMemberEvent.create(StoreEventTypes.MEMBER_INIT_COMPLETE, this, replicator.getMember()));
    }

    /**
     * An entry of a commit the primary replicates to this backup (on the link reader thread).
     * Returns when it was processed (0 when leg latencies are not recorded).
     */
    final synchronized long onCommitEntry(StoreCommitEntrySource source, StoreCommitEntry entry, boolean ackRequired, long postWireTs) {
        receive(entry);
        stats.numCommitEntriesReceived++;
        if (entry.commitEnd) {
            stats.numCommitsReceived++;
        }
        // The processing timestamp for the replicator's latencies, or 0 without leg latencies.
        return recordLegLatencies ? UtlTime.now() : 0;
    }

    /**
     * Writes an entry from the primary to the persister and applies it (with its commit's other
     * entries, at the commit's end); a failure fails the replicator.
     */
    private void receive(StoreCommitEntry entry) {
        try {
            if (persister != null) {
                // Written before being applied. If applying then throws, the replicator fails with
                // the entry already logged.
                persister.writeCommitEntry(entry.serializedObject, false);
            }
            // inbound collects entries across calls until the commit's end entry.
            inbound.entry(entry);
        } catch (Exception e) {
            replicator.fail(e);
        }
    }

    /**
     * Initializes a backup with this primary's committed objects (the open transaction's changes
     * undone): the persister's metadata, the objects as the Puts of one transaction at the last
     * committed id, then the end of initialization.
     */
    private void initMember(IStoreMember member) {
        // A copy, so undoing the open transaction here leaves the live map as it is.
        final LinkedHashMap<UUID, IStoreObject> committed = new LinkedHashMap<UUID, IStoreObject>(objects);
        // Latest change first, as in rollback. A Put leaves; an Update or Remove puts back what it
        // replaced; sends have nothing replaced and are skipped.
        for (int i = changes.size() - 1; i >= 0; i--) {
            final Change change = changes.get(i);
            if (change.operation == Operation.Put) {
                committed.remove(change.object.getOid());
            } else if (change.replaced != null) {
                committed.put(change.replaced.getOid(), change.replaced);
            }
        }
        final IOElasticBuffer metadata = IOElasticBuffer.create(64);
        if (persister != null) {
            persister.readMetadata(metadata);
        }
        try {
            // When startMemberInit returns false, no entries are sent and MEMBER_INIT_COMPLETE is
            // not raised.
            if (replicator.startMemberInit(member, metadata)) {
                // i counts from 1. Example: with 3 objects the entries are (start), (neither),
                // (end). With no objects, only the metadata and completion go out.
                int i = 0;
                for (IStoreObject object : committed.values()) {
                    i++;
                    // A fresh entry for each object leaves the shared commitEntry to commits.
                    replicator.sendMemberInitEntry(member, StoreCommitEntry.create().init(Operation.Put, object.getOid(), object.getOfid(),
                            object.getObjectType(), lastCommittedTransactionId, lastCommittedTransactionId, object.getCheckpointVersion(),
                            object, object.getContentEncodingType(), i == 1, i == committed.size()));
                }
                replicator.completeMemberInit(member, lastCommittedTransactionId);
                dispatch(StoreMemberEvent.create(StoreEventTypes.MEMBER_INIT_COMPLETE, this, member));
            }
        } catch (EStoreReplicatorMemberLinkException e) {
            // A link failure fails that member only, not the binding.
            member.fail(e);
        }
    }

    /*---------------------------------------------------------------------------------*
     * IStoreBinding                                                                   *
     *---------------------------------------------------------------------------------*/

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final StoreDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final IStoreEventHandler getEventHandler() {
        return eventHandler;
    }

    @Override
    public final void open() throws OdsException {
        open(null);
    }

    /**
     * Opens the binding: alone, it takes the primary role; with a replicator, it joins the store's
     * other members and returns as primary or as a backup initialized by the primary. As primary,
     * with a persister, it opens the log (with the LogEmptiness expectation), raises
     * TRANSACTION_LOG_REPAIRED if the log was repaired, and recovers the committed objects (see
     * onRoleChange). A failed open closes the binding.
     */
    @Override
    public final void open(Map<StartupExpectation, Enum<?>> expectations) throws OdsException {
        // Only the state check holds the lock. The rest runs without it, so replicator callbacks
        // that take it can run during replicator.open.
        synchronized (this) {
            if (state != State.Opening) {
                throw new IllegalStateException("store binding '" + name + "' is " + state);
            }
        }
        try {
            final Enum<?> expectedRole = expectations != null ? expectations.get(StartupExpectation.Role) : null;
            if (persister != null) {
                final Enum<?> logEmptiness = expectations != null ? expectations.get(StartupExpectation.LogEmptiness) : null;
                // Only a given LogEmptiness expectation reaches the persister. The Role
                // expectation is checked here once the role is known.
                if (logEmptiness != null) {
                    persister.setStartupExpectation(IStorePersister.StartupExpectation.LogEmptiness, logEmptiness);
                }
                // Persister errors fail the binding.
                persister.setErrorHandler(this::fail);
            }
            if (descriptor.getReplicator() != null) {
                final StoreReplicatorDescriptor replicatorDescriptor = StoreReplicatorDescriptor.load(descriptor.getReplicator());
                // The store's name becomes the replicator's store name unless its descriptor sets
                // one.
                if (replicatorDescriptor.getProperty(StoreReplicatorDescriptor.PROP_STORE_NAME) == null) {
                    replicatorDescriptor.setProperty(StoreReplicatorDescriptor.PROP_STORE_NAME, descriptor.getName());
                }
                replicator = StoreReplicator.create(this, replicatorDescriptor, notificationHandler);
                replicator.open();
            }
            // With a replicator, the role is whatever onRoleChange last set before replicator.open
            // returned, which may be null.
            final Role takenRole = replicator != null ? role : Role.Primary;
            // Example: an expected Primary with the member joined as a backup fails the open,
            // which closes the binding.
            if (expectedRole != null && expectedRole != takenRole) {
                throw new OdsExpectationNotMetException(StartupExpectation.Role, expectedRole, takenRole,
                        "store binding '" + name + "' did not take the expected role");
            }
            // A standalone binding takes the primary role after the check, which compared against
            // Primary directly.
            if (replicator == null) {
                onRoleChange(Role.Primary);
            }
            // A recovery failure recorded in onRoleChange surfaces here and closes the binding.
            if (openFailure != null) {
                throw openFailure;
            }
            // Set before the inter-cluster replicator opens, since its inbound entries need
            // checkOpen to pass.
            state = State.Open;
            if (icr != null) {
                icr.open();
            }
            tracer.log(getTracePrefix("B") + "opened (role=" + role + ", objects=" + sizeUnprotected() + ", lastCommittedTransactionId="
                    + lastCommittedTransactionId + ")", Tracer.Level.INFO);
        } catch (Exception e) {
            synchronized (this) {
                // A failed open closes the parts and leaves the binding Closed rather than Failed.
                // A later open throws IllegalStateException.
                closeParts(0);
                state = State.Closed;
            }
            throw e instanceof OdsException ? (OdsException) e : new OdsException(e);
        }
    }

    @Override
    public final IStoreMember getMember() {
        return replicator != null ? replicator.getMember() : null;
    }

    @Override
    public final State getState() {
        return state;
    }

    @Override
    public final IStoreBindingStats getStats() {
        return stats;
    }

    @Override
    public final Role getRole() {
        return role;
    }

    @Override
    public final InterClusterReplicationRole getInterClusterReplicationRole() {
        return icr != null ? icr.getRole() : null;
    }

    @Override
    public final int getMemberCount() {
        return memberCount;
    }

    /**
     * Met when the cluster has at least as many members as the descriptor's persistence quorum.
     */
    @Override
    public final boolean isPersistenceQuorumMet() {
        // Example: with a quorum of 2 and only this member up, the quorum is not met.
        return getMemberCount() >= descriptor.getPersistenceQuorum();
    }

    @Override
    public final IStorePersister getPersister() {
        return persister;
    }

    @Override
    public final IStoreSender getICRSender() {
        return icr != null ? icr.getSender() : null;
    }

    @Override
    public final IStoreTransactionLog getTransactionLog() {
        // The persister doubles as the transaction log; this is null without one.
        return persister;
    }

    @Override
    public final IStoreQueryEngine getQueryEngine() {
        return queryEngine.api();
    }

    @Override
    public final IStoreQueryRepository asQueryRepository() {
        return queryEngine.api().asQueryRepository();
    }

    @Override
    public final IStoreCommitCompletionEvent createCommitCompletionEvent() {
        return StoreCommitCompletionEvent.create(this);
    }

    @Override
    public final int sizeUnprotected() {
        // Reads without the lock, so a call from another thread can see the map mid-change.
        return objects.size();
    }

    @Override
    public final synchronized int size() {
        return objects.size();
    }

    /**
     * Does a member control event's replicator step (on the facade's multiplexer thread); a fatal
     * fault there fails the replicator. Events still queued when the binding failed or closed are
     * dropped.
     */
    @Override
    public final synchronized void processMemberControlEvent(IStoreMemberControlEvent controlEvent) {
        if (state == State.Failed || state == State.Closed) {
            return;
        }
        try {
            switch (controlEvent.getType()) {
            case StoreEventTypes.MEMBER_FOUND:
                replicator.processMemberFound(((StoreMemberFoundEvent) controlEvent).getEntity());
                break;
            case StoreEventTypes.MEMBER_LOST:
                replicator.processMemberLost(((StoreMemberLostEvent) controlEvent).getEntity());
                break;
            case StoreEventTypes.MEMBER_INIT_READY:
                initMember(((StoreMemberInitReadyEvent) controlEvent).getMember());
                break;
            case StoreEventTypes.MEMBER_CONNECT_REQUEST:
                final StoreMemberConnectRequestEvent request = (StoreMemberConnectRequestEvent) controlEvent;
                replicator.processMemberConnectRequest(request.getMember(), request.getMemberName(), request.getMemberRole());
                break;
            case StoreEventTypes.MEMBER_HANDSHAKE_START_READY:
                replicator.startMemberHandshake(((StoreMemberHandshakeStartReadyEvent) controlEvent).getMember());
                break;
            case StoreEventTypes.MEMBER_HANDSHAKE_BACKUP_HELLO:
                final StoreMemberHandshakeBackupHelloEvent backupHello = (StoreMemberHandshakeBackupHelloEvent) controlEvent;
                replicator.processMemberHandshakeBackupHello(backupHello.getMember(), backupHello.getLastCommittedTransactionId());
                break;
            case StoreEventTypes.MEMBER_CONNECT_REPLY:
                final StoreMemberConnectReplyEvent reply = (StoreMemberConnectReplyEvent) controlEvent;
                replicator.processMemberConnectReply(reply.getMember(), reply.getMemberRole());
                break;
            case StoreEventTypes.MEMBER_TABLE_OPEN_WAIT_COMPLETION:
                replicator.processMemberTableOpenWaitCompletion();
                break;
            case StoreEventTypes.MEMBER_HANDSHAKE_PRIMARY_HELLO:
                final StoreMemberHandshakePrimaryHelloEvent primaryHello = (StoreMemberHandshakePrimaryHelloEvent) controlEvent;
                replicator.processMemberHandshakePrimaryHello(primaryHello.getMember(), primaryHello.getLastCommittedTransactionId());
                break;
            default:
                // Only member control events come here; any other type is an error of the caller.
                throw new IllegalArgumentException("not a member control event: " + controlEvent.getType());
            }
        } catch (OdsFatalException e) {
            replicator.fail(e);
        }
    }

    @Override
    public final <T> void recordFieldUpdate(IStoreObject object, IStoreField<T> fieldId, T oldValue, T newValue) {
        // Keeps the indexes in step with a field change. oldValue is not passed on, and nothing
        // goes into the change set.
        queryEngine.fieldUpdated(object, fieldId, newValue);
    }

    /**
     * Adds the object, or replaces the object with its id: a Put when the id is new, else an Update.
     */
    @Override
    public final synchronized IStoreBinding put(IStoreObject object) {
        checkOpen();
        queryEngine.index(object);
        final IStoreObject replaced = objects.put(object.getOid(), object);
        // The replaced object is kept so rollback and initMember can put it back.
        changes.add(new Change(replaced == null ? Operation.Put : Operation.Update, object, replaced));
        if (object instanceof RogContainerNode) {
            ((RogContainerNode) object).onAddedToStore(this);
        }
        return this;
    }

    @Override
    public final synchronized IStoreBinding send(IStoreObject object) {
        checkOpen();
        // A send never enters the map; only the commit carries it.
        changes.add(new Change(Operation.Send, object, null));
        return this;
    }

    @Override
    public final synchronized IStoreObject get(UUID id) {
        return objects.get(id);
    }

    @Override
    public final synchronized IStoreBinding remove(IStoreObject object) {
        checkOpen();
        // Looked up by id, so another instance with the same id removes the stored object.
        final IStoreObject removed = objects.remove(object.getOid());
        // An id that is not in the store throws before anything is recorded.
        if (removed == null) {
            throw new IllegalArgumentException("object " + object.getOid() + " is not in store '" + descriptor.getName() + "'");
        }
        queryEngine.unindex(removed);
        // The stored object is kept as replaced, for rollback and initMember.
        changes.add(new Change(Operation.Remove, object, removed));
        if (removed instanceof RogContainerNode) {
            ((RogContainerNode) removed).onRemovedFromStore();
        }
        return this;
    }

    /**
     * Commits the change set, then messages[0..count) as sends, as one transaction. Returns the
     * completion event (completion, or a new one), filled in once the commit completes.
     */
    @Override
    public final synchronized IStoreCommitCompletionEvent commit(long transactionId, long stableTransactionId,
            IStoreObject[] messages, int count, IStoreCommitCompletionEvent completion, int properties) throws OdsException {
        checkOpen();
        // A given completion must be a StoreCommitCompletionEvent. It is reinitialized with this
        // transaction id.
        final StoreCommitCompletionEvent event = (completion != null ? (StoreCommitCompletionEvent) completion
                : StoreCommitCompletionEvent.create(this)).init(this, transactionId);
        // One status per commit, taken from the pool and returned in completeCommit.
        final StoreCommitCompletionStatus status = statusPool.get(null).prepare(event, properties, UtlTime.now());
        if (replicator != null) {
            // Samples the outbound commit queue depth before this commit joins it.
            stats.cqs.add(replicator.getOutboundCommitQueue().size());
        }
        final int numChanges = changes.size();
        // Example: 3 changes and count 2 make 5 entries: the changes, then messages[0] and
        // messages[1]. Entry 0 starts the commit and entry 4 ends it.
        final int numEntries = numChanges + count;
        boolean complete = true;
        try {
            for (int i = 0; i < numEntries; i++) {
                final Change change = i < numChanges ? changes.get(i) : null;
                // complete is overwritten for each entry, so only the last entry's answer counts.
                complete = commitEntry(change != null ? change.operation : Operation.Send,
                        change != null ? change.object : messages[i - numChanges], transactionId, stableTransactionId,
                        i == 0, i == numEntries - 1, status);
            }
        } catch (RuntimeException e) {
            // A runtime failure fails the binding; the failure check below then throws it as
            // OdsException.
            fail(e);
        } finally {
            // The change set clears even on failure. The map keeps the changes already made.
            changes.clear();
            lastSavepoint = 0;
        }
        // Set by fail during this commit, from the catch above or from the persister's error
        // handler.
        if (failure != null) {
            throw new OdsException(failure);
        }
        // Set before completion, even when the replicator completes the commit later.
        lastCommittedTransactionId = transactionId;
        stats.numCommitsSent++;
        // An empty commit is not handed to the inter-cluster replicator.
        if (icr != null && numEntries > 0) {
            complete = icr.onCommitSent(status, complete);
        }
        // With no entries, or without a replicator, the commit completes here at once. Otherwise
        // completion comes later through onCommitComplete.
        if (complete) {
            completeCommit(status, true);
        }
        return event;
    }

    @Override
    public final IStoreCommitCompletionEvent commit(long transactionId, long stableTransactionId,
            IStoreCommitCompletionEvent completion, int properties) throws OdsException {
        return commit(transactionId, stableTransactionId, null, 0, completion, properties);
    }

    /**
     * Commits under the next transaction id (the last committed one + 1, which is also the stable id).
     */
    @Override
    public final synchronized IStoreCommitCompletionEvent commit(IStoreCommitCompletionEvent completion) throws OdsException {
        final long lastCommitted = lastCommittedTransactionId;
        // Example: with 41 last committed, this commits transaction 42 with stable id 41.
        return commit(lastCommitted + 1, lastCommitted, null, 0, completion, 0);
    }

    @Override
    public final synchronized int createSavepoint() {
        checkOpen();
        // A savepoint is the change count. Example: after 3 changes it is 3, and rolling back to
        // it keeps those 3.
        return lastSavepoint = changes.size();
    }

    @Override
    public final synchronized int getLastSavepoint() {
        return lastSavepoint;
    }

    @Override
    public final IStoreBinding rollback() {
        // Rolling back to 0 undoes the whole open transaction.
        return rollback(0);
    }

    /**
     * Undoes, latest first, the changes made after the savepoint: an added object leaves the map,
     * a replaced or removed one comes back; updates and sends leave the change set.
     */
    @Override
    public final synchronized IStoreBinding rollback(int savepoint) {
        checkOpen();
        // Example: with 5 changes, savepoints 0 to 5 are valid, and 5 undoes nothing.
        if (savepoint < 0 || savepoint > changes.size()) {
            throw new IllegalArgumentException("invalid savepoint " + savepoint + " (changes=" + changes.size() + ")");
        }
        for (int i = changes.size() - 1; i >= savepoint; i--) {
            final Change change = changes.remove(i);
            switch (change.operation) {
            case Put:
                objects.remove(change.object.getOid());
                queryEngine.unindex(change.object);
                break;
            case Update:
            case Remove:
                // Indexed before being put back, the same order as put.
                queryEngine.index(change.replaced);
                objects.put(change.replaced.getOid(), change.replaced);
                break;
            default:
                break;
            }
        }
        // A savepoint past the rollback point no longer exists.
        if (lastSavepoint > savepoint) {
            lastSavepoint = savepoint;
        }
        return this;
    }

    /**
     * Fails the binding: it goes Failed, closes its parts and raises BINDING_FAILED (on which the
     * facade closes it). A binding already failed or closed ignores it.
     */
    @Override
    public final void fail(Exception e) {
        synchronized (this) {
            if (state == State.Failed || state == State.Closed) {
                tracer.log(getTracePrefix("B") + "ignoring failure in state " + state + " [" + e + "]", Tracer.Level.DEBUG);
                return;
            }
            tracer.log(getTracePrefix("B") + "failed [" + e + "]", Tracer.Level.WARNING);
            failure = e;
            state = State.Failed;
            // Closes with no flags; a later close(flags) finds the parts closed and does not apply
            // its flags to them.
            closeParts(0);
        }
        // Raised outside the lock, so the handler runs without holding it.
        dispatch(StoreBindingFailedEvent.create(this, e));
    }

    /**
     * Closes the binding: pending commits complete (or not, with NO_COMMIT_COMPLETIONS, after which
     * no completion is raised), the open transaction is dropped and the parts are closed.
     */
    @Override
    public final synchronized void close(int flags) {
        if (state != State.Closed) {
            if ((flags & NO_COMMIT_COMPLETIONS) != 0) {
                // Set before the parts close, so completions raised while they close are dropped.
                noCommitCompletions = true;
            }
            closeParts(flags);
            // The open transaction's objects stay in the map; only the change set is dropped.
            changes.clear();
            state = State.Closed;
            tracer.log(getTracePrefix("B") + "closed", Tracer.Level.VERBOSE);
        }
    }

    @Override
    public final void setQueryAPICallerContext(IQueryAPICallerContext queryAPICallerContext) {
        queryEngine.api().setQueryAPICallerContext(queryAPICallerContext);
    }

    @Override
    public final <K, T extends IStoreObject> IStoreUniqueIndex<K, T> createUniqueIndex(String fieldPath, String name) {
        return queryEngine.api().createUniqueIndex(fieldPath, name);
    }

    @Override
    public final <K, T extends IStoreObject> IStoreNonUniqueIndex<K, T> createNonUniqueIndex(String fieldPath, String name) {
        return queryEngine.api().createNonUniqueIndex(fieldPath, name);
    }

    @Override
    public final boolean dropIndexByName(String name) {
        return queryEngine.api().dropIndexByName(name);
    }

    @Override
    public final boolean dropIndex(String fieldPath) {
        return queryEngine.api().dropIndex(fieldPath);
    }

    @Override
    public final boolean dropIndex(IStoreIndex<?, ?> index) {
        return queryEngine.api().dropIndex(index);
    }

    @Override
    public final <K, T extends IStoreObject> IStoreUniqueIndex<K, T> getUniqueIndex(String fieldPath) {
        return queryEngine.api().getUniqueIndex(fieldPath);
    }

    @Override
    public final <K, T extends IStoreObject> IStoreNonUniqueIndex<K, T> getNonUniqueIndex(String fieldPath) {
        return queryEngine.api().getNonUniqueIndex(fieldPath);
    }
}
