/*
 * Writes messages as packets to a packet log and reads them back as reusable message objects. On
 * the write path, log() serializes each message into one shared packet, adds the store header,
 * writes it and counts messages, commits and flushes in StatsImpl; a failure is recorded and makes
 * later log() and flush() calls throw. On the read path, open() creates a memory-mapped reader
 * that passes each packet to PacketReceiver, which decodes it into a cached message per factory id
 * and type and records where it sat in the log. The readInProgress flag makes a second read
 * started during another one throw, and reads need open() first.
 */
package com.prilavia.rog.log;

import com.prilavia.io.IOBuffer;
import com.prilavia.io.IONativePacket;
import com.prilavia.lang.XIntLinkedHashMap;
import com.prilavia.lang.XIterator;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.StoreBinding;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktHeader;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.PktSubheaderODS;
import com.prilavia.pkt.log.EPktLogCorruptException;
import com.prilavia.pkt.log.EPktLogInvalidPositionException;
import com.prilavia.pkt.log.PktRecoveryLog;
import com.prilavia.rog.IRogMessage;
import com.prilavia.rog.IRogMessageLogger;
import com.prilavia.rog.RogObject;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessageViewFactory;
import com.prilavia.sma.MessageViewFactoryRegistry;
import com.prilavia.stats.IStats;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlThrowable;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Instances are built only through create(), over a RogLog switched to message-log mode.
 */
public final class RogMessageLog extends RogObject implements IRogMessageLogger {

    /**
     * Location of the last decoded packet. PacketReceiver holds one instance and tags it onto
     * every cached message, so its fields are overwritten on each packet whatever the message
     * type.
     */
    private final static class MessageLogInfo {
        long positionInLog;
        int sizeInLog;
    }

    /**
     * Callback for the packet reader: turns each packet into an IRogMessage and, during
     * readFrom/read, passes it on to the caller's receiver.
     */
    private final static class PacketReceiver implements PktRecoveryLog.IPacketBufferReceiver {

        // combines the view factory id and message type into a single cache key
        private final static int key(short vfid, short mtype) {
            // The factory id fills the upper 16 bits and the type the lower 16, masked so a
            // negative type does not overwrite the factory id; for example factory 2, type 5
            // gives 0x00020005.
            return vfid << 16 | (mtype & 0xffff);
        }

        private final MessageLogInfo messageLogInfo;
        /**
         * Native packet wrapper, re-pointed at the packet body each time a new message type must
         * be wrapped by its factory.
         */
        private final IONativePacket packet;
        /**
         * Holds one message per key; later packets with the same key are deserialized into that
         * same object, so a message returned from an earlier read changes when another packet of
         * its type is read.
         */
        private final XIntLinkedHashMap<IRogMessage> cache;
        /**
         * Null for readAt/readOne, which pick up the result from message instead.
         */
        private IRogMessageLogger.IMessageReceiver receiver;
        /**
         * Last decoded message, read by readAt and readOne once the reader returns.
         */
        private IRogMessage message;

        public PacketReceiver() {
            this.packet = new IONativePacket();
            this.cache = new XIntLinkedHashMap<IRogMessage>();
            this.messageLogInfo = new MessageLogInfo();
        }

        /**
         * Clearing message means readAt/readOne return null if the reader delivers no packet.
         */
        public final PacketReceiver init(IRogMessageLogger.IMessageReceiver receiver) {
            this.receiver = receiver;
            this.message = null;
            return this;
        }

        /**
         * Disposes every cached message before clearing the map, so messages obtained from earlier
         * reads must not be used after close.
         */
        public final void close() {
            for (XIterator<IRogMessage> iterator = cache.reuseableValueIterator(); iterator.hasNext();) {
                iterator.next().dispose();
            }
            cache.clear();
        }

        public final void onPacket(final IOBuffer buffer, final int bufferPosition, final int packetLength, final long position) {
            final long bufferAddr = buffer.getNativeAddress();

            // A negative offset means the packet has no ODS subheader, without which factory id
            // and type cannot be found.
            int odsSubheaderPosition = PktHeader.getSubheaderOffset(bufferAddr, bufferPosition, 7);
            if (odsSubheaderPosition < 0) {
                throw new EPktLogCorruptException("missing ODS subheader");
            }

            short vfid = PktSubheaderODS.getObjectFactoryId(bufferAddr, odsSubheaderPosition);
            short mtype = PktSubheaderODS.getObjectType(bufferAddr, odsSubheaderPosition);
            short cenc = PktSubheaderODS.getContentEncodingType(bufferAddr, odsSubheaderPosition);
            // The body starts after all serialized headers; for example a 120-byte packet with 40
            // header bytes gives an 80-byte body at bufferPosition + 40.
            int headersSerializedLength = PktHeader.getSerializedLength(bufferAddr, bufferPosition);
            int bodyPosition = bufferPosition + headersSerializedLength;
            int bodyLength = packetLength - headersSerializedLength;

            int key = key(vfid, mtype);
            message = cache.get(key);
            if (message == null) {
                // first message of this type: wrap it in a view and cache the view for reuse
                MessageViewFactory factory = MessageViewFactoryRegistry.getInstance().getMessageViewFactory(vfid);
                if (factory != null) {
                    MessageView view =
                            factory.wrap(mtype, cenc, packet.init(bufferAddr, bodyPosition, bodyLength));
                    if (view instanceof IRogMessage) {
                        cache.put(key, message = (IRogMessage) view);
                        // Tags the shared MessageLogInfo onto the new message so getPositionInLog
                        // and getSizeInLog can find it.
                        message.setTag(7, messageLogInfo);
                    } else {
                        throw new RuntimeException("message ('class=" + view.getClass().getName()
                                + "') in the log is not of IRogMessage type");
                    }
                } else {
                    throw new RuntimeException("message view factory '" + vfid + "' is not registered");
                }
            } else {
                // Known type: the cached message is refilled in place instead of creating a new
                // view.
                message.deserializeFrom(bufferAddr, bodyPosition, bodyLength);
            }

            // Set after decoding, so the info describes this packet when the receiver sees the
            // message.
            messageLogInfo.positionInLog = position;
            messageLogInfo.sizeInLog = packetLength;

            // Receiver is null for single-message reads.
            if (receiver != null) {
                receiver.handleMessage(message);
            }
        }

        public final void onBufferChange(IOBuffer fromBuffer, IOBuffer toBuffer) {
        }
    }

    /**
     * Counters are bumped by log() and flush(); the *Last fields and deltaStartTime hold the
     * baseline from the previous report so get() can show both totals since init and changes since
     * the last call.
     */
    private final class StatsImpl extends com.prilavia.stats.Stats implements IRogMessageLogger.Stats {

        private final NumberFormat format;
        private long startTime;
        private long deltaStartTime;
        private long numMessagesLoggedLast;
        private long numCommitsLast;
        private long numFlushesImplicitLast;
        private long numFlushesExplicitLast;
        long numMessagesLogged;
        long numCommits;
        long numFlushesImplicit;
        long numFlushesExplicit;
        final com.prilavia.stats.Stats.LatencyManager o2p;

        StatsImpl() {
            // Reads RogMessageLog.this.log, so the outer constructor must assign log before
            // creating this object.
            super("nv.rog.log", RogMessageLog.this.log.getName(), "nv.rog.log.stats", "nv.rog.log." + RogMessageLog.this.log.getName() + ".stats.interval");

            this.o2p = new com.prilavia.stats.Stats.LatencyManager("o2p");

            this.format = NumberFormat.getInstance();
            this.format.setMaximumFractionDigits(2);

            // Called after format and o2p are assigned, which get() needs.
            startPeriodicOutputIfConfigured();
        }

        /**
         * Saves the current counts and time as the baseline for the next delta.
         */
        private final void stamp() {
            deltaStartTime = System.currentTimeMillis();
            numMessagesLoggedLast = numMessagesLogged;
            numCommitsLast = numCommits;
            numFlushesImplicitLast = numFlushesImplicit;
            numFlushesExplicitLast = numFlushesExplicit;
        }

        /**
         * Sets both the overall start time and the first delta baseline.
         */
        protected final void init() {
            startTime = System.currentTimeMillis();
            stamp();
        }

        /**
         * Rates are per second: count times 1000 divided by elapsed milliseconds, e.g. 500
         * messages over 2000 ms gives 250. A span of 0 ms (a call within the same millisecond as
         * init or the previous call) counts as 1 ms.
         */
        public final void get(StringBuilder sb) {
            long currentTime = System.currentTimeMillis();
            long deltaTime = Math.max(1, currentTime - deltaStartTime);
            long deltaTotalTime = Math.max(1, currentTime - startTime);

            // Each counter is read once so the total, delta and rates in one report agree even if
            // logging continues meanwhile.
            final long numMessagesLoggedCurrent = numMessagesLogged;
            final long numCommitsCurrent = numCommits;
            final long numFlushesImplicitCurrent = numFlushesImplicit;
            final long numFlushesExplicitCurrent = numFlushesExplicit;

            final String numMessagesLoggedStr = this.format.format(numMessagesLoggedCurrent);
            final String numMessagesLoggedDeltaStr = this.format.format(numMessagesLoggedCurrent - numMessagesLoggedLast);
            // Integer division truncates before formatting: 7 messages over 2000 ms gives 3, not
            // 3.5.
            final String messageLogRateStr = this.format.format(numMessagesLoggedCurrent * 1000 / deltaTotalTime);
            final String deltaMessageLogRateStr =
                    this.format.format((numMessagesLoggedCurrent - numMessagesLoggedLast) * 1000 / deltaTime);

            final String numCommitsStr = this.format.format(numCommitsCurrent);
            final String numCommitsDeltaStr = this.format.format(numCommitsCurrent - numCommitsLast);
            final String commitRateStr = this.format.format(numCommitsCurrent * 1000 / deltaTotalTime);
            final String deltaCommitRateStr = this.format.format((numCommitsCurrent - numCommitsLast) * 1000 / deltaTime);

            final String numFlushesImplicitStr = this.format.format(numFlushesImplicitCurrent);
            final String numFlushesImplicitDeltaStr = this.format.format(numFlushesImplicitCurrent - numFlushesImplicitLast);
            final String flushImplicitRateStr = this.format.format(numFlushesImplicitCurrent * 1000 / deltaTotalTime);
            final String deltaFlushImplicitRateStr =
                    this.format.format((numFlushesImplicitCurrent - numFlushesImplicitLast) * 1000 / deltaTime);

            final String numFlushesExplicitStr = this.format.format(numFlushesExplicitCurrent);
            final String numFlushesExplicitDeltaStr = this.format.format(numFlushesExplicitCurrent - numFlushesExplicitLast);
            final String flushExplicitRateStr = this.format.format(numFlushesExplicitCurrent * 1000 / deltaTotalTime);
            final String deltaFlushExplicitRateStr =
                    this.format.format((numFlushesExplicitCurrent - numFlushesExplicitLast) * 1000 / deltaTime);

            final int disruptorCapacityCurrent = getDisruptorCapacity();
            final int disruptorRemainingCurrent = getDisruptorRemaining();
            final int disruptorUsedCurrent = disruptorCapacityCurrent - disruptorRemainingCurrent;
            // Guards against a zero capacity; e.g. capacity 1024 with 256 remaining gives 768 used
            // and 75 percent.
            final int disruptorUsagePctCurrent =
                    (disruptorCapacityCurrent > 0) ? ((disruptorCapacityCurrent - disruptorRemainingCurrent) * 100)
                            / disruptorCapacityCurrent : 0;

            final String disruptorCapacityStr = this.format.format(disruptorCapacityCurrent);
            final String disruptorUsedStr = this.format.format(disruptorUsedCurrent);
            final String disruptorUsagePctStr = this.format.format(disruptorUsagePctCurrent);

            final String claimStrategyStr = getDisruptorClaimStrategy();
            final String waitStrategyStr = getDisruptorWaitStrategy();

            o2p.compute();

            // Each section reads total(rate since init, rate since last report); Flushes shows
            // implicit then explicit.
            sb.append("Log {");
            sb.append(numMessagesLoggedStr).append("(").append(messageLogRateStr).append(" ")
                    .append(deltaMessageLogRateStr).append(")");
            sb.append("} ");

            sb.append("Commits {");
            sb.append(numCommitsStr).append("(").append(commitRateStr).append(" ").append(deltaCommitRateStr).append(")");
            sb.append("} ");

            sb.append("Flushes {");
            sb.append(numFlushesImplicitStr).append("(").append(flushImplicitRateStr).append(" ")
                    .append(deltaFlushImplicitRateStr).append("), ").append(numFlushesExplicitStr).append("(")
                    .append(flushExplicitRateStr).append(" ").append(deltaFlushExplicitRateStr).append(")");
            sb.append("} ");

            sb.append("Disruptor (").append(claimStrategyStr).append(", ").append(waitStrategyStr).append(") {");
            sb.append("[").append(disruptorUsedStr).append(" of ").append(disruptorCapacityStr).append("] ")
                    .append(disruptorUsagePctStr).append("%");
            sb.append("}").append("\n");

            o2p.get(sb);

            // Re-baselines last so the next call's deltas start from this report.
            stamp();
        }

        public final long getNumMessagesLogged() {
            return numMessagesLogged;
        }

        public final long getNumCommits() {
            return numCommits;
        }

        public final long getNumFlushesImplicit() {
            return numFlushesImplicit;
        }

        public final long getNumFlushesExplicit() {
            return numFlushesExplicit;
        }

        public final boolean isDetached() {
            return false;
        }

        @Override
        public final int getDisruptorCapacity() {
            // With capacity and remaining both 0, get() reports 0 of 0 and 0 percent.
            return 0;
        }

        @Override
        public final int getDisruptorRemaining() {
            return 0;
        }

        @Override
        public final String getDisruptorClaimStrategy() {
            return null;
        }

        @Override
        public final String getDisruptorWaitStrategy() {
            return null;
        }

        public final IStats.Latencies getOfferToPollLatencies() {
            return null;
        }

        @Override
        public final long getFileSize() {
            // Returns -1 when the log is closed or the size query throws, so a stats report never
            // fails here.
            if (RogMessageLog.this.isOpen()) {
                try {
                    return RogMessageLog.this.log.getPacketLog().getAllocatedSize();
                } catch (Throwable e) {
                    return -1;
                }
            } else {
                return -1;
            }
        }

        @Override
        public final long getFileSizeUsed() {
            // Same -1 rule as getFileSize, but reports the used size rather than the allocated
            // size.
            if (RogMessageLog.this.isOpen()) {
                try {
                    return RogMessageLog.this.log.getPacketLog().getSize();
                } catch (Throwable e) {
                    return -1;
                }
            } else {
                return -1;
            }
        }
    }

    /**
     * Keys read by preparePropsForRogLog; each is copied to the RogLog properties under the same
     * name only when present.
     */
    public final static String PROP_LOG_LOCATION = "storeRoot";
    public final static String PROP_LOG_MODE = "logMode";
    public final static String PROP_LOG_PRESENCE_EXPECTATION = "presenceExpectation";
    public final static String PROP_LOG_EMPTINESS_EXPECTATION = "emptinessExpectation";
    public final static String PROP_INTEGRITY_CHECK = "integrityCheck";
    public final static String PROP_AUTO_REPAIR = "autoRepair";
    public final static String PROP_INITIAL_LOG_LENGTH = "initialLogLength";
    public final static String PROP_ZERO_OUT_INITIAL = "zeroOutInitial";
    public final static String PROP_READ_BUFFER_SIZE = "readBufferSize";
    public final static String PROP_WRITE_BUFFER_SIZE = "writeBufferSize";
    public final static String PROP_PAGE_SIZE = "pageSize";
    public final static String PROP_FLUSH_ON_COMMIT = "flushOnCommit";
    public final static String PROP_FLUSH_USING_MAPPED_MEMORY = "flushUsingMappedMemory";
    public final static String PROP_DETACHED = "detachedPersist";
    public final static String PROP_DETACHED_QUEUE_DEPTH = "queueDepth";
    public final static String PROP_DETACHED_QUEUE_OFFER_STRATEGY = "queueOfferStrategy";
    public final static String PROP_DETACHED_QUEUE_WAIT_STRATEGY = "queueWaitStrategy";
    public final static String PROP_DETACHED_QUEUE_DRAINER_CPU_AFFINITIZATION_MASK = "queueDrainerCpuAffinityMask";

    /**
     * One packet reused for every log() call; each call overwrites its contents.
     */
    private final PktPacket packet;
    private final RogLog log;
    private final PacketReceiver packetReceiver;
    private final AtomicBoolean readInProgress;
    private final StatsImpl stats;
    /**
     * Assigned in open(); the read methods and close() dereference it.
     */
    private PktRecoveryLog.MemoryMappedReader packetReader;
    /**
     * Volatile so a handler set on one thread is seen by fail() on another; fail() reads it once
     * into a local.
     */
    private volatile ErrorHandler errorHandler;
    /**
     * Once set by fail(), log() and flush() throw wrapping it; nothing in this class clears it.
     */
    private volatile Throwable failure;

    /**
     * Checked exceptions are wrapped in RuntimeException; stats is created last because its
     * constructor reads log.
     */
    private RogMessageLog(final String name, final Properties props) {
        try {
            this.packet = PktFactory.getInstance().createPacket(257);
            this.log = RogLog.create(name, preparePropsForRogLog(props)).setAsMessageLog();
            this.packetReceiver = new PacketReceiver();
            this.readInProgress = new AtomicBoolean();
            this.stats = new StatsImpl();
        } catch (Exception e) {
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    public static final RogMessageLog create(final String name, final Properties props) {
        return new RogMessageLog(name, props);
    }

    public static final RogMessageLog create(final String name) {
        return create(name, (Properties) null);
    }

    /**
     * Builds a new Properties rather than passing the caller's through. With null props the result
     * holds only txnIntegrityCheck=false; with any props, detachedPersist is forced to false
     * whatever the caller set.
     */
    private final Properties preparePropsForRogLog(final Properties props) {
        Properties logProps = new Properties();

        if (props != null) {
            if (props.containsKey(PROP_LOG_LOCATION)) {
                logProps.setProperty("storeRoot", props.getProperty(PROP_LOG_LOCATION));
            }

            if (props.containsKey(PROP_LOG_MODE)) {
                logProps.setProperty("logMode", props.getProperty(PROP_LOG_MODE));
            }

            if (props.containsKey(PROP_LOG_PRESENCE_EXPECTATION)) {
                logProps.setProperty("presenceExpectation", props.getProperty(PROP_LOG_PRESENCE_EXPECTATION));
            }

            if (props.containsKey(PROP_LOG_EMPTINESS_EXPECTATION)) {
                logProps.setProperty("emptinessExpectation", props.getProperty(PROP_LOG_EMPTINESS_EXPECTATION));
            }

            if (props.containsKey(PROP_INTEGRITY_CHECK)) {
                logProps.setProperty("integrityCheck", props.getProperty(PROP_INTEGRITY_CHECK));
            }

            if (props.containsKey(PROP_AUTO_REPAIR)) {
                logProps.setProperty("autoRepair", props.getProperty(PROP_AUTO_REPAIR));
            }

            if (props.containsKey(PROP_INITIAL_LOG_LENGTH)) {
                logProps.setProperty("initialLogLength", props.getProperty(PROP_INITIAL_LOG_LENGTH));
            }

            if (props.containsKey(PROP_ZERO_OUT_INITIAL)) {
                logProps.setProperty("zeroOutInitial", props.getProperty(PROP_ZERO_OUT_INITIAL));
            }

            if (props.containsKey(PROP_READ_BUFFER_SIZE)) {
                logProps.setProperty("readBufferSize", props.getProperty(PROP_READ_BUFFER_SIZE));
            }

            if (props.containsKey(PROP_WRITE_BUFFER_SIZE)) {
                logProps.setProperty("writeBufferSize", props.getProperty(PROP_WRITE_BUFFER_SIZE));
            }

            if (props.containsKey(PROP_PAGE_SIZE)) {
                logProps.setProperty("pageSize", props.getProperty(PROP_PAGE_SIZE));
            }

            if (props.containsKey(PROP_FLUSH_ON_COMMIT)) {
                logProps.setProperty("flushOnCommit", props.getProperty(PROP_FLUSH_ON_COMMIT));
            }

            if (props.containsKey(PROP_FLUSH_USING_MAPPED_MEMORY)) {
                logProps.setProperty("flushUsingMappedMemory", props.getProperty(PROP_FLUSH_USING_MAPPED_MEMORY));
            }

            logProps.setProperty("detachedPersist", "false");
        }

        logProps.setProperty("txnIntegrityCheck", "false");

        return logProps;
    }

    /**
     * Swallows any Throwable so a tracing problem cannot hide the failure fail() is handling.
     */
    private final void dumpStackTraceBeforeFail(final String msg, final Throwable cause) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(msg).append("\n");
            sb.append("Stack trace:\n");
            sb.append(UtlThrowable.prepareStackTrace(cause));
            sb.append("Failing logger...\n");
            tracer.log(sb.toString(), Tracer.Level.SEVERE);
        } catch (Throwable ignore) {
        }
    }

    /**
     * Order matters: trace, record failure, notify the handler, then optionally throw. The failure
     * is recorded before the handler runs, so even if the handler throws, later log() and flush()
     * calls still refuse to work.
     */
    private final void fail(final String msg, final Throwable cause, final boolean raise) {
        dumpStackTraceBeforeFail(msg, cause);

        this.failure = cause;

        ErrorHandler errorHandler = this.errorHandler;
        if (errorHandler != null) {
            errorHandler.onError(failure);
        }

        if (raise) {
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            } else {
                throw new RuntimeException(cause);
            }
        }
    }

    @Override
    public final String getName() {
        return this.log.getName();
    }

    @Override
    public final void setErrorHandler(ErrorHandler handler) {
        this.errorHandler = handler;
    }

    @Override
    public final ErrorHandler getErrorHandler() {
        return this.errorHandler;
    }

    @Override
    public final void open() throws Exception {
        this.log.open();
        // The reader is created from the packet log, so the log must be opened first.
        this.packetReader = this.log.getPacketLog().createMemoryMappedReader(this.packetReceiver);
    }

    @Override
    public final boolean isOpen() {
        return log.isOpen();
    }

    @Override
    public final boolean wasRepaired() {
        return log.wasRepaired();
    }

    @Override
    public final IRogMessageLogger.Stats getStats() {
        return stats;
    }

    @Override
    public final boolean isReadInProgress() {
        return readInProgress.get();
    }

    /**
     * Returns the cached message for that packet's type, not a copy; it is overwritten by the next
     * read of the same type.
     */
    @Override
    public final IRogMessage readAt(long position) {
        if (isOpen() == false) {
            throw new IllegalStateException("not open");
        }
        if (position < 0) {
            throw new IllegalArgumentException("pos must be >= 0");
        }
        // Compare-and-set lets only one read run; the finally block clears the flag even when the
        // read throws.
        if (readInProgress.compareAndSet(false, true) == false) {
            throw new IllegalStateException("read already in progress");
        }

        try {
            packetReceiver.init(null);
            try {
                packetReader.readAt(position);
                return packetReceiver.message;
            } catch (EPktLogInvalidPositionException invalidPosition) {
                throw new IllegalArgumentException("invalid position '" + position + "'");
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        } finally {
            readInProgress.set(false);
        }
    }

    @Override
    public final IRogMessage readOne() {
        if (isOpen() == false) {
            throw new IllegalStateException("not open");
        }
        if (readInProgress.compareAndSet(false, true) == false) {
            throw new IllegalStateException("read already in progress");
        }
        try {
            packetReceiver.init(null);
            packetReader.readOne();
            return packetReceiver.message;
        } finally {
            readInProgress.set(false);
        }
    }

    @Override
    public final void readFrom(final long position, IMessageReceiver receiver) {
        if (isOpen() == false) {
            throw new IllegalStateException("not open");
        }
        if (position < 0) {
            throw new IllegalArgumentException("pos must be >= 0");
        }
        if (receiver == null) {
            throw new IllegalArgumentException("receiver cannot be null");
        }
        if (readInProgress.compareAndSet(false, true) == false) {
            throw new IllegalStateException("read already in progress");
        }

        try {
            packetReceiver.init(receiver);
            try {
                if (position == 0) {
                    packetReader.reset();
                } else if (packetReader.isValidAt(position) == false) {
                    throw new IllegalArgumentException("invalid position '" + position + "'");
                } else {
                    packetReader.seek(position);
                }
                packetReader.read();
            } catch (IOException ioe) {
                throw new RuntimeException(ioe);
            }
        } finally {
            readInProgress.set(false);
        }
    }

    @Override
    public final void read(IMessageReceiver receiver) {
        readFrom(0, receiver);
    }

    @Override
    public final void stopRead() {
        if (!isOpen()) {
            throw new IllegalStateException("not open");
        }
        if (readInProgress.get() == false) {
            throw new IllegalStateException("read not in progress");
        }
        try {
            packetReader.stop();
        } catch (IllegalStateException e) {
            // ignored
        }
    }

    @Override
    public final long getPositionInLog(IRogMessage message) {
        MessageLogInfo messageLogInfo = (MessageLogInfo) message.getTag(7);
        if (messageLogInfo != null) {
            return messageLogInfo.positionInLog;
        } else {
            throw new IllegalArgumentException("message was not read using the message logger");
        }
    }

    @Override
    public final int getSizeInLog(IRogMessage message) {
        MessageLogInfo messageLogInfo = (MessageLogInfo) message.getTag(7);
        if (messageLogInfo != null) {
            return messageLogInfo.sizeInLog;
        } else {
            throw new IllegalArgumentException("message was not read using the message logger");
        }
    }

    @Override
    public final void log(IRogMessage message, boolean batchStart, boolean batchEnd, boolean flush) {
        if (!isOpen()) {
            throw new IllegalStateException("not open");
        }

        if (failure != null) {
            throw new RuntimeException(failure);
        }

        try {
            // serialize the message to the packet
            message.serializeTo(this.packet);

            // prepare the ODS store packet header
            StoreBinding.prepareStorePacketHeader(message, this.packet, IStoreBinding.Operation.Send, message.getOid(),
                    message.getVfid(), message.getObjectType(), message.getTransactionId(), message.getStableTransactionId(),
                    message.getCheckpointVersion(), message.getContentEncodingType(), batchStart, batchEnd, null);

            // sync the packet before writing it
            packet.sync();

            // write the packet to the log
            log.getPacketLog().write(packet, 0);

            // increment message logged stat
            stats.numMessagesLogged++;

            // count the commit and flush if requested or configured to flush on commit
            if (batchEnd || flush) {
                // A commit is counted per batch end, not per message.
                if (batchEnd) {
                    stats.numCommits++;
                }
                // Flushes when asked or when the log flushes on commit; passes 1 only for a
                // requested flush. E.g. batchEnd=true, flush=false with flushOnCommit set gives
                // flush(0), one commit and one implicit flush; batchEnd=false, flush=false skips
                // both.
                if (flush || log.getParameters().isFlushOnCommit()) {
                    log.getPacketLog().flush(flush ? 1 : 0);
                    stats.numFlushesImplicit++;
                }
            }
        } catch (Throwable t) {
            fail("message logging failure", t, true);
        }
    }

    @Override
    public final void log(IRogMessage message, boolean batchStart, boolean batchEnd) {
        // Same as the four-argument form without a forced flush.
        log(message, batchStart, batchEnd, false);
    }

    @Override
    public final void log(IRogMessage message) {
        // A lone message is logged as a one-message batch, so it counts as a commit.
        log(message, true, true);
    }

    @Override
    public final void flush(boolean sync) {
        if (failure != null) {
            throw new RuntimeException(failure);
        }
        try {
            log.getPacketLog().flush(sync ? 1 : 0);
            stats.numFlushesExplicit++;
        } catch (Throwable t) {
            fail("log flush failure", t, true);
        }
    }

    /**
     * Records the failure and notifies the handler without throwing; later log() and flush() calls
     * then throw.
     */
    public final void fail(Exception e) {
        fail("force fail", e, false);
    }

    @Override
    public final void delete() throws IOException {
        log.delete();
    }

    @Override
    public final void close() {
        this.packetReader.close();
        this.packetReceiver.close();
        this.log.close();
        this.stats.close();
    }
}
