/*
 * Persists ODS commit packets, either inline under this object's monitor or on a dedicated writer
 * thread fed by a Disruptor ring buffer. writeCommitEntry, flush and onRoleChange either publish a
 * CarrierEvent that CarrierEventProcessor replays on the writer thread, or call write, flushCore
 * and doChangeRole directly while synchronized. When the store is shared and the role is not
 * Primary, packets go into pooled elements of an in-doubt write queue. That queue is pruned as the
 * stable transaction id advances and is drained to doWrite once the role is Primary or the store
 * is not shared. Subclasses supply the actual I/O through doWrite, doFlush, hasBufferedDataToFlush
 * and doFail.
 */
package com.prilavia.ods.impl;

import com.eaio.uuid.UUID;
import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.prilavia.config.Config;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreWriter;
import com.prilavia.ods.OdsException;
import com.prilavia.ods.OdsObject;
import com.prilavia.ods.StoreCommitEntry;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.PktSubheaderODS;
import com.prilavia.root.RootConfig;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlDisruptor;
import com.prilavia.util.UtlList;
import com.prilavia.util.UtlListElement;
import com.prilavia.util.UtlPool;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlThread;
import com.prilavia.util.UtlThrowable;
import com.prilavia.util.UtlTime;

import java.util.Properties;
import java.util.concurrent.ThreadFactory;

/**
 * The role field starts null, and null is not Primary, so a shared store queues every packet as
 * in-doubt until a role change to Primary arrives.
 */
public abstract class StorePacketPersisterBase extends OdsObject implements IStoreWriter {

    /* ***********************************************************************/
    /* Write queue management. Used for shared store only                    */
    /* ***********************************************************************/
    private final class WriteQueueElement
        extends
            UtlListElement
        implements
            UtlPool.Item<WriteQueueElement> {
        /**
         * Each element owns a packet allocated once and reused across pool cycles; putFrom fills
         * it in write.
         */
        private final PktPacket packet = PktFactory.getInstance().createPacket(264);

        /**
         * Compared against the stable transaction id in pruneWriteQueue to decide whether this
         * entry can be dropped without being written.
         */
        private long transactionId;
        /**
         * Kept only for the trace text produced by toString.
         */
        private long stableTransactionId;

        /**
         * Set by the pool through setPool; dispose returns the element only when it is set.
         */
        private UtlPool<WriteQueueElement> pool;

        /**
         * Callers unlink the element from writeQueue before disposing it, as pruneWriteQueue and
         * flushWriteQueue do, so a pooled element is never still linked.
         */
        final void dispose() {
            if(pool != null) {
                pool.put(this);
            }
        }

        /**
         * Runs when the pool hands out an element. It resets the whole packet when memory is
         * conserved, otherwise only its body, and zeroes both ids so a reused element carries
         * nothing from its last use.
         */
        @Override
        public final WriteQueueElement init() {
            if(Config.conserveMemory()) {
                this.packet.reset(true);
            } else {
                this.packet.getBody().reset(false);
            }
            transactionId = 0L;
            stableTransactionId = 0L;
            return this;
        }

        @Override
        public final WriteQueueElement setPool(final UtlPool<WriteQueueElement> pool) {
            this.pool = pool;
            return this;
        }

        public final UtlPool<WriteQueueElement> getPool() {
            return pool;
        }

        @Override
        public final String toString() {
            return "[txnid=" + transactionId + ", stbltxnid=" + stableTransactionId + "]";
        }
    }

    /**
     * Used by the pool to build new elements when it has none free; the params argument is
     * ignored.
     */
    private final class WriteQueueElementFactory implements UtlPool.Factory<WriteQueueElement> {
        @Override
        public final WriteQueueElement createItem(final Object params) {
            return new WriteQueueElement();
        }

        @Override
        public final WriteQueueElement[] createItemArray(final int size) {
            return new WriteQueueElement[size];
        }
    }

    /**
     * Created non-threaded. Its get and put calls come from write, pruneWriteQueue and
     * flushWriteQueue, which run either on the writer thread in detached mode or under this
     * object's monitor otherwise.
     */
    private final UtlPool<WriteQueueElement> writeQueueEntryPool;
    /**
     * Holds elements in append order. Pruning removes only from the head, so an entry with a low
     * transaction id that sits behind a higher one stays queued.
     */
    private final UtlList writeQueue;

    /* ***********************************************************************/
    /* Detached persistence                                                  */
    /* ***********************************************************************/
    protected final class CarrierEvent {
        /**
         * A publishTs of zero means no latency sample is taken; it is non-zero only when
         * recordLegLatencies is on.
         */
        public long publishTs;
        public IStoreBinding.Role role;
        public final PktPacket packet;
        public boolean write;
        public boolean flush;
        public boolean sync;
        public boolean stop;

        /**
         * One instance per ring slot, created up front by CarrierEventFactory, so the packet
         * buffer is allocated once per slot.
         */
        public CarrierEvent() {
            packet = PktFactory.getInstance().createPacket(264);
        }

        /**
         * Called by the processor in a finally block, so every slot is cleared before the producer
         * claims it again, even when handling failed.
         */
        @SuppressWarnings("synthetic-access")
        final void reset() {
            publishTs = 0L;
            role = null;
            write = false;
            flush = false;
            sync = false;
            stop = false;
            if(Config.conserveMemory()) {
                packet.reset(true);
            } else {
                packet.getBody().reset(false);
            }
        }
    }

    /**
     * The Disruptor calls this to prefill every one of the queueDepth slots before any event is
     * published.
     */
    private final class CarrierEventFactory implements EventFactory<CarrierEvent> {
        @Override
        public final CarrierEvent newInstance() {
            return new CarrierEvent();
        }
    }

    /**
     * Handles one event on the writer thread. A stop event halts the Disruptor and releases
     * resources and does nothing else. Otherwise, if no failure is recorded, it applies a role
     * change, then a write, then a flush, in that order, so a role carried in an event takes
     * effect before that event's packet is written. After a failure, events are still consumed and
     * reset but ignored.
     */
    private final class CarrierEventProcessor implements EventHandler<CarrierEvent> {
        @SuppressWarnings("synthetic-access")
        @Override
        public final void onEvent(final CarrierEvent event, final long sequence, final boolean endOfBatch) throws Exception {
            try {
                if(event.stop) {
                    disruptor.halt();
                    // stopCore closes the pool and stats on this same thread, after the final
                    // event, so nothing else on the writer thread touches them afterward.
                    stopCore();
                } else {
                    if(failure == null) {
                        if(stats != null && event.publishTs > 0) {
                            // Records the delay between the producer's publish and this handling,
                            // in the units UtlTime.now returns.
                            stats.o2p.add(UtlTime.now() - event.publishTs);
                        }
                        if(event.role != null) {
                            doChangeRole(event.role);
                        }
                        if(event.write) {
                            write(event.packet, event.sync);
                        }
                        if(event.flush || event.sync) {
                            flushCore(event.sync);
                        }
                    }
                }
            } catch(final Throwable e) {
                // Any Throwable, including one from doChangeRole, is logged and handed to doFail
                // wrapped in an OdsException.
                dumpStackTraceBeforeFail("Unhandled exception encountered in detached persister", e);
                doFail(new OdsException(e));
            } finally {
                event.reset();
            }
        }
    }

    /**
     * Also used as the writer thread's name.
     */
    private final String id;
    private final boolean detached;
    /**
     * Defaults to true; when set, a commit-end packet triggers a flush if the subclass reports
     * buffered data.
     */
    protected final boolean flushOnCommit;
    private final boolean recordLegLatencies;
    private final int queueDepth;
    private final String claimStrategyStr;
    private final String waitStrategyStr;
    private final Parameters parameters;
    /**
     * Defaults to false; only a shared store uses the in-doubt write queue.
     */
    private final boolean shared;

    private final Disruptor<CarrierEvent> disruptor;
    /**
     * Applied by the writer thread itself as the first step of run, before the Disruptor loop
     * starts.
     */
    private final long writerCpuAffinityMask;
    /**
     * A daemon thread, so it does not keep the JVM alive on its own.
     */
    private final class WriterThread extends Thread {
        private final Runnable r;
        WriterThread(final String name, final Runnable r) {
            this.setDaemon(true);
            this.setName(name);
            this.r = r;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        public final void run() {
            UtlThread.setCPUAffinityMask(writerCpuAffinityMask);
            r.run();
        }
    }

    private final class WriterThreadFactory implements ThreadFactory {
        @SuppressWarnings("synthetic-access")
        @Override
        public final Thread newThread(final Runnable r) {
            // Records the created thread so stop can publish to it, join it and deregister it.
            return writer = new WriterThread(id, r);
        }
    }

    private WriterThread writer;
    private StorePacketPersisterStatsBase stats;

    /**
     * Non-null exactly when detached; every public entry point tests it to choose between
     * publishing an event and acting inline.
     */
    protected final RingBuffer<CarrierEvent> ringBuffer;
    /**
     * Volatile because onRoleChange can set it inline while write and flushCore read it, and in
     * detached mode it is set on the writer thread.
     */
    protected volatile IStoreBinding.Role role;
    /**
     * Volatile so producer threads calling the public methods see a failure set from another
     * thread and throw instead of publishing.
     */
    protected volatile Exception failure;

    /* ***********************************************************************/
    /* Constants                                                             */
    /* ***********************************************************************/
    protected static final String PROP_DETACHED = "detachedPersist";
    /**
     * Keys read by the constructor. Older aliases are tried as fallbacks: detachedWrite then
     * detachedSend for detachedPersist, publisherClaimStrategy before queueOfferStrategy, and
     * cpuAffinityMask before queueDrainerCpuAffinityMask.
     */
    protected static final String PROP_DETACHED_QUEUE_DEPTH = "queueDepth";
    protected static final String PROP_DETACHED_QUEUE_OFFER_STRATEGY = "queueOfferStrategy";
    protected static final String PROP_DETACHED_QUEUE_WAIT_STRATEGY = "queueWaitStrategy";
    protected static final String PROP_DETACHED_QUEUE_DRAINER_CPU_AFFINITIZATION_MASK = "queueDrainerCpuAffinityMask";
    protected static final String PROP_SHARED = "shared";
    protected static final String PROP_FLUSH_ON_COMMIT = "flushOnCommit";
    protected static final String PROP_RECORD_LEG_LATENCIES = "recordLegLatencies";

    /**
     * In detached mode the Disruptor is started here, so the writer thread is running before the
     * constructor returns.
     */
    protected StorePacketPersisterBase(final RootConfig.ObjectConfig config, final String idSuffix, final Properties props) {
        super(config);
        this.id = "X-ODS-Store" + idSuffix;

        final boolean administrative = UtlProps.getValue(props, "administrative", false);
        // Detached is forced on only when none of detachedPersist, detachedWrite or detachedSend
        // is set, the store is not administrative, and either throughput tuning or the 3.x
        // auto-detached flag with latency tuning is on. Otherwise the first key that is set
        // decides, defaulting to false. For example, empty props with throughput tuning give true,
        // and detachedWrite=false gives false under any tuning.
        detached = UtlProps.getValue(
            props,
            PROP_DETACHED,
            UtlProps.getValue(props, "detachedWrite", UtlProps.getValue(props, "detachedSend", null))) == null
                        && !administrative
                        && (Config.getValue("nv.compat.3x.autodetached", false) && Config.tuneForLatency() || Config.tuneForThroughput())
                                ? true
                                : UtlProps.getValue(
                                    props,
                                    PROP_DETACHED,
                                    UtlProps
                                            .getValue(
                                                props,
                                                "detachedWrite",
                                                UtlProps.getValue(props, "detachedSend", false)));
        if(detached) {
            // The LMAX ring buffer requires its size to be a power of two; the default is 1024.
            queueDepth = UtlProps.getValue(props, PROP_DETACHED_QUEUE_DEPTH, 1024);
            // Latency tuning forces a single producer and throughput tuning forces the
            // multi-threaded form. Only when neither is on do the properties pick the claim
            // strategy, with MultiThreaded as the default.
            final ProducerType producerType =
                UtlDisruptor.legacyClaimStrategyStrToProducerType(
                    Config.tuneForLatency() ? "SingleThreaded" : Config.tuneForThroughput()
                                                    ? "MultiThreadedSufficientCores"
                                                    : UtlProps.getValue(
                                                        props,
                                                        "publisherClaimStrategy",
                                                        UtlProps.getValue(props, PROP_DETACHED_QUEUE_OFFER_STRATEGY, "MultiThreaded")));
            claimStrategyStr = UtlDisruptor.toProducerTypeStr(producerType);
            final WaitStrategy waitStrategy = UtlDisruptor.getWaitStrategy(UtlProps.getValue(props, PROP_DETACHED_QUEUE_WAIT_STRATEGY, null), !administrative);
            waitStrategyStr = UtlDisruptor.waitStrategyToStr(waitStrategy);
            writerCpuAffinityMask =
                UtlThread.parseAffinityMask(UtlProps.getValue(
                    props,
                    "cpuAffinityMask",
                    UtlProps.getValue(props, PROP_DETACHED_QUEUE_DRAINER_CPU_AFFINITIZATION_MASK, UtlThread.getDefaultCPUAffinityMask())));
            // One consumer, CarrierEventProcessor, runs on the single thread made by
            // WriterThreadFactory.
            disruptor = UtlDisruptor.createSingleConsumerDisruptor(
                new CarrierEventFactory(),
                queueDepth,
                new WriterThreadFactory(),
                producerType,
                waitStrategy,
                new CarrierEventProcessor());
            ringBuffer = disruptor.getRingBuffer();
            disruptor.start();
        } else {
            // Inline mode keeps placeholder values that dumpParams still prints.
            queueDepth = 0;
            claimStrategyStr = "N/A";
            waitStrategyStr = "N/A";
            writerCpuAffinityMask = 0L;
            disruptor = null;
            ringBuffer = null;
        }

        // Built in both modes because the in-doubt path depends on the shared flag and role, not
        // on detachment. A fresh UUID gives each instance its own pool identity.
        writeQueue = UtlList.create();
        writeQueueEntryPool =
            UtlPool.create(
                "ods.pktjrnlr.writeq",
                new UUID().toString(),
                new WriteQueueElementFactory(),
                UtlPool.Params.create().setThreaded(false));

        shared = UtlProps.getValue(props, PROP_SHARED, false);
        flushOnCommit = UtlProps.getValue(props, PROP_FLUSH_ON_COMMIT, true);

        // The per-store property wins; otherwise the global leg-latency flag applies, then the
        // older ODS latency flag, and then false.
        recordLegLatencies = UtlProps.getValue(
            props,
            PROP_RECORD_LEG_LATENCIES,
            Config.getValue("nv.stats.latency.leg.store.enabled", Config.getValue("nv.ods.latency.stats", false)));
        parameters = new Parameters(detached, flushOnCommit);
    }

    /**
     * Delegates with a null object config.
     */
    protected StorePacketPersisterBase(final String idSuffix, final Properties props) {
        this(null, idSuffix, props);
    }

    /* ***********************************************************************/
    /* Internals. Helpers                                                    */
    /* ***********************************************************************/
    private final String commitEntryTypeToStr(final short commitEntryType) {
        // Codes 1 to 4 are the same ones the stats switch in write counts; code 5 is the message
        // type that depacketize skips.
        switch(commitEntryType) {
            case 1:
                return "Put";
            case 2:
                return "Update";
            case 3:
                return "Remove";
            case 4:
                return "Send";
            case 5:
                return "Message";
            default:
                return "Unknown";
        }
    }

    /**
     * Queue-related lines are printed even when not detached, showing the placeholder values.
     */
    protected final void dumpParams(final String prefix, final StringBuilder sb) {
        sb.append(prefix).append(PROP_SHARED + "=" + shared).append("\n");
        sb.append(prefix).append(PROP_FLUSH_ON_COMMIT + "=" + flushOnCommit).append("\n");
        sb.append(prefix).append("detached=" + detached).append("\n");
        sb.append(prefix).append("...queueDepth=" + queueDepth).append("\n");
        sb.append(prefix).append("...claimStrategy=" + claimStrategyStr).append("\n");
        sb.append(prefix).append("...waitStrategy=" + waitStrategyStr).append("\n");
        sb.append(prefix).append("...affinityMask=" + writerCpuAffinityMask).append("\n");
    }

    /**
     * Swallows any error from building or logging the trace, so the caller still goes on to
     * doFail.
     */
    protected final void dumpStackTraceBeforeFail(final String str, final Throwable e) {
        try {
            final StringBuilder sb = new StringBuilder();
            sb.append(str).append("\n");
            sb.append("Stack trace:\n");
            sb.append(UtlThrowable.prepareStackTrace(e));
            sb.append("Failing persister...\n");
            tracer.log(sb.toString(), Tracer.Level.SEVERE);
        } catch(final Throwable e1) {
            // Ignore
        }
    }

    /**
     * Drops head entries whose transaction id is at or below the stable id, without writing them.
     * For example, with ids 5, 6, 7 queued and a stable id of 6, entries 5 and 6 are disposed and
     * 7 stays. The loop stops at the first larger id.
     */
    private final void pruneWriteQueue(final long stableTransactionId) {
        if(tracer.debug) {
            tracer.log(
                tracePrefix() + "Pruning write queue (size=" + writeQueue.count() + ", stable transaction id=" + stableTransactionId + ")...",
                Tracer.Level.DEBUG);
        }
        WriteQueueElement wqe = null;
        int count = 0;
        while((wqe = (WriteQueueElement) writeQueue.first()) != null && wqe.transactionId <= stableTransactionId) {
            if(tracer.debug) {
                tracer.log(tracePrefix() + "...X " + wqe + "", Tracer.Level.DEBUG);
            }
            wqe.unlink();
            wqe.dispose();
            count++;
        }
        if(tracer.debug) {
            tracer.log(tracePrefix() + "...pruned " + count + " entries.", Tracer.Level.DEBUG);
        }
    }

    /**
     * Writes every queued entry in order. Each element is unlinked before doWrite and disposed in
     * finally, so if doWrite throws, that entry is lost from the queue and returned to the pool,
     * the rest stay queued, and the exception propagates to the caller.
     */
    private final void flushWriteQueue() throws Exception {
        WriteQueueElement wqe = null;
        int count = 0;
        while((wqe = (WriteQueueElement) writeQueue.first()) != null) {
            wqe.unlink();
            try {
                doWrite(wqe.packet);
            } finally {
                wqe.dispose();
            }
            count++;
        }
        tracer.log(tracePrefix() + "Flushed " + count + " in-doubt entries from write queue", Tracer.Level.INFO);
    }

    /**
     * Chooses between queuing the packet as in-doubt and writing it straight to the subclass.
     */
    private final void write(
        final PktPacket packet,
        final long transactionId,
        final long stableTransactionId,
        final boolean commitEnd) throws Exception {
        // Queues only when the store is shared and this side is not Primary. Otherwise any earlier
        // in-doubt entries are written first, so they reach doWrite ahead of the new packet.
        if(role != IStoreBinding.Role.Primary && shared) {
            // Shared, doing in doubt handling
            final WriteQueueElement wqe = writeQueueEntryPool.get(null);
            // The packet is copied into a pooled element, and the caller keeps its own buffer.
            // The caller's packet is held only for the copy; the element owns the copy until it
            // is pruned or flushed.
            packet.acquire();
            wqe.packet.putFrom(packet);
            packet.dispose();
            wqe.transactionId = transactionId;
            wqe.stableTransactionId = stableTransactionId;
            writeQueue.append(wqe);
            if(tracer.debug) {
                tracer.log(tracePrefix() + "Enqueued " + wqe + " in write queue", Tracer.Level.DEBUG);
            }
            // A commit end carries the stable id, so entries at or below it are discarded here,
            // including the one just appended if its own id qualifies.
            if(commitEnd) {
                pruneWriteQueue(stableTransactionId);
            }
        } else {
            // Sole owner of local store, can flush any in doubt packets.
            if(writeQueue.count() > 0) {
                flushWriteQueue();
            }
            doWrite(packet);
        }
    }

    /**
     * Reads the transaction ids and commit-end flag from the packet's ODS subheader, writes it,
     * then flushes and updates stats. Any failure is routed to doFail rather than thrown.
     */
    private final void write(final PktPacket packet, final boolean sync) {
        try {
            // Write the packet to the subordinate persister
            final PktSubheaderODS subheaderODS = packet.getHeader().getODSSubheader();
            final long transactionId = subheaderODS.getTransactionId();
            final long stableTransactionId = subheaderODS.getStableTransactionId();
            final boolean commitEnd = subheaderODS.getFlagCommitEnd();
            write(packet, transactionId, stableTransactionId, commitEnd);

            // If it's a commit packet, flush if we're auto flushing
            if(commitEnd && flushOnCommit && hasBufferedDataToFlush() || sync) {
                flushCore(sync);
            }

            // Update stats if applicable
            if(stats != null) {
                // Message entries (type 5) and unknown types are not counted.
                switch(subheaderODS.getCommitEntryType()) {
                    case 1:
                        stats.numPutsRecorded++;
                        break;
                    case 2:
                        stats.numUpdatesRecorded++;
                        break;
                    case 3:
                        stats.numRemovesRecorded++;
                        break;
                    case 4:
                        stats.numSendsRecorded++;
                        break;
                    default:
                        // Do nothing
                }
            }
            // Counted once per commit-end packet, independent of the entry type.
            if(commitEnd && stats != null) {
                stats.numCommits++;
            }
        } catch(final Throwable e) {
            // The message names commit packets, but this path is taken for any packet passed to
            // writeCommitEntry.
            dumpStackTraceBeforeFail("Exception encountered during write of commit packet", e);
            doFail(new OdsException(e));
        }
    }

    /**
     * Does nothing while a shared store is not Primary, which leaves in-doubt entries queued.
     * Otherwise it drains the queue before asking the subclass to flush, so queued packets are
     * included in the flush.
     */
    private final void flushCore(final boolean sync) {
        if(role == IStoreBinding.Role.Primary || !shared) {
            try {
                if(writeQueue.count() > 0) {
                    flushWriteQueue();
                }
                doFlush(sync);
            } catch(final Throwable e) {
                dumpStackTraceBeforeFail("Exception encountered during flush", e);
                doFail(new OdsException(e));
            }
        }
    }

    /**
     * Runs on the writer thread when detached, or directly from stop when inline.
     */
    private final void stopCore() {
        writeQueueEntryPool.close();
        if(stats != null) {
            stats.close();
        }
    }

    /* ***********************************************************************/
    /* Internals. Accessors                                                  */
    /* ***********************************************************************/
    protected final boolean isDetached() {
        return detached;
    }

    final int getWriteQueueSize() {
        return writeQueue.count();
    }

    /**
     * Returns -1 when not detached.
     */
    final int getDisruptorCapacity() {
        return ringBuffer != null ? ringBuffer.getBufferSize() : -1;
    }

    /**
     * The ring reports its remaining capacity as a long; it is narrowed to int here, and -1 means
     * not detached.
     */
    final int getDisruptorRemaining() {
        return ringBuffer != null ? (int) ringBuffer.remainingCapacity() : -1;
    }

    final String getDisruptorClaimStrategy() {
        return claimStrategyStr;
    }

    final String getDisruptorWaitStrategy() {
        return waitStrategyStr;
    }

    /**
     * While stats is null, write and the processor skip all counting and latency recording.
     */
    protected final void setStats(final StorePacketPersisterStatsBase stats) {
        this.stats = stats;
    }

    /* ***********************************************************************/
    /* Methods that derived need override as appropriate.                    */
    /* ***********************************************************************/
    protected void doChangeRole(final IStoreBinding.Role role) {
        // The base version only stores the role, which write and flushCore then read to pick the
        // in-doubt or direct path. It runs on the writer thread or under this object's monitor.
        this.role = role;
        if(tracer.debug) {
            tracer.log(tracePrefix() + "Role changed to '" + role + "'", Tracer.Level.DEBUG);
        }
    }

    /* ***********************************************************************/
    /* Abstract methods that derived must override.                          */
    /* ***********************************************************************/
    protected abstract void doWritePersisterMetadata(final IOElasticBuffer buf, final int structVsn) throws Exception;

    /**
     * Receives each packet either directly from write or, later, from flushWriteQueue when
     * in-doubt entries are drained.
     */
    protected abstract void doWrite(final PktPacket packet) throws Exception;

    /**
     * Consulted only to decide whether a commit-end packet should trigger an automatic flush.
     */
    protected abstract boolean hasBufferedDataToFlush();

    /**
     * Called from flushCore only after the in-doubt queue has been drained.
     */
    protected abstract void doFlush(final boolean sync) throws Exception;

    /**
     * Every failure caught in this class reaches here wrapped in an OdsException, after the stack
     * trace has been logged.
     */
    protected abstract void doFail(Exception e);

    protected abstract String tracePrefix();

    /**
     * Throws if the packet has no ODS subheader. It returns false without touching commitEntry for
     * message entries (type 5); otherwise it initializes commitEntry from the packet and returns
     * true.
     */
    protected final boolean depacketize(final PktPacket packet, final StoreCommitEntry commitEntry) throws OdsException {
        final PktSubheaderODS subheaderODS = packet.getHeader().getODSSubheader();
        if(subheaderODS == null) {
            throw new OdsException("received invalid packet [no ODS subheader]");
        }
        final short commitEntryType = subheaderODS.getCommitEntryType();
        if(tracer.debug) {
            tracer.log(tracePrefix() + "...commit entry (type=" + commitEntryTypeToStr(commitEntryType) + ").", Tracer.Level.DEBUG);
        }

        // Message entries are not depacketized.
        if(commitEntryType != 5) {

            // Init the commit entry
            commitEntry.init(packet);
            if(tracer.debug) {
                tracer.log(
                    tracePrefix()
                        + "......{id="
                        + (commitEntry.oid != null ? commitEntry.oid.toString() : "null")
                        + ", ofid="
                        + commitEntry.ofid
                        + ", otype="
                        + commitEntry.otype
                        + ", encoding="
                        + commitEntry.contentEncodingType
                        + ").",
                    Tracer.Level.DEBUG);
            }
            return true;
        }
        return false;
    }

    /* ***********************************************************************/
    /* Lifecycle methods.                                                    */
    /* ***********************************************************************/
    protected final void stop() {
        // When detached, a stop event is published only if the writer is alive, and the caller
        // then waits for it. The join is skipped when stop is called on the writer thread itself,
        // because joining its own thread would wait forever. The join retries every 500 ms and
        // ignores interrupts.
        if(ringBuffer != null) {
            if(writer.isAlive()) {
                long sequence = ringBuffer.next();
                final CarrierEvent event = ringBuffer.get(sequence);
                event.stop = true;
                ringBuffer.publish(sequence);
            }
            if(writer != Thread.currentThread()) {
                while(writer.isAlive()) {
                    try {
                        writer.join(500L);
                    } catch(final InterruptedException e) {
                        // Ignore
                    }
                }
            }
            UtlThread.deregister(writer);
        } else {
            // Inline mode has no writer thread, so resources are released directly.
            stopCore();
        }
    }

    /**
     * Once set, every later call to onRoleChange, writeCommitEntry or flush throws, and the
     * detached processor ignores further events.
     */
    protected final void onFailure(final Exception e) {
        failure = e;
    }

    /* ***********************************************************************/
    /* IStoreWriter                                                          */
    /* ***********************************************************************/
    @Override
    public final Parameters getParameters() {
        return parameters;
    }

    @Override
    public final boolean isShared() {
        return shared;
    }

    /**
     * In detached mode the new role takes effect later on the writer thread, in sequence after
     * events already published. Inline, it is applied at once under the monitor.
     */
    @Override
    public final void onRoleChange(final IStoreBinding.Role role) {
        if(failure != null) {
            throw new RuntimeException(failure);
        }
        if(tracer.debug) {
            tracer.log(tracePrefix() + "Changing role to '" + role + "'...", Tracer.Level.DEBUG);
        }
        if(ringBuffer != null) {
            long sequence = ringBuffer.next();
            final CarrierEvent event = ringBuffer.get(sequence);
            event.role = role;
            event.publishTs = recordLegLatencies ? UtlTime.now() : 0L;
            ringBuffer.publish(sequence);
        } else {
            synchronized(this) {
                doChangeRole(role);
            }
        }
    }

    /**
     * In detached mode ring.next waits while the ring is full, then putFrom fills the slot's own
     * preallocated packet before publishing. Inline, the write happens on the caller's thread
     * under this object's monitor.
     */
    @Override
    public final void writeCommitEntry(final PktPacket packet, final boolean sync) {
        if(failure != null) {
            throw new RuntimeException(failure);
        }
        if(tracer.debug) {
            tracer.log(tracePrefix() + "Writing (sync=" + sync + ", detached=" + (ringBuffer != null) + ")...", Tracer.Level.DEBUG);
        }
        if(ringBuffer != null) {
            final long offerTime = recordLegLatencies ? UtlTime.now() : 0L;
            final long sequence = ringBuffer.next();
            final CarrierEvent event = ringBuffer.get(sequence);
            event.publishTs = offerTime;
            event.packet.putFrom(packet);
            event.write = true;
            // Left false because the processor already flushes when sync is set and write itself
            // flushes on commit end when configured.
            event.flush = false;
            event.sync = sync;
            ringBuffer.publish(sequence);
        } else {
            synchronized(this) {
                write(packet, sync);
            }
        }
    }

    /**
     * Publishes a flush-only event when detached, or flushes under the monitor inline. In both
     * cases a shared, non-Primary store makes this a no-op inside flushCore.
     */
    @Override
    public final void flush(final boolean sync) {
        if(failure != null) {
            throw new RuntimeException(failure);
        }
        if(tracer.debug) {
            tracer.log(tracePrefix() + "Flushing (detached=" + (ringBuffer != null) + ")...", Tracer.Level.DEBUG);
        }
        if(ringBuffer != null) {
            final long sequence = ringBuffer.next();
            final CarrierEvent event = ringBuffer.get(sequence);
            event.publishTs = recordLegLatencies ? UtlTime.now() : 0L;
            event.write = false;
            event.flush = true;
            event.sync = sync;
            ringBuffer.publish(sequence);
        } else {
            synchronized(this) {
                flushCore(sync);
            }
        }
    }
}
