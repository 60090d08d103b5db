package com.prilavia.rog.log;

import com.eaio.uuid.UUID;
import com.prilavia.config.Config;
import com.prilavia.event.Event;
import com.prilavia.event.IEventHandler;
import com.prilavia.event.IEventSource;
import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.lang.XIntLinkedHashMap;
import com.prilavia.lang.XIterator;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStorePersister;
import com.prilavia.ods.IStorePersisterStats;
import com.prilavia.ods.IStoreReader;
import com.prilavia.ods.OdsException;
import com.prilavia.ods.OdsExpectationNotMetException;
import com.prilavia.ods.StoreCommitEntry;
import com.prilavia.ods.StoreObjectFactoryRegistry;
import com.prilavia.ods.StorePersisterDescriptor;
import com.prilavia.ods.impl.StorePacketPersisterBase;
import com.prilavia.ods.impl.StorePersisterCompactionErrorEvent;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktHeader;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.PktSubheaderODS;
import com.prilavia.pkt.log.EPktLogCorruptException;
import com.prilavia.pkt.log.EPktLogExpectationNotMetException;
import com.prilavia.pkt.log.PktRecoveryLog;
import com.prilavia.rog.IRogChangeDataCaptureHandler;
import com.prilavia.rog.RogConfig;
import com.prilavia.sma.MessageViewFactoryRegistry;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlFile;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlThrowable;
import com.prilavia.util.UtlUnit;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public final class RogLog extends StorePacketPersisterBase implements IStorePersister, IEventSource {

	/**
	 * The log scavenge policy
	 */
	private enum LogScavengePolicy {
		/** Deletes old transaction log files that are no longer needed */
		Delete,

		/** Does not delete old transaction log files */
		Disabled
	}

	/**
	 * Listens to packets being read from the log to detect incomplete transactions at end of file
	 */
	private final class LogIntegrityChecker implements PktRecoveryLog.ILogIntegrityChecker {

		// local vars
		private boolean inTransaction;
		private int lastTransactionSize;
		private int numValidEntries;
		private long validatedFileLength;

		// checks to see if given buffer packet is end-of-commit packet (by inspecting for the existence of commit-end flag)
		private final boolean endOfCommit(IOBuffer buffer, int bufferPosition) {
			long addr = buffer.getNativeAddress();
			try {
				// Subheader id 7 is looked up in the packet header; a negative offset means the
				// packet has no such subheader and so cannot end a commit.
				int odsSubheaderOffset = PktHeader.getSubheaderOffset(addr, bufferPosition, 7);
				if (odsSubheaderOffset >= 0) {
					// Bit 1 of the subheader flags marks the last packet of a commit.
					return (PktSubheaderODS.getFlags(addr, odsSubheaderOffset) & 1) == 1;
				} else {
					return false;
				}
			} catch (Throwable e) {
				// Any failure while reading the header is reported as log corruption, which ends
				// the integrity check.
				throw new EPktLogCorruptException(e);
			}
		}

		@Override
		public final void init(long logPreambleLength) {
			// will be called to initialize
			this.inTransaction = false;
			this.lastTransactionSize = 0;
			this.numValidEntries = 0;
			// Before any packet is seen only the preamble is counted as validated, so a log with
			// no complete transaction validates to the preamble length.
			this.validatedFileLength = logPreambleLength;

			// debug
			if (tracer.debug) {
				tracer.log(tracePrefix() + "[Transaction log integrity checker] Initialized.", Tracer.Level.DEBUG);
			}
		}

		@Override
		public final void onPacket(IOBuffer buffer, int bufferPosition, int packetLength, long filePosition) {
			// if at the beginning of a tx, record it
			if (!this.inTransaction) {
				this.inTransaction = true;
			}

			// count the tx packet
			this.lastTransactionSize++;

			// see if we're at tx end
			boolean endOfCommit;
			// The assignment stores the result for the trace below as well as testing it.
			if (endOfCommit = endOfCommit(buffer, bufferPosition)) {
				this.inTransaction = false;
				// Entries of a transaction count as valid only once its end packet is seen.
				this.numValidEntries += this.lastTransactionSize;
				// The validated length moves forward only at a commit end, so it always points
				// just past the last complete transaction; for example a commit ending with a
				// 100-byte packet at file position 4000 sets it to 4100.
				this.validatedFileLength = filePosition + packetLength;
				this.lastTransactionSize = 0;
			}

			// debug
			if (tracer.debug) {
				tracer.log(tracePrefix() + "[Transaction log integrity checker] onPacket (fp=" + filePosition + ", pktlen=" + packetLength + ", endOfCommit=" + endOfCommit + ")",
						Tracer.Level.DEBUG);
			}
		}

		@Override
		public final void done() {
			// will be called to indicate the last buffer has been delivered
			if (corruptionDetected()) {
				throw new EPktLogCorruptException("incomplete last transaction (" + this.lastTransactionSize + " entries)");
			}

			// debug
			if (tracer.debug) {
				tracer.log(tracePrefix() + "[Transaction log integrity checker] Done.", Tracer.Level.DEBUG);
			}
		}

		/**
		 * @return TRUE if corruption has been detected, FALSE if otherwise
		 */
		public final boolean corruptionDetected() {
			// Corruption here means only an unfinished last transaction; other damage is reported
			// elsewhere as an exception.
			return this.inTransaction;
		}

		/**
		 * @return The number of valid entries in the log
		 */
		public final int numValidEntries() {
			return this.numValidEntries;
		}

		/**
		 * @return The length of the validated portion of the file
		 */
		public final long validatedFileLength() {
			return this.validatedFileLength;
		}
	}

	/**
	 * Packet reader for ODS log
	 */
	private final class StoreReader implements IStoreReader.IterativeReader {

		/**
		 * Receives packets from buffer, deserializes them into cached packets and tags them with their file position
		 */
		private final class PacketReceiver implements PktRecoveryLog.IPacketBufferReceiver {

			// local packet
			private PktPacket packet;
			private final XIntLinkedHashMap<PktPacket> cache = new XIntLinkedHashMap<PktPacket>();

			// tag pos
			private final void tagPacketWithFilePositionAndSize(PktPacket packet, long filePosition, int packetLength) {
				// Tag 4 carries the packet's file position and length; the holder is made once per
				// cached packet and then updated in place.
				PktRecoveryLog.FilePosition fp = (PktRecoveryLog.FilePosition) packet.getTag(4);
				if (fp == null) {
					fp = new PktRecoveryLog.FilePosition();
					packet.setTag(4, fp);
				}
				fp.setPosition(filePosition);
				fp.setSize(packetLength);
			}

			// close value
			final void close() {
				// Every cached packet is disposed before the cache is cleared, so no packet from a
				// closed reader may be used afterwards.
				for (XIterator<PktPacket> iterator = this.cache.reuseableValueIterator(); iterator.hasNext();) {
					iterator.next().dispose();
				}
				this.cache.clear();
			}

			// on packet
			@Override
			public final void onPacket(IOBuffer buffer, int bufferPosition, int packetLength, long filePosition) {
				int type = PktHeader.getBodyType(buffer, bufferPosition);
				// One packet instance is cached per body type and deserialized again for every
				// packet of that type, so a packet returned earlier is overwritten by the next one
				// of the same type.
				this.packet = this.cache.get(type);
				if (this.packet == null) {
					this.cache.put(type, this.packet = PktFactory.getInstance().createPacket(type));
				}
				this.packet.deserialize(buffer, bufferPosition, false, true);
				tagPacketWithFilePositionAndSize(this.packet, filePosition, packetLength);
			}

			@Override
			public final void onBufferChange(IOBuffer old, IOBuffer current) {
				// not interested
			}
		}

		/**
		 * ODS log reader stats holder
		 */
		private final class Stats implements IStoreReader.IterativeReader.Stats {
			private long startTs;
			private int eCount;
			private int tCount;
			private long readTime;

			final void init(long ts) {
				this.startTs = ts;
				this.eCount = this.tCount = 0;
				this.readTime = 0;
			}

			@Override
			public final long startTime() {
				return this.startTs;
			}

			@Override
			public final void recordReadLegTime(long timeInMillis) {
				if (!open) {
					throw new IllegalStateException("reader not open");
				}
				this.readTime += timeInMillis;
			}

			@Override
			public final long readTime() {
				return this.readTime;
			}

			@Override
			public final long elapsedTime() {
				return System.currentTimeMillis() - this.startTs;
			}

			@Override
			public final int numEntriesRead() {
				return this.eCount;
			}

			@Override
			public final int numTransactionsRead() {
				return this.tCount;
			}
		}

		// local vars
		private final PacketReceiver packetReceiver = new PacketReceiver();
		private final StoreCommitEntry commitEntry = StoreCommitEntry.create();
		private final Stats stats = new Stats();
		private boolean open;
		private PktRecoveryLog.MemoryMappedReader logReader;

		// open
		final IStoreReader.IterativeReader open(int flags, long ts) throws Exception {
			// Reopening an open reader closes it first, which releases the lock taken by the
			// earlier open before it is taken again.
			if (this.open) {
				close();
			}

			// block compaction while the reader is open
			RogLog.this.compactionSynchronizer.lock();

			try {
				// create a memory mapped reader over the live log
				this.logReader = RogLog.this.log.createMemoryMappedReader(this.packetReceiver);

				// now, read the file
				this.logReader.reset();

				// init stats
				this.stats.init(ts);

				// serialize persister metadata
				RogLog.this.metadata.serialize(this.commitEntry.serializedPersisterMetadata);
			} catch (Throwable t) {
				// not open, so close() would not unlock: compaction is let go here
				RogLog.this.compactionSynchronizer.unlock();
				throw t;
			}

			// set open flag and return
			this.open = true;
			return this;
		}

		// returns true if open and FALSE if otherwise
		@Override
		public final boolean open() {
			return this.open;
		}

		// metadata
		@Override
		public final IOElasticBuffer metadata() {
			if (!this.open) {
				throw new IllegalStateException("reader not open");
			}
			return this.commitEntry.serializedPersisterMetadata;
		}

		// seek
		@Override
		public final void seek(long pos) throws IOException {
			if (!this.open) {
				throw new IllegalStateException("reader not open");
			}
			if (pos < 0) {
				throw new IllegalArgumentException("pos must be >= 0");
			}
			if (pos == 0) {
				this.logReader.reset();
			} else {
				this.logReader.seek(pos);
			}
		}

		// next commit entry
		@Override
		public final StoreCommitEntry next() throws Exception {
			if (!this.open) {
				throw new IllegalStateException("reader not open");
			}
			PktPacket p;
			// readOne() returning null means a packet was delivered to the receiver; a non-null
			// result ends iteration. The cached packet is acquired so it stays valid for
			// depacketize.
			if (this.logReader.readOne() == null) {
				p = this.packetReceiver.packet;
				this.packetReceiver.packet.acquire();
			} else {
				p = null;
			}
			// A null return means end of log or an entry that could not be depacketized; both end
			// the read.
			if (p == null || !depacketize(p, this.commitEntry)) {
				return null;
			} else {
				this.stats.eCount++;
				// The transaction count rises only on entries flagged as commit end, so a read
				// that stops mid-transaction counts its entries but not that transaction.
				if (this.commitEntry.commitEnd) {
					this.stats.tCount++;
				}
				return this.commitEntry;
			}
		}

		// stats
		@Override
		public final Stats stats() {
			if (!this.open) {
				throw new IllegalStateException("reader not open");
			}
			return this.stats;
		}

		// close
		@Override
		public final void close() {
			if (this.open) {
				try {
					this.logReader.close();
					this.packetReceiver.close();

					// unlock so compactions can happen again
					RogLog.this.compactionSynchronizer.unlock();
				} catch (Throwable t) {
					StringBuilder builder = new StringBuilder();
					builder.append("\n").append("Failure encountered while closing log read context").append("\n");
					builder.append("Stack trace:\n");
					builder.append(UtlThrowable.prepareStackTrace(t));
					RogLog.this.tracer.log(tracePrefix() + builder.toString(), Tracer.Level.WARNING);
				} finally {
					this.open = false;
				}
			}
		}
	}

	/**
	 * The prop used to specify the store root directory.
	 */
	public static final String PROP_STORE_ROOT = "storeRoot";

	/**
	 * The prop used to specify the log open mode. defaults to 'rw'.
	 */
	public static final String PROP_LOG_MODE = "logMode";

	/**
	 * The prop used to specify if the store should be shared.
	 */
	public static final String PROP_SHARED = "shared";

	/**
	 * To be used to check if store log has the specified expectation on presence.
	 */
	public static final String PROP_LOG_PRESENCE_EXPECTATION = "presenceExpectation";
	public static final String PROP_LOG_PRESENCE_EXPECTATION_DEFAULT = null;

	/**
	 * To be used to check if store log has the specified expectation on emptiness
	 */
	public static final String PROP_LOG_EMPTINESS_EXPECTATION = "emptinessExpectation";
	public static final String PROP_LOG_EMPTINESS_EXPECTATION_DEFAULT = null;

	/**
	 * The property used to specify whether the log should perform integrity check during start up. defaults to true.
	 */
	public static final String PROP_INTEGRITY_CHECK = "integrityCheck";
	public static final boolean PROP_INTEGRITY_CHECK_DEFAULT = true;

	/**
	 * The property used to specify whether the log should install a transaction integrity checker during start up. The
	 * check ensures that the log does not have partial transactions at the tail. defaults to true.
	 */
	public static final String PROP_TRANSACTIONAL_INTEGRITY_CHECK = "txnIntegrityCheck";
	public static final boolean PROP_TRANSACTIONAL_INTEGRITY_CHECK_DEFAULT = true;

	/**
	 * The property used to specify whether to repair the log if possible. defaults to false.
	 */
	public static final String PROP_AUTO_REPAIR = "autoRepair";
	public static final boolean PROP_AUTO_REPAIR_DEFAULT = false;

	/**
	 * The property used to specify the initial log length (in gigabytes unless a unit is given).
	 */
	public static final String PROP_INITIAL_LOG_LENGTH = "initialLogLength";
	public static final float PROP_INITIAL_LOG_LENGTH_DEFAULT = 1f;

	/**
	 * The property used to specify whether the newly created initial log should be zeroed out. defaults to false.
	 */
	public static final String PROP_ZERO_OUT_INITIAL = "zeroOutInitial";
	public static final boolean PROP_ZERO_OUT_INITIAL_DEFAULT = false;

	/**
	 * The property used to specify the number of log backups to retain. defaults to 1
	 */
	public static final String PROP_LOG_BACKUP_RETENTION_COUNT = "logBackupRetentionCount";
	public static final int PROP_LOG_BACKUP_RETENTION_COUNT_DEFAULT = 1;

	/**
	 * The property used to specify the scavenge policy for old logs: "Delete" deletes them, "Disabled" keeps them.
	 */
	public static final String PROP_LOG_SCAVENGE_POLICY = "logScavengePolicy";
	public static final String PROP_LOG_SCAVENGE_POLICY_DEFAULT = String.valueOf(LogScavengePolicy.Delete);

	/**
	 * The property used specify whether CDC processing for the log is enabled or not.
	 */
	public static final String PROP_CDC_ENABLED = "cdcEnabled";
	public static final boolean PROP_CDC_ENABLED_DEFAULT = false;

	/**
	 * The property used specify whether the in memory mapped buffer be used for flushing the log file
	 */
	public static final String PROP_FLUSH_USING_MAPPED_MEMORY = "flushUsingMappedMemory";
	public static final boolean PROP_FLUSH_USING_MAPPED_MEMORY_DEFAULT = false;

	/**
	 * The property used specify the size of the read buffer for the log. default is 8k
	 */
	public static final String PROP_READ_BUFFER_SIZE = "readBufferSize";
	public static final String PROP_READ_BUFFER_SIZE_DEFAULT = "8k";

	/**
	 * The property used specify the size of the write buffer for the log. default is 8k
	 */
	public static final String PROP_WRITE_BUFFER_SIZE = "writeBufferSize";
	public static final String PROP_WRITE_BUFFER_SIZE_DEFAULT = "8k";

	// auto flush is deprecated in favour of write buffer size.
	@Deprecated
	public static final String PROP_AUTO_FLUSH_SIZE = "autoFlushSize";

	/**
	 * The property used specify the size of the io block to use. default is 8k
	 */
	public static final String PROP_PAGE_SIZE = "pageSize";
	public static final String PROP_PAGE_SIZE_DEFAULT = "8k";

	/**
	 * The property used to specify whether to flush on commit
	 */
	public static final String PROP_FLUSH_ON_COMMIT = "flushOnCommit";

	/**
	 * Properties for detached log persist mode.
	 */
	public static final String PROP_DETACHED = "detachedPersist";
	public static final String PROP_DETACHED_QUEUE_DEPTH = "queueDepth";
	public static final String PROP_DETACHED_QUEUE_OFFER_STRATEGY = "queueOfferStrategy";
	public static final String PROP_DETACHED_QUEUE_WAIT_STRATEGY = "queueWaitStrategy";
	public static final String PROP_DETACHED_QUEUE_DRAINER_CPU_AFFINITIZATION_MASK = "queueDrainerCpuAffinityMask";

	// static counter used for name generation
	private static final AtomicInteger counter = new AtomicInteger();

	// static config
	private final StorePersisterDescriptor descriptor;
	private final Properties props;
	private final StoreReader storeReader;
	private final RogLogCompactor.Params compactorParams;
	private final RogLogCdcProcessor.Params cdcParams;
	private final boolean autoRepair;
	private final File root;
	private final RogLogMetadata metadata;
	private final RogLogStats stats;
	private final RogLogCompactor compactor;
	private final ReentrantLock compactionSynchronizer;
	private final LogScavengePolicy logScavengePolicy;
	private final int logBackupRetentionCount;
	private final boolean flushUsingMappedMemory;

	// name and type
	private String name;
	private boolean messageLog;

	// compaction scheduling
	private boolean compactionScheduled;

	// startup expectations
	private IStorePersister.LogEmptinessExpectation logEmptinessStartupExpectation;
	private IStorePersister.LogPresenceExpectation logPresenceStartupExpectation;

	// log
	private PktRecoveryLog log;

	// if set, open will fail
	private static boolean failOpen;

	// error and event handlers
	private volatile IStorePersister.ErrorHandler errorHandler;
	private volatile IEventHandler eventHandler;

	// failure
	private Exception failure;

	// flag for close
	private boolean closed;

	// ctor name & dir
	private RogLog(String name, StorePersisterDescriptor descriptor, Properties props) {
		// The counter makes each instance's base name unique even when several logs share the same
		// name.
		super(RogConfig.getConfig(), "Log-" + name + "-" + counter.incrementAndGet(), props);
		if (tracer.debug) {
			tracer.log(tracePrefix() + "Creating store persister '" + name + "...", Tracer.Level.DEBUG);
		}

		// init
		this.name = name;
		this.descriptor = descriptor;
		this.props = props;
		// The store root falls back to the platform data directory when the property is not given.
		this.root = new File(UtlProps.getValue(props, PROP_STORE_ROOT, Config.getDataDirectory(false)));
		this.autoRepair = UtlProps.getValue(props, PROP_AUTO_REPAIR, PROP_AUTO_REPAIR_DEFAULT);
		this.storeReader = new StoreReader();
		this.metadata = new RogLogMetadata(this.root, this.name);

		// scavenge behavior
		this.logScavengePolicy = LogScavengePolicy.valueOf(UtlProps.getValue(props, PROP_LOG_SCAVENGE_POLICY, PROP_LOG_SCAVENGE_POLICY_DEFAULT));
		this.logBackupRetentionCount = UtlProps.getValue(props, PROP_LOG_BACKUP_RETENTION_COUNT, PROP_LOG_BACKUP_RETENTION_COUNT_DEFAULT);

		// compactor
		this.compactorParams = RogLogCompactor.Params.create(props);
		this.compactor = new RogLogCompactor(this, this.compactorParams);
		// The lock is fair so that writers, flushes and size queries are served in order behind
		// the compactor rather than being starved by it.
		this.compactionSynchronizer = new ReentrantLock(true);

		// cdc
		this.cdcParams = RogLogCdcProcessor.Params.create(props);

		// read the flush option
		this.flushUsingMappedMemory = UtlProps.getValue(props, PROP_FLUSH_USING_MAPPED_MEMORY, Config.getValue("nv.rog.log.flushusingmappedmem", PROP_FLUSH_USING_MAPPED_MEMORY_DEFAULT));

		// stats
		this.stats = new RogLogStats(this, name, "nv.rog.log." + name + ".stats.interval");
		super.setStats(this.stats);
	}

	// next ctor name & dir
	private RogLog(String name, StorePersisterDescriptor descriptor) {
		this(
				name,
				descriptor,
				descriptor.getProperties());
	}

	/**
	 * Creates a log with the given name and a copy of the given properties.
	 *
	 * @return the log
	 */
	public static final RogLog create(String name, Properties props) throws OdsException {
		return new RogLog(
				name,
				null,
				props == null ? new Properties() : (Properties) props.clone());
	}

	public static final RogLog create(String name) throws OdsException {
		return create(name, (Properties) null);
	}

	/**
	 * Creates a log with the given name configured from the given descriptor.
	 *
	 * @return the log
	 */
	public static final RogLog create(String name, StorePersisterDescriptor descriptor) throws OdsException {
		return new RogLog(
				name,
				descriptor);
	}

	/**
	 * Used to fail the open. Must be used only for testing
	 */
	public static final void failOpen(boolean val) {
		failOpen = val;
	}

	/**
	 * Used to back up the live log
	 */
	public static final String backupLog(String logName, Properties props, boolean shrinkToSize) throws Exception {
		// The log is created only to take the backup and is always closed afterwards, even if the
		// backup fails.
		RogLog log = RogLog.create(logName, props);
		try {
			return log.backupLog(shrinkToSize);
		} finally {
			log.close();
		}
	}

	// writes the factories
	private final void writeFactories() {
		// build the factory set
		HashSet<String> factories = new HashSet<String>();
		if (this.messageLog) {
			MessageViewFactoryRegistry.getInstance().getMessageViewFactoryNames(factories);
		} else {
			StoreObjectFactoryRegistry.getInstance().getStoreObjectFactoryNames(factories);
		}

		// write them only if there's no factories file
		File file = new File(this.root.getAbsolutePath() + File.separator + factoriesFilename());
		// An existing factories file is never rewritten, so factories registered later are not
		// added to it.
		if (!file.exists()) {

			// debug
			if (tracer.debug) {
				tracer.log(tracePrefix() + "Writing factories...", Tracer.Level.DEBUG);
			}

			// print into file
			try {
				PrintWriter writer = new PrintWriter(file);
				try {
					for (String factory : factories) {
						writer.println(factory);
					}
				} finally {
					writer.close();
				}
			} catch (IOException e) {
				// Failing to write the factories file is traced but does not fail the open.
				tracer.log(tracePrefix() + "Failed to create the factories file [" + e.toString() + "]", Tracer.Level.INFO);
			}
		} else {

			// well then
			if (tracer.debug) {
				tracer.log(tracePrefix() + "Not writing factories (Factories file already exists).", Tracer.Level.DEBUG);
			}
		}
	}

	// renames the log, metadata and factories files
	private final void renameTo(String newName) throws IOException {
		File logFile = new File(root, logFilename());
		File newLogFile = new File(root, logFilename(newName));
		// All three target names are checked before anything is renamed, so a clash fails with
		// nothing moved.
		if (newLogFile.exists()) {
			throw new IOException("Can't rename " + getName() + " to " + newName + ", file already exists");
		}

		File newMetadataFile = new File(root, metadataFilename(newName));
		if (newMetadataFile.exists()) {
			throw new IOException("Can't rename " + getName() + " to " + newName + ", metadata file already exists");
		}

		File factoriesFile = new File(root, factoriesFilename());
		File newFactoriesFile = new File(root, factoriesFilename(newName));
		if (newFactoriesFile.exists()) {
			throw new IOException("Can't rename " + getName() + " to " + newName + ", factories file already exists");
		}

		boolean logRenamed = false;
		boolean metadataRenamed = false;
		boolean factoriesRenamed = false;

		try {
			// renameTo reports failure by returning false, which is turned into an IOException so
			// the rollback below runs.
			logRenamed = logFile.renameTo(newLogFile);
			if (!logRenamed) {
				throw new IOException("Couldn't rename " + logFile + " to " + newLogFile);
			}

			this.metadata.renameTo(newName);
			metadataRenamed = true;

			if (factoriesFile.exists()) {
				factoriesRenamed = factoriesFile.renameTo(newFactoriesFile);
				if (!factoriesRenamed) {
					throw new IOException("Couldn't rename " + factoriesFile + " to " + newFactoriesFile);
				}
			} else {
				// a missing factories file is acceptable
				factoriesRenamed = true;
			}
		} catch (IOException ioe) {
			// On an IOException each rename already done is undone, best effort and unchecked, and
			// the method then throws because a flag stays false.
			if (logRenamed) {
				newLogFile.renameTo(logFile);
			}
			if (metadataRenamed) {
				this.metadata.renameTo(this.name);
			}
			if (factoriesRenamed && newFactoriesFile.exists()) {
				newFactoriesFile.renameTo(factoriesFile);
			}
		}

		// The name changes only when all three renames succeeded.
		if (factoriesRenamed && logRenamed && metadataRenamed) {
			name = newName;
		} else {
			throw new IOException("Failed to rename log " + this.name + " to" + newName);
		}
	}

	/**
	 * @return the file name of the index file
	 */
	private final String indexFilename(String name, int number) {
		// Log number 0 adds no suffix: name "orders" gives "orders.index" for 0 and
		// "orders3.index" for 3, with no dot before the number.
		return name + (number == 0 ? ("") : String.valueOf(number)) + ".index";
	}

	/**
	 * @return the file name of the index file
	 */
	private final String indexFilename(String name) {
		return indexFilename(name, getLiveLogNumber());
	}

	/**
	 * @param number the log number
	 * @return the file name of the index file
	 */
	private final String indexFilename(int number) {
		return indexFilename(getName(), number);
	}

	/**
	 * @return the file name of the index file
	 */
	private final String indexFilename() {
		return indexFilename(getLiveLogNumber());
	}

	/**
	 * @return the file name of the index file
	 */
	private final String indexPFilename(String name, int number) {
		return name + (number == 0 ? ("") : String.valueOf(number)) + ".index.p";
	}

	/**
	 * @return the file name of the index file
	 */
	private final String indexPFilename(String name) {
		return indexPFilename(name, getLiveLogNumber());
	}

	/**
	 * @param number the log number
	 * @return the file name of the index file
	 */
	private final String indexPFilename(int number) {
		return indexPFilename(getName(), number);
	}

	/**
	 * @return the file name of the index file
	 */
	private final String indexPFilename() {
		return indexPFilename(getLiveLogNumber());
	}

	/**
	 * @return the file name for the metadata file
	 */
	private final String metadataFilename(String name) {
		return name + ".metadata";
	}

	/**
	 * @return the file name for the metadata file
	 */
	private final String metadataFilename() {
		return metadataFilename(getName());
	}

	/**
	 * @return the file name of the factories file
	 */
	private final String factoriesFilename(String name) {
		return name + ".factories";
	}

	/**
	 * @return the file name of the factories file
	 */
	private final String factoriesFilename() {
		return factoriesFilename(getName());
	}

	/**
	 * Opens a read only packet log over the given log number
	 */
	private final PktRecoveryLog openPacketRecoveryLogForRead(int logNumber, int flags) {
		// Read logs are opened next to the live log and copy its page and buffer sizes; they need
		// the live log open to do so.
		if (!this.isOpen()) {
			throw new IllegalStateException("not open");
		}
		// Read mode with an initial length of 0 and no zeroing means opening for read never grows
		// or writes the file.
		PktRecoveryLog log = PktRecoveryLog.create(this.log.getDirname(), logFilename(logNumber)).setOpenMode(PktRecoveryLog.FileOpenMode.r).setInitialLength(0).setZeroOutInitial(false)
				.setPageSize(this.log.getPageSize()).setReadBufferSize(this.log.getReadBufferSize()).setWriteBufferSize(this.log.getWriteBufferSize());

		// set tailing flag
		if (this.log.supportsTailing()) {
			// 0x80 is the tailing flag, passed on when the live log supports tailing.
			flags |= 0x80;
		}

		// indicate whether or not its the live log
		if (logNumber == this.getLiveLogNumber()) {
			// 0x100 marks the log being read as the live one.
			flags |= 0x100;
		}

		// open it
		log.open(flags, -1L);

		// return the log
		return log;
	}

	/**
	 * Returns true if we're at the end of the commit, false if otherwise
	 */
	private final boolean isCommitEnd(PktPacket packet) {
		return packet.getHeader().getODSSubheader().getFlagCommitEnd();
	}

	// set the message log flag
	final RogLog setAsMessageLog() {
		this.messageLog = true;
		return this;
	}

	/**
	 * Returns the file name of the packet log with the given name and number
	 *
	 * @param name The name of the log
	 * @param number The log number
	 * @return The file name of the packet log with the given name and number
	 */
	final String logFilename(String name, int number) {
		// Unlike the index names, a log number is set off by a dot: "orders.log" for 0,
		// "orders.3.log" for 3.
		return name + (number == 0 ? ("") : ("." + String.valueOf(number))) + ".log";
	}

	/**
	 * Returns the file name of the live packet log with the given name
	 *
	 * @param name The name of the log
	 * @return The file name of the live packet log with the given name
	 */
	final String logFilename(String name) {
		return logFilename(name, getLiveLogNumber());
	}

	/**
	 * Returns the file name of the packet log with the given number
	 *
	 * @param number The log number
	 * @return The file name of the packet log with the given number
	 */
	final String logFilename(int number) {
		return logFilename(getName(), number);
	}

	/**
	 * Returns the file name of the packet log
	 *
	 * @return The file name of the packet log
	 */
	final String logFilename() {
		return logFilename(getLiveLogNumber());
	}

	/**
	 * Performs checks and creates the log root if necessary
	 */
	static final void checkAndCreateStoreRoot(File root) throws Exception {
		// check if the file exists
		if (root.exists() && !root.isDirectory()) {
			throw new Exception("root directory ('" + root.getAbsolutePath() + "') is a file");
		}

		// nay, then create it right now
		if (!root.exists()) {
			root.mkdirs();

			// ok now check again
			if (!root.exists()) {
				throw new Exception("Failed to create store root directory");
			}
		}
	}

	// set pkt log
	final void setPacketLog(PktRecoveryLog log) {
		// Setting a different packet log closes the old one; setting the same one again leaves it
		// open.
		if (this.log != null && this.log != log) {
			this.log.close();
		}
		this.log = log;
	}

	// get compaction sync handle for compactor
	final ReentrantLock getCompactionSynchronizer() {
		return this.compactionSynchronizer;
	}

	// exposed for persisters
	final IStoreBinding.Role getRole() {
		return this.role;
	}

	/**
	 * Used to move the next CDC log number to the first existing log file.
	 *
	 * @return The next CDC log number (negative if CDC is not enabled).
	 */
	final int skipCdcOverMissing() throws Exception {
		// check
		if (!this.isOpen()) {
			throw new IllegalStateException("log needs to be open to set next CDC log number");
		}
		this.tracer.log(this.tracePrefix() + "Setting next CDC log number....", Tracer.Level.INFO);

		// run over the files to find the first existing one
		int cdcLogNumber = this.metadata.getCdcLogNumber();
		// A negative CDC log number means CDC is off, and then nothing is moved.
		if (cdcLogNumber >= 0) {
			int liveLogNumber = this.metadata.getLiveLogNumber();
			// The search runs from the current CDC log up to and including the live log, and stops
			// at the first file that exists.
			for (int i = cdcLogNumber; i <= liveLogNumber; i++) {
				File file = new File(this.root, this.logFilename(i));
				if (file.exists()) {
					this.tracer.log(this.tracePrefix() + "... #" + i + " exists. setting as next CDC log number", Tracer.Level.INFO);
					// The cursor is reset to 0 only when the number moved, because a position
					// inside the old file means nothing in the new one.
					if (i != cdcLogNumber) {
						this.metadata.setCdcLogNumber(i);
						this.metadata.setCdcCursor(0);
					}
					break;
				} else {
					this.tracer.log(this.tracePrefix() + "... #" + i + " does not exist. skipping....", Tracer.Level.INFO);
				}
			}
		} else {
			this.tracer.log(this.tracePrefix() + "... <CDC is not enabled>", Tracer.Level.INFO);
		}

		// scavenge
		this.scavenge();

		// return it
		return this.metadata.getCdcLogNumber();
	}

	/**
	 * Used to scavenge old logs
	 */
	final void scavenge() throws Exception {
		// check
		if (!this.isOpen()) {
			throw new IllegalStateException("log needs to be open for scavenging");
		}

		// get state
		int cdcLogNumber = this.metadata.getCdcLogNumber();
		int liveLogNumber = this.metadata.getLiveLogNumber();

		// deleted counts
		int successCount = 0, failCount = 0;

		// do it
		this.tracer.log(this.tracePrefix() + "Scavenging old log files....", Tracer.Level.INFO);
		// Only logs below the CDC log are scavenged when CDC is on, so logs it has not yet
		// consumed are kept; with CDC off everything below the live log is eligible.
		for (int i = 0, limit = (cdcLogNumber >= 0 ? cdcLogNumber : liveLogNumber); i < limit; i++) {
			File file = new File(this.root, logFilename(i));
			if (file.exists()) {
				switch (this.logScavengePolicy) {
					case Delete:
						this.tracer.log(this.tracePrefix() + "...truncating and deleting '" + file.getName() + "'...", Tracer.Level.INFO);
						try {
							// Each file is truncated to zero length before it is deleted, so its
							// space is released even when the delete then fails.
							RandomAccessFile raf = new RandomAccessFile(file, "rw");
							try {
								raf.setLength(0);
							} finally {
								raf.close();
							}
							if (file.delete()) {
								successCount++;
							} else {
								failCount++;
								this.tracer.log(this.tracePrefix() + "......unable to delete '" + file.getName() + "'", Tracer.Level.WARNING);
							}
						} catch (IOException ioe) {
							String message = this.tracePrefix() + "......unable to delete '" + file.getName() + "' [" + ioe.getMessage() + "]";
							this.tracer.log(message, Tracer.Level.WARNING);
							OdsException e = new OdsException(message);
							e.initCause(ioe);
							// An I/O failure here is sent as a compaction error event and counted
							// neither as success nor as failure; scavenging goes on with the next
							// file.
							this.dispatchEvent(StorePersisterCompactionErrorEvent.create(null, this, e));
						}
						break;

					case Disabled:
						this.tracer.log(this.tracePrefix() + "...skipping delete of '" + file.getName() + "' because log scavenge is Disabled...", Tracer.Level.INFO);
						break;

					default:
						throw new InternalError("unknown scavenge policy '" + this.logScavengePolicy + "'");
				}
			}
		}
		this.tracer.log(this.tracePrefix() + "....scavenged " + successCount + " files (" + failCount + " failed).", Tracer.Level.INFO);
	}

	// Used to fetch the write pointer while persisting
	final long getNextWritePointer() {
		if (!this.isOpen()) {
			throw new IllegalStateException("Log is not open");
		}
		return this.log.getNextWritePointer();
	}

	/**
	 * Used to fetch the live log number
	 */
	final int getLiveLogNumber() {
		// With the metadata closed, the live number is read by opening the metadata briefly; a
		// missing metadata file means log 0.
		if (!this.metadata.isOpen()) {
			try {
				if (!(new File(this.root, metadataFilename(this.name)).exists())) {
					return 0;
				}
				this.metadata.open();
				try {
					return this.metadata.getLiveLogNumber();
				} finally {
					this.metadata.close();
				}
			} catch (Exception e) {
				// A checked failure is wrapped so that the filename helpers built on this method
				// need not declare it.
				throw new RuntimeException(e);
			}
		} else {
			return this.metadata.getLiveLogNumber();
		}
	}

	// dispatches event
	final void dispatchEvent(Event event) {
		IEventHandler eventHandler = this.eventHandler;
		if (eventHandler != null) {
			try {
				eventHandler.onEvent(event);
			} catch (Throwable thrown) {
				// A throwing handler is traced and does not reach the dispatcher.
				this.tracer.log(UtlThrowable.prepareStackTrace(thrown), Tracer.Level.WARNING);
			}
		} else {
			// With no handler the event is disposed here; with a handler, disposing it is left to
			// the handler.
			event.dispose();
		}
	}

	// backs up the log with the given number
	final String backupLog(int logNumber, boolean shrinkToSize) throws Exception {
		this.tracer.log(this.tracePrefix() + "Backing up transaction log (#" + logNumber + " ,shrinkToSize=" + shrinkToSize + ")...", Tracer.Level.INFO);
		String backupFilename = PktRecoveryLog.backup(this.root.getAbsolutePath(), logFilename(logNumber), true, shrinkToSize, false, this.logBackupRetentionCount);
		if (backupFilename != null) {
			this.tracer.log(this.tracePrefix() + "...backed up log to '" + backupFilename + "'.", Tracer.Level.INFO);
		} else {
			this.tracer.log(this.tracePrefix() + "...no log to back up.", Tracer.Level.INFO);
		}
		return backupFilename;
	}

	// returns a regular packet reader
	final PktRecoveryLog.Reader createPacketReader(int logNumber, int flags) throws IOException {
		PktRecoveryLog log = openPacketRecoveryLogForRead(logNumber, flags);
		try {
			// The reader is created and reset before the log it came from is closed in the finally
			// block, so it must not rely on that log staying open.
			return log.createReader().reset();
		} finally {
			log.close();
		}
	}

	//returns a pktbufferreader
	final PktRecoveryLog.MemoryMappedReader createMemoryMappedPacketReader(int logNumber, PktRecoveryLog.IPacketBufferReceiver delegate, int flags) throws IOException {
		PktRecoveryLog log = openPacketRecoveryLogForRead(logNumber, flags);
		try {
			return log.createMemoryMappedReader(delegate).reset();
		} finally {
			log.close();
		}
	}

	// returns a pktreader
	final PktRecoveryLog.MemoryMappedReader createMemoryMappedPacketReader(int logNumber, PktRecoveryLog.IPacketReceiver receiver, int flags) throws IOException {
		PktRecoveryLog log = openPacketRecoveryLogForRead(logNumber, flags);
		try {
			return log.createMemoryMappedReader(receiver).reset();
		} finally {
			log.close();
		}
	}

	// overridden to record the backup role in the metadata
	@Override
	protected final void doChangeRole(IStoreBinding.Role role) {
		super.doChangeRole(role);
		if (isOpen()) {
			// The backup flag is written only while the metadata is open; a role change before
			// open is not recorded in it.
			this.metadata.setIsBackup(role == IStoreBinding.Role.Backup);
		}
	}

	// applies received metadata when the live logs match
	@Override
	protected final void doWritePersisterMetadata(IOElasticBuffer buffer, int offset) throws Exception {
		if (this.tracer.debug) {
			this.tracer.log(this.tracePrefix() + "Received metadata to write...", Tracer.Level.DEBUG);
		}
		// Received metadata is applied only when both sides agree on the live log number;
		// otherwise it is ignored.
		if (this.metadata.getLiveLogNumber() == RogLogMetadata.getLiveLogNumber(buffer)) {
			int previousCdcLogNumber = this.metadata.getCdcLogNumber();
			this.metadata.deserialize(buffer, offset, this.role);
			// A change in the CDC log number may free older logs, so a scavenge follows.
			if (this.metadata.getCdcLogNumber() != previousCdcLogNumber) {
				if (this.tracer.debug) {
					this.tracer.log(this.tracePrefix() + "...CDC log number has changed (previous=" + previousCdcLogNumber + ", current=" + this.metadata.getCdcLogNumber() + ").",
							Tracer.Level.DEBUG);
				}

				// advance
				this.scavenge();
			} else {
				if (this.tracer.debug) {
					this.tracer.log(this.tracePrefix() + "...no change to CDC log number (#" + previousCdcLogNumber + ").", Tracer.Level.DEBUG);
				}
			}
		} else {
			if (this.tracer.debug) {
				this.tracer.log(this.tracePrefix() + "...live logs are different (this=" + this.metadata.getLiveLogNumber() + ", that=" + RogLogMetadata.getLiveLogNumber(buffer) + ").",
						Tracer.Level.DEBUG);
			}
		}
	}

	// write
	@Override
	protected final void doWrite(PktPacket packet) {
		// trigger compaction (a manual compaction may run while the threshold trigger is disabled)
		boolean compactInProgress = this.compactor.isCompactionInProgress();
		if (isCompactionEnabled()) {
			if (!compactInProgress) {
				// Compaction starts only on a packet that ends a commit, so a transaction is never
				// split between the old and the compacted log; a scheduled request or a size at or
				// over the threshold waits until such a packet arrives.
				if ((this.compactionScheduled || getSize() >= this.compactorParams.compactionThreshold) && isCommitEnd(packet)) {
					this.compactor.compact();
					compactInProgress = true;
				}
			}
		}

		// write it
		if (compactInProgress) {
			// The scheduled request is cleared here because a compaction is now running; a request
			// made during this compaction is also cleared by any later write that finds one in
			// progress.
			this.compactionScheduled = false;

			// compaction in progress - synchronize with the compactor
			this.compactionSynchronizer.lock();
			try {
				// write
				this.log.write(packet, 0);

				// and notify that the log was written to
				this.compactor.onPacketWrittenDuringCompaction(packet);
			} finally {
				this.compactionSynchronizer.unlock();
			}
		} else {
			// write
			this.log.write(packet, 0);
		}
	}

	// if true, means latest writes routed to destinations are buffered and will require a flush.
	@Override
	protected final boolean hasBufferedDataToFlush() {
		return this.log.hasBufferedDataToFlush();
	}

	// flush
	@Override
	protected final void doFlush(boolean sync) {
		try {
			// Flushes serialize with the compactor only while a compaction runs; otherwise they go
			// straight to the log.
			if (this.compactor.isCompactionInProgress()) {
				this.compactionSynchronizer.lock();
				try {
					this.log.flush(sync ? 1 : 0);
				} finally {
					this.compactionSynchronizer.unlock();
				}
			} else {
				this.log.flush(sync ? 1 : 0);
			}
		} catch (Throwable t) {
			// A flush failure does not reach the caller; it fails the whole persister instead.
			fail(new OdsException(t));
		}
	}

	// fail
	@Override
	protected final void doFail(Exception cause) {
		// set it in this.failure
		this.failure = cause;

		// notify base class
		onFailure(cause);

		// and notify error handler
		ErrorHandler errorHandler = this.errorHandler;
		if (errorHandler != null) {
			errorHandler.onError(this.failure);
		}
	}

	// trace prefix
	@Override
	protected final String tracePrefix() {
		return "[RogLog->'" + getName() + "'] ";
	}

	/**
	 * Returns the packet log used by this store object persister.
	 *
	 * @return The packet log
	 */
	public final PktRecoveryLog getPacketLog() {
		return this.log;
	}

	/**
	 * Returns the file of the packet log used by this store object persister.
	 *
	 * @return The file of the packet log used by this store object persister.
	 */
	public final File getLogFile() {
		if (!this.isOpen()) {
			// Before open, the live number comes from the metadata file on disk, or 0 when there
			// is none.
			return new File(this.root, logFilename(this.getLiveLogNumber()));
		} else {
			return new File(this.root, logFilename());
		}
	}

	/**
	 * Returns the file of the packet metadata file
	 *
	 * @return The file of the metadata file.
	 */
	public final File getMetadataFile() {
		return new File(this.root, metadataFilename());
	}

	/**
	 * Returns the metadata of this store object store
	 *
	 * @return The metadata
	 */
	public final RogLogMetadata getMetadata() {
		return this.metadata;
	}

	/**
	 * Returns the compaction threshold in bytes
	 *
	 * @return The compaction threshold in bytes
	 */
	public final long getCompactionThreshold() {
		return this.compactorParams.compactionThreshold;
	}

	public final boolean isCompactionEnabled() {
		// A threshold of 0 or less turns compaction off.
		return this.compactorParams.compactionThreshold > 0;
	}

	/**
	 * Sets the compaction threshold in mb
	 *
	 * @param val The target compaction threshold in mbs
	 */
	public final void setCompactionThreshold(int val) {
		synchronized (this) {
			// The value is in megabytes and held in bytes: 64 gives 64 * 1024 * 1024 = 67108864.
			// The long multiplication keeps large values from overflowing int.
			this.compactorParams.compactionThreshold = val * 1024L * 1024L;
		}
	}

	/**
	 * Schedules compaction of the log.
	 */
	@Deprecated
	public final void scheduleCompactionOnNextWrite() {
		scheduleCompaction();
	}

	/**
	 * Schedules compaction of the log. Compaction will take place on the next completed transaction.
	 */
	public final void scheduleCompaction() {
		synchronized (this) {
			// A request made while compaction is off is dropped, not kept for later.
			if (this.isCompactionEnabled()) {
				this.compactionScheduled = true;
			}
		}
	}

	/**
	 * Used to delete this log file
	 */
	public final void delete() throws IOException {
		if (this.isOpen()) {
			throw new IOException("Cannot delete open log");
		}
		try {
			// The metadata is opened so that the filename helpers use the live log number it
			// holds.
			this.metadata.open();
		} catch (Exception e) {
			throw new IOException("Error opening metadata: " + e.getLocalizedMessage(), e);
		}

		File metadataFile = new File(root, metadataFilename());
		try {
			new File(this.root, logFilename()).delete();
			new File(this.root, indexFilename()).delete();
			new File(this.root, factoriesFilename()).delete();
			new File(this.root, metadataFilename()).delete();
		} finally {
			this.metadata.close();
			// The metadata file is deleted again after the metadata is closed, in case closing
			// wrote it back.
			metadataFile.delete();
		}
	}

	/**
	 * Used to backup the live log. Must be called before the log is opened.
	 *
	 * @param shrinkToSize TRUE if the backup should be shrunk to its size.
	 *
	 * @return The backed up filename or null if there was no log to back up.
	 */
	public final String backupLog(boolean shrinkToSize) throws Exception {
		if (this.isOpen()) {
			throw new IllegalStateException("the log file cannot be backed up after the persister has been opened");
		}
		// Only the live log is backed up; earlier numbered logs are left alone.
		return backupLog(getLiveLogNumber(), shrinkToSize);
	}

	@Override
	public final void setStartupExpectation(StartupExpectation expectation, Enum<?> value) {
		if (expectation == null) {
			throw new IllegalArgumentException("expectation cannot be null");
		}
		// Expectations are read only during open, so setting one afterwards would have no effect.
		if (this.isOpen()) {
			throw new IllegalStateException("startup expectation can only be set before open");
		}

		switch (expectation) {
			case LogPresence:
				if (value != null) {
					if (value instanceof LogPresenceExpectation) {
						this.logPresenceStartupExpectation = (LogPresenceExpectation) value;
					} else {
						throw new IllegalArgumentException("log presence expectation must of type IStorePersister.LogPresenceExpectation");
					}
				} else {
					// Null clears an expectation set in code, and the property value then applies
					// at open.
					this.logPresenceStartupExpectation = null;
				}
				break;

			case LogEmptiness:
				if (value != null) {
					if (value instanceof LogEmptinessExpectation) {
						this.logEmptinessStartupExpectation = (LogEmptinessExpectation) value;
					} else {
						throw new IllegalArgumentException("log emptiness expectation must of type IStorePersister.LogEmptinessExpectation");
					}
				} else {
					this.logEmptinessStartupExpectation = null;
				}
				break;

			default:
				throw new IllegalArgumentException("unknown expectation '" + expectation + "'");
		}
	}

	/**
	 * Opens the store.
	 *
	 * @param truncateLive TRUE if all logs up to the live log should be backed up (shrunk to size) at open.
	 */
	@Override
	public final void open(IOElasticBuffer serializedMetadata, int serializedMetadataOffset, boolean truncateLive, boolean concurrentReadWrite) throws Exception {
		// check if we're open
		if (isOpen()) {
			throw new IllegalStateException("log is already open");
		}

		// if closed
		if (this.closed) {
			throw new IllegalStateException("log is closed");
		}

		// debugging infrastructure
		if (failOpen) {
			throw new OdsException("force failed by user");
		}

		// setup props
		String openModeStr = UtlProps.getValue(this.props, PROP_LOG_MODE, UtlProps.getValue(this.props, "logOpenMode", PktRecoveryLog.FileOpenMode.rw.toString()));
		PktRecoveryLog.FileOpenMode openMode;
		try {
			openMode = PktRecoveryLog.FileOpenMode.valueOf(openModeStr);
		} catch (Exception e) {
			throw new OdsException("Invalid log open mode '" + openModeStr + "'.");
		}
		boolean doIntegrityCheck = UtlProps.getValue(this.props, PROP_INTEGRITY_CHECK, PROP_INTEGRITY_CHECK_DEFAULT);
		// A bare number is taken as gigabytes, so the default 1 gives 1073741824 bytes; a unit in
		// the value overrides this.
		long initialLength = (long) UtlUnit.parseBytes(UtlProps.getValue(this.props, PROP_INITIAL_LOG_LENGTH, String.valueOf(PROP_INITIAL_LOG_LENGTH_DEFAULT)),
				UtlUnit.ByteUnit.Gigabytes, UtlUnit.ByteUnit.Bytes);
		boolean zeroOutInitial = UtlProps.getValue(this.props, PROP_ZERO_OUT_INITIAL, PROP_ZERO_OUT_INITIAL_DEFAULT);
		int pageSize = (int) UtlUnit.parseBytes(UtlProps.getValue(this.props, PROP_PAGE_SIZE, PROP_PAGE_SIZE_DEFAULT), UtlUnit.ByteUnit.Bytes, UtlUnit.ByteUnit.Bytes);
		int readBufferSize = (int) UtlUnit.parseBytes(UtlProps.getValue(this.props, PROP_READ_BUFFER_SIZE, PROP_READ_BUFFER_SIZE_DEFAULT), UtlUnit.ByteUnit.Bytes, UtlUnit.ByteUnit.Bytes);
		// The deprecated auto-flush size is used only when no write buffer size is given.
		int writeBufferSize = (int) UtlUnit.parseBytes(UtlProps.getValue(this.props, PROP_WRITE_BUFFER_SIZE, UtlProps.getValue(this.props, PROP_AUTO_FLUSH_SIZE, PROP_WRITE_BUFFER_SIZE_DEFAULT)),
				UtlUnit.ByteUnit.Bytes, UtlUnit.ByteUnit.Bytes);
		boolean cdcEnabled = UtlProps.getValue(this.props, PROP_CDC_ENABLED, PROP_CDC_ENABLED_DEFAULT);

		// output config
		if (this.tracer.isEnabled(Tracer.Level.CONFIG)) {
			StringBuilder sb = new StringBuilder();
			sb.append("Transaction Log '" + getName() + "' Configuration {").append("\n");
			sb.append("...logOpenMode=" + openMode).append("\n");
			sb.append("...doLogIntegrityCheck=" + doIntegrityCheck).append("\n");
			sb.append("...autoRepair=" + this.autoRepair).append("\n");
			sb.append("...initialLogLength=" + initialLength).append(" (").append(UtlUnit.readableBytesSize(initialLength)).append(")").append("\n");
			sb.append("...zeroOutInitial=" + zeroOutInitial).append("\n");
			sb.append("...pageSize=" + pageSize).append(" (").append(UtlUnit.readableBytesSize(pageSize)).append(")").append("\n");
			sb.append("...readBufferSize=" + readBufferSize).append(" (").append(UtlUnit.readableBytesSize(readBufferSize)).append(")").append("\n");
			sb.append("...writeBufferSize=" + writeBufferSize).append(" (").append(UtlUnit.readableBytesSize(writeBufferSize)).append(")").append("\n");
			sb.append("...flushUsingMappedMemory=" + this.flushUsingMappedMemory).append("\n");
			sb.append("...cdcEnabled=" + cdcEnabled).append("\n");
			sb.append("...storeRoot=" + this.root).append("\n");
			super.dumpParams("...", sb);
			this.compactorParams.dump("...", sb);
			this.cdcParams.dump("...", sb);
			sb.append("}");
			this.tracer.log("\n" + sb.toString(), Tracer.Level.CONFIG);
		}

		// init
		if (this.tracer.debug) {
			this.tracer.log(this.tracePrefix() + "Opening log (root=" + this.root.getAbsolutePath() + ")...", Tracer.Level.DEBUG);
		}

		// check root
		checkAndCreateStoreRoot(this.root);

		// open metadata
		this.metadata.open(serializedMetadata, serializedMetadataOffset, this.role);
		if (this.messageLog) {
			this.metadata.setIsPureMessageLogger(true);
		}
		// The CDC property is applied only when opening without received metadata; with metadata,
		// the received CDC state is kept.
		if (serializedMetadata == null && this.props.containsKey(PROP_CDC_ENABLED)) {
			this.metadata.setCdcEnabled(cdcEnabled);
		}

		// truncate if necessary
		if (truncateLive) {
			// Truncation backs up every log from 0 through the live log, inclusive, each shrunk to
			// its size.
			for (int i = 0, limit = getLiveLogNumber(); i <= limit; i++) {
				backupLog(i, true);
			}
		}

		// setup open flags
		int flags = 0;
		if (this.autoRepair) {
			// Flag 2 asks for repair, 0x80 enables concurrent read while writing (needed for CDC),
			// and 0x100 skips the integrity check.
			flags |= 2;
		}
		if (cdcEnabled || concurrentReadWrite) {
			flags |= 0x80;
		}
		if (!doIntegrityCheck) {
			flags |= 0x100;
		}

		// log presence expectation (either from setStartupExpectation or from props)
		if (this.logPresenceStartupExpectation != null) {
			switch (this.logPresenceStartupExpectation) {
				case None:
					break;

				case Present:
					flags |= 8;
					break;

				case Absent:
					flags |= 0x10;
					break;

				default:
					throw new IllegalArgumentException("unsupported log presence expectation '" + this.logPresenceStartupExpectation + "'");
			}
		} else {
			String presenceExpectation = UtlProps.getValue(this.props, PROP_LOG_PRESENCE_EXPECTATION, PROP_LOG_PRESENCE_EXPECTATION_DEFAULT);
			if (presenceExpectation != null) {
				if (presenceExpectation.equalsIgnoreCase("present")) {
					flags |= 8;
				} else if (presenceExpectation.equalsIgnoreCase("absent")) {
					flags |= 0x10;
				} else {
					throw new IllegalArgumentException("presence expectation property value must be either 'present', 'absent' or null (equivalent to property not specified)");
				}
			}
		}

		// log emptiness expectation (either from setStartupExpectation or from props)
		if (this.logEmptinessStartupExpectation != null) {
			switch (this.logEmptinessStartupExpectation) {
				case None:
					break;

				case Empty:
					flags |= 4;
					break;

				case NotEmpty:
					flags |= 0x20;
					break;

				default:
					throw new IllegalArgumentException("unsupported log emptiness expectation '" + this.logEmptinessStartupExpectation + "'");
			}
		} else {
			String emptinessExpectation = UtlProps.getValue(this.props, PROP_LOG_EMPTINESS_EXPECTATION, PROP_LOG_EMPTINESS_EXPECTATION_DEFAULT);
			if (emptinessExpectation != null) {
				if (emptinessExpectation.equalsIgnoreCase("empty")) {
					flags |= 4;
				} else if (emptinessExpectation.equalsIgnoreCase("notempty")) {
					flags |= 0x20;
				} else {
					throw new IllegalArgumentException("emptiness expectation property value must be either 'empty', 'notempty' or null (equivalent to property not specified)");
				}
			}
		}

		// open the log. unmet expectations are translated to their ods equivalent
		try {
			this.tracer.log(this.tracePrefix() + "Live transaction log file is '" + logFilename() + "' [" + this.root.getCanonicalPath() + "]...", Tracer.Level.INFO);
			final PktRecoveryLog log = PktRecoveryLog.create(this.root.getAbsolutePath(), logFilename())
					.setOpenMode(openMode)
					.setInitialLength(initialLength)
					.setZeroOutInitial(zeroOutInitial)
					.setPageSize(pageSize)
					.setReadBufferSize(readBufferSize)
					.setWriteBufferSize(writeBufferSize)
					.setFlushUsingMappedMemory(this.flushUsingMappedMemory)
					.setFlushDirectFromPacket(this.flushUsingMappedMemory && Config.tuneForLatency());
			// The field is set before open so the log counts as open, and close() can reach it if
			// open fails.
			this.log = log;

			log.open(flags,
					this.metadata.getLastValidatedPosition(),
					UtlProps.getValue(this.props, PROP_TRANSACTIONAL_INTEGRITY_CHECK, PROP_TRANSACTIONAL_INTEGRITY_CHECK_DEFAULT) ? new LogIntegrityChecker() : null);
			// The validated position is moved to the end of what was just read, so the next open
			// can start checking from there.
			this.metadata.setLastValidatedPosition(log.getNextWritePointer());
		} catch (EPktLogExpectationNotMetException e) {

			// default
			OdsExpectationNotMetException oe;

			// check the unmet expectation and translate to ods equivalent
			switch (e.getUnmetExpectation()) {
				// empty
				case 4:
					oe = new OdsExpectationNotMetException(
							IStorePersister.StartupExpectation.LogEmptiness,
							this.logEmptinessStartupExpectation,
							e.getUnmetExpectationData(),
							e.getMessage());
					break;

				// notempty
				case 32:
					oe = new OdsExpectationNotMetException(
							IStorePersister.StartupExpectation.LogEmptiness,
							this.logEmptinessStartupExpectation,
							e.getUnmetExpectationData(),
							e.getMessage());
					break;

				// present
				case 8:
					oe = new OdsExpectationNotMetException(
							IStorePersister.StartupExpectation.LogPresence,
							this.logPresenceStartupExpectation,
							e.getUnmetExpectationData(),
							e.getMessage());
					break;

				// absent
				case 16:
					oe = new OdsExpectationNotMetException(
							IStorePersister.StartupExpectation.LogPresence,
							this.logPresenceStartupExpectation,
							e.getUnmetExpectationData(),
							e.getMessage());
					break;

				// An unrecognised unmet expectation is not rethrown and open carries on with the
				// log as it is.
				default:
					oe = null;
			}

			// chain the cause and throw it
			if (oe != null) {
				oe.initCause(e);
				throw oe;
			}
		}

		try {
			// now - scavenge the logs depending on the policy
			scavenge();

			// and write factories
			writeFactories();

			// start the compactor if enabled
			if (this.compactorParams.compactionThreshold > 0) {
				this.compactor.start();

				// and compact if necessary
				if (this.compactorParams.compactOnStart) {
					// An on-start compaction is waited for, so open returns only after it
					// completes.
					this.compactor.compact().waitForCompactionToComplete();
				}
			}
		} catch (Exception e) {
			// Any failure after the log opened closes the persister, which marks it closed so it
			// cannot be opened again.
			close();
			throw e;
		}
	}

	/**
	 * Opens the store with the given metadata
	 */
	@Override
	public final void open(IOElasticBuffer serializedMetadata, int serializedMetadataOffset, boolean truncateLive) throws Exception {
		open(serializedMetadata, serializedMetadataOffset, truncateLive, false);
	}

	/**
	 * Opens the store without metadata.
	 */
	@Override
	public final void open(boolean concurrentReadWrite) throws Exception {
		open(null, 0, false, concurrentReadWrite);
	}

	/**
	 * Opens the store.
	 */
	@Override
	public final void open() throws Exception {
		open(false);
	}

	/**
	 * Returns the log uuid.
	 */
	public final UUID getLogUUID() {
		if (!this.isOpen()) {
			throw new IllegalStateException("not open");
		} else {
			return this.metadata.getLogUUID();
		}
	}

	/**
	 * To check if the log is open or not
	 */
	@Override
	public final boolean isOpen() {
		// Openness is the presence of the packet log; close() always clears it.
		return this.log != null;
	}

	/**
	 * Returns the name of this store object persister.
	 */
	@Override
	public final String getName() {
		return this.name;
	}

	/**
	 * Returns the descriptor for this persister.
	 */
	@Override
	public final StorePersisterDescriptor getDescriptor() {
		return this.descriptor;
	}

	@Override
	public final void setErrorHandler(ErrorHandler errorHandler) {
		this.errorHandler = errorHandler;
	}

	@Override
	public final ErrorHandler getErrorHandler() {
		return this.errorHandler;
	}

	@Override
	public final void setEventHandler(IEventHandler eventHandler) {
		this.eventHandler = eventHandler;
	}

	@Override
	public IEventHandler getEventHandler() {
		return eventHandler;
	}

	@Override
	public final IStorePersisterStats getStats() {
		return this.stats;
	}

	/**
	 * Returns true if was repaired, false if otherwise
	 */
	@Override
	public final boolean wasRepaired() {
		if (!this.isOpen()) {
			throw new IllegalStateException("not open");
		}
		return this.log.wasRepaired();
	}

	@Override
	public final void readMetadata(IOElasticBuffer buffer) {
		// Metadata is written out only when compaction or CDC is in use; otherwise the buffer is
		// left untouched.
		if ((this.compactorParams.compactionThreshold > 0) || this.metadata.isCdcEnabled()) {
			this.metadata.serialize(buffer);
		}
	}

	@Override
	public final IStoreReader.IterativeReader iterativeReader(int flags) throws Exception {
		return this.storeReader.open(flags, System.currentTimeMillis());
	}

	/**
	 * Reads the store from the beginning.
	 *
	 * @param cb The callback to call
	 * @return true if iteration complete and false if suspended
	 */
	@Override
	public final boolean read(IStoreReader.ReadCallback cb) throws Exception {
		return read(cb, 0);
	}

	/**
	 * Reads the store from the beginning, or resumes a suspended read.
	 *
	 * @param cb The callback to call
	 * @param flags The read flags
	 * @return true if iteration complete and false if suspended
	 */
	@Override
	public final boolean read(IStoreReader.ReadCallback cb, int flags) throws Exception {
		if (!this.isOpen()) {
			throw new IllegalStateException("not open");
		}

		// get start time
		long ts = System.currentTimeMillis();

		// open reader and do the loop
		boolean suspend = false;
		try {
			// open if not already open
			if (!this.storeReader.open()) {
				// trace
				this.tracer.log(this.tracePrefix() + "Transaction log read started.", Tracer.Level.INFO);

				// now open
				this.storeReader.open(flags, ts);

				// hand over the metadata
				cb.metadata(this.storeReader.metadata());
			} else {
				this.tracer.log(this.tracePrefix() + "Transaction log read resumed.", Tracer.Level.INFO);
			}

			// read entries until done or the callback suspends
			StoreCommitEntry commitEntry;
			while ((commitEntry = this.storeReader.next()) != null) {
				if (suspend = !cb.entry(commitEntry)) {
					break;
				}
			}

			// record the read leg time
			long readTime = System.currentTimeMillis() - ts;
			// Each call adds only its own read time, so a suspended and resumed read totals all
			// its legs.
			this.storeReader.stats().recordReadLegTime(readTime);

			// elapsed time
			long elapsedTime = this.storeReader.stats().elapsedTime();
			if (!suspend) {
				// done
				cb.done(-1);

				// trace
				this.tracer.log(this.tracePrefix() + "Transaction log read complete (entries=" + this.storeReader.stats().numEntriesRead() + ", transactions="
						+ this.storeReader.stats().numTransactionsRead() + ", elapsedTime=" + UtlUnit.formatDuration(elapsedTime, TimeUnit.MILLISECONDS, 0) + ", readTime="
						+ UtlUnit.formatDuration(this.storeReader.stats().readTime(), TimeUnit.MILLISECONDS, 0) + ").", Tracer.Level.INFO);

				// close it
				this.storeReader.close();
			} else {
				// trace
				this.tracer.log(this.tracePrefix() + "Transaction log read suspended (entries=" + this.storeReader.stats().numEntriesRead() + ", transactions="
						+ this.storeReader.stats().numTransactionsRead() + ", elapsedTime=" + UtlUnit.formatDuration(elapsedTime, TimeUnit.MILLISECONDS, 0) + ", sectionReadTime="
						+ UtlUnit.formatDuration(readTime, TimeUnit.MILLISECONDS, 0) + ", totalReadTime=" + UtlUnit.formatDuration(this.storeReader.stats().readTime(), TimeUnit.MILLISECONDS, 0) + ").",
						Tracer.Level.INFO);
			}
		} catch (Throwable t) {
			// Any failure closes the reader, releasing the compaction lock, before it is rethrown
			// wrapped.
			this.storeReader.close();
			throw new OdsException(t);
		}

		// indicate whether it was suspended or completed
		return !suspend;
	}

	/**
	 * Creates a reader over the live log
	 */
	public final RogLogReader createReader() throws Exception {
		if (!this.isOpen()) {
			throw new IllegalStateException("not open");
		}
		return new RogLogReader(this, this.tracer, this.tracePrefix());
	}

	/**
	 * Creates a reader over the log with the given number
	 *
	 * @param logNumber The log number
	 */
	public final RogLogReader createReader(int logNumber) throws Exception {
		return new RogLogReader(this, logNumber, this.tracer, this.tracePrefix());
	}

	/**
	 * Creates a rog log change data capture processor
	 *
	 * @param handler The handler for the log
	 */
	public final RogLogCdcProcessor createCdcProcessor(IRogChangeDataCaptureHandler handler) throws Exception {
		return new RogLogCdcProcessor(this, handler, this.cdcParams);
	}

	/**
	 * Returns the size of the log in bytes
	 *
	 * @return The size of the log in bytes
	 */
	public final long getSize() {
		if (!this.isOpen()) {
			throw new IllegalStateException("not open");
		}
		// Size queries wait on the lock during a compaction, as the compactor may be swapping the
		// log.
		if (this.compactor.isCompactionInProgress()) {
			this.compactionSynchronizer.lock();
			try {
				return this.log.getSize();
			} finally {
				this.compactionSynchronizer.unlock();
			}
		} else {
			return this.log.getSize();
		}
	}

	/**
	 * Returns the size allocated for this log
	 *
	 * @return size allocated in bytes for this log
	 */
	public final long getAllocatedSize() {
		if (!this.isOpen()) {
			throw new IllegalStateException("not open");
		}
		if (this.compactor.isCompactionInProgress()) {
			this.compactionSynchronizer.lock();
			try {
				return this.log.getAllocatedSize();
			} finally {
				this.compactionSynchronizer.unlock();
			}
		} else {
			return this.log.getAllocatedSize();
		}
	}

	/**
	 * Used to force fail the store
	 */
	@Override
	public final void fail(Exception cause) {
		doFail(cause);
	}

	@Override
	public final void fail() {
		fail(new OdsException("force failed by user"));
	}

	// returns the log as a repository
	public final RogLogQueryRepository asRepository() {
		return new RogLogQueryRepositoryImpl(this);
	}

	/**
	 * Returns the compactor
	 *
	 * @return The compactor
	 */
	public final RogLogCompactor getCompactor() {
		return this.compactor;
	}

	/**
	 * Moves a backup of the live log to the target directory and copies the .metadata, .factories, .index
	 * and remaining CDC log files along with it
	 *
	 * @param targetDirectory Destination directory
	 * @param archiveId The id of the archive
	 * @return The archived log file
	 */
	public final File archive(File targetDirectory, String archiveId) throws IOException {
		if (this.isOpen()) {
			throw new IllegalStateException("Can't archive an open log file");
		}
		// Archiving needs the metadata file, since it holds the live and CDC log numbers.
		if (!metadata.exists()) {
			throw new IllegalStateException("Can't archive a transaction log with missing .metadata: " + metadataFilename() + " does not exist");
		}

		try {
			metadata.open();
		} catch (Exception e) {
			throw new IllegalStateException("Error opening transaction log metadata: " + e.getLocalizedMessage(), e);
		}

		try {
			// The live log is backed up, shrunk to size, without rotating older backups, and then
			// moved rather than copied into the archive.
			String backupFilename = PktRecoveryLog.backup(root.getAbsolutePath(), logFilename(), false, true, false);
			File backupFile = new File(root, backupFilename).getCanonicalFile();

			String backupName = getName() + "-" + archiveId;
			if (!targetDirectory.exists() && !targetDirectory.mkdirs()) {
				throw new IOException("Failed to create archive folder " + targetDirectory);
			}

			File archiveLogFile = new File(targetDirectory, logFilename(backupName));
			if (!backupFile.renameTo(archiveLogFile)) {
				throw new IOException("Failed to move transaction log backup '" + backupFile + "' to '" + archiveLogFile + "'");
			}

			File metadataFile = new File(root, metadataFilename());
			File archivedMetadataFile = new File(targetDirectory, metadataFilename(backupName));
			UtlFile.copyFile(metadataFile, archivedMetadataFile);

			File factoriesFile = new File(root, factoriesFilename());
			File archivedFactoriesFile = new File(targetDirectory, factoriesFilename(backupName));
			UtlFile.copyFile(factoriesFile, archivedFactoriesFile);

			File indexFile = new File(root, indexFilename());
			if (indexFile.exists()) {
				File archivedIndexFile = new File(targetDirectory, indexFilename(backupName));
				UtlFile.copyFile(indexFile, archivedIndexFile);

				File indexPFile = new File(root, indexPFilename());
				// The .index.p file is copied only when the .index file exists.
				if (indexPFile.exists()) {
					File archivedIndexPFile = new File(targetDirectory, indexPFilename(backupName));
					UtlFile.copyFile(indexPFile, archivedIndexPFile);
				}
			}

			// copy logs not yet processed by CDC
			for (int i = Math.max(0, metadata.getCdcLogNumber());
				 i < Math.max(0, metadata.getLiveLogNumber());
				 i++) {
				File cdcFile = new File(root, logFilename(i));
				if (cdcFile.exists()) {
					File archivedCdcFile = new File(targetDirectory, backupFilename + "." + i + ".log");
					UtlFile.copyFile(cdcFile, archivedCdcFile);
				}
			}

			return archiveLogFile;
		} finally {
			metadata.close();
		}
	}

	@Override
	public final void close() {
		// The base class is stopped first, before the compactor and log are shut down.
		super.stop();

		try {
			this.compactor.stop();
			if (this.log != null) {
				this.log.close();
			}
			if (this.metadata != null) {
				this.metadata.close();
			}
		} catch (Exception e) {
			this.tracer.log(this.tracePrefix() + "Failed to close the transaction log [" + e.toString() + "]", Tracer.Level.WARNING);
		} finally {
			// The log field is cleared even if closing failed, so the persister then reads as not
			// open and cannot be reopened.
			this.log = null;
			this.closed = true;
		}
	}

	@Override
	public String toString() {
		return "RogLog: " + this.name;
	}

}
