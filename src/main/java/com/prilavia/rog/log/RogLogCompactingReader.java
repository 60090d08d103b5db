/*
 * Reads one numbered transaction log file through read-only memory-mapped regions and keeps, for
 * each object id, only the location of the latest entry that defines its state; objects whose last
 * entry removes them are dropped. run maps regions from a fixed start offset, parses packets in
 * place and passes each to process, which updates the LogObjectTable. At the end of file or the
 * limit, the table goes to the ReadHandler. Table entries point into mapped regions by index
 * rather than holding copies, so they can only be read while the regions stay mapped. close may
 * come from another thread: a running flag held under the instance lock defers cleanup to the end
 * of the active run.
 */
package com.prilavia.rog.log;

import com.eaio.uuid.UUID;
import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.lang.XIndexedList;
import com.prilavia.ods.OdsException;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktHeader;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.PktSubheaderODS;
import com.prilavia.pkt.log.EPktLogCorruptException;
import com.prilavia.rog.RogObject;
import com.prilavia.trace.Tracer;
import com.prilavia.trace.Tracer.Level;
import com.prilavia.util.UtlBuffer;
import com.prilavia.util.UtlLinkedHashMap;
import com.prilavia.util.UtlPool;
import com.prilavia.util.UtlTime;
import com.prilavia.util.UtlUnit;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileChannel.MapMode;
import java.text.NumberFormat;
import java.util.concurrent.TimeUnit;

/**
 * I provide compacted / deduplicated read support for log files.
 * 
 * The compaction process involves reading the transaction log to generate
 * a unique set transaction log entry for each committed object. The unique
 * set represents the object state at the point in the transactional history
 * where the log read completed.
 *
 */
final class RogLogCompactingReader extends RogObject {

	private final RogLog log;
	private final ReadHandler handler;
	private final Tracer tracer;
	private final LogObjectTable logObjectTable;
	private final UtlPool<LogObject> logObjectPool;
	private final MemoryMappedBuffers memoryMappedBuffers;
	private final ReadStats readStats;
	/**
	 * running is only read and written under the instance lock; closed is also read without it by
	 * the read loop, and volatile makes a close from another thread visible on the next iteration.
	 */
	private volatile boolean running = false;
	private volatile boolean closed = false;

	/**
	 * Keeps two parallel lists: index i in both refers to the same mapped region, and LogEntry
	 * stores that index to find its bytes again.
	 */
	private final class MemoryMappedBuffers {

		private final XIndexedList<MappedByteBuffer> mapBuffers = new XIndexedList<MappedByteBuffer>();
		private final XIndexedList<IOBuffer> ioBuffers = new XIndexedList<IOBuffer>();

		MemoryMappedBuffers() {}

		/**
		 * Only checks the precondition that the previous run's regions were released; it throws
		 * InternalError instead of mapping anything.
		 */
		final void open() {

			if (mapBuffers.size() > 0)
				throw new InternalError("map buffer list is not empty");

			if (ioBuffers.size() > 0)
				throw new InternalError("IO buffer list is not empty");
		}

		final MappedByteBuffer getMapBuffer(int index) {
			return mapBuffers.get(index);
		}

		final IOBuffer getIOBuffer(int index) {
			return ioBuffers.get(index);
		}

		/**
		 * The region length is the lesser of the log size and the limit, minus the start, capped
		 * at Integer.MAX_VALUE because one mapping holds at most that many bytes. For example,
		 * position 9 on a 10,000-byte log with no limit maps 9,991 bytes. The log size is read at
		 * each call, so bytes appended later are only seen through a later region.
		 */
		final int map(FileChannel fileChannel, long position, long maxFilePointer) throws IOException {
			long logSize = log.getSize();
			int bytesToMap = (int)Math.min(Math.min(logSize, maxFilePointer) - position, Integer.MAX_VALUE);
			MappedByteBuffer mapBuffer = fileChannel.map(MapMode.READ_ONLY, position, bytesToMap);

			if (tracer.debug)
				tracer.log(
					"[Compaction Reader] Created new mapped buffer [position=" + position +
				    ", maxFilePointer=" + maxFilePointer + ", logSize=" + logSize + ", bytesMapped=" + bytesToMap +"]",
				    Level.DEBUG
				);

			IOBuffer ioBuffer = IOBuffer.wrap(mapBuffer);
			mapBuffers.add(mapBuffer);
			ioBuffers.add(ioBuffer);

			if (tracer.debug)
				tracer.log("[Compaction Reader] Number of mapped buffers is " + mapBuffers.size(), Level.DEBUG);

			// The index of the new region; callers keep it as the bufferIndex of their entries.
			return (mapBuffers.size() - 1);
		}

		/**
		 * Releases every region and its wrapper, then empties both lists so the next open passes.
		 * After this, any stored LogEntry index no longer refers to a live buffer.
		 */
		final void close() {
			if (tracer.debug)
				tracer.log("[Compaction Reader] Closing mapped buffer list [count=" + mapBuffers.size() +"]", Level.DEBUG);

			for (int i=0; i < mapBuffers.size(); i++) {
				UtlBuffer.releaseBuffer(getMapBuffer(i));
				getIOBuffer(i).dispose();
			}

			mapBuffers.clear();
			ioBuffers.clear();
		}
	}

	/**
	 * I manage log objects used by the reader
	 */
	public final class LogObject implements UtlPool.Item<LogObject> {

		/**
		 * The table key: init copies the two longs of the given id into this object's own UUID
		 * instead of keeping a reference to the subheader's instance.
		 */
		final UUID oid = new UUID(0L,0L);
		final LogEntry logEntry;
		private long transactionId;
		private long stableTransactionId;
		private long checkpointVersion;
		private UtlPool<LogObject> pool;

		LogObject() {
			logEntry = new LogEntry();
		}

		/**
		 * Also zeroes the log entry, so its size of 0 makes process add the full packet size to
		 * the table total for a new object.
		 */
		final LogObject init(UUID oid, long transactionId, long stableTransactionId, long checkpointVersion) {
	        this.oid.clockSeqAndNode = oid.clockSeqAndNode;
	        this.oid.time = oid.time;
            logEntry.init();
            this.transactionId = transactionId;
            this.stableTransactionId = stableTransactionId;
            this.checkpointVersion = checkpointVersion;
            return this;
		}

		public final UUID getOid() {
			return oid;
		}

		public final long getTransactionId() {
			return transactionId;
		}

		public final long getStableTransactionId() {
			return stableTransactionId;
		}

		public final long getCheckpointVersion() {
			return checkpointVersion;
		}

		public final LogEntry getLogEntry() {
			return logEntry;
		}

		/**
		 * A pooled object goes back to its pool; an unpooled one only has its id cleared.
		 */
		public final void dispose() {
			if (pool != null)
				pool.put(this);
			else
				init();
		}

		/**
		 * The pool-side reset clears only the id; the remaining fields are overwritten by the
		 * four-argument init before the object is used again.
		 */
		@Override
        public LogObject init() {
	        this.oid.clockSeqAndNode = 0L;
	        this.oid.time = 0L;
			return this;
        }

		@Override
        public LogObject setPool(UtlPool<LogObject> pool) {
			this.pool = pool;
			return this;
        }

        public UtlPool<LogObject> getPool() {
	        return pool;
        }
	}

	/**
	 * I manage log entries used by the reader
	 */
	public final class LogEntry {

		/**
		 * The location of the object's current packet: its absolute offset in the log file, the
		 * mapped region index, the offset within that region, and its length in bytes.
		 */
		private long filePosition;
		private int bufferIndex;
		private int bufferPos;
		private int size;

		final void init() {
			filePosition = 0L;
			bufferIndex = 0;
			bufferPos = 0;
			size = 0;
		}

		final LogEntry update(long filePosition, int bufferIndex, int bufferPos, int size) {
			this.filePosition = filePosition;
			this.bufferIndex = bufferIndex;
			this.bufferPos = bufferPos;
			this.size = size;
			return this;
		}

		public final IOBuffer getBuffer() {
			return memoryMappedBuffers.getIOBuffer(bufferIndex);
		}

		public final int getBufferPos() {
			return bufferPos;
		}

		public final int getSize() {
			return size;
		}

		/**
		 * Builds a new packet over the mapped bytes on each call, so the result is valid only
		 * while the regions are still mapped.
		 */
		public final PktPacket getPacket() {
			IOBuffer buffer = memoryMappedBuffers.getIOBuffer(bufferIndex);
			return PktFactory.getInstance().createPacket(buffer, bufferPos, size, true);
		}

		public final RogLogReader.Entry getLogEntry() throws OdsException {
			return RogLogReader.Entry.create(log,  getPacket(), filePosition, size);
		}
	}

	/**
	 * I manage a table of log objects participating in a compaction run.
	 */
	public final class LogObjectTable extends UtlLinkedHashMap<UUID, LogObject> {

		/**
		 * The sum of the current entry sizes of all live objects, kept by deltas in process. For
		 * example, a 100-byte entry, then a 120-byte one for the same object, then its removal,
		 * add 100 and 20 and then subtract 120, leaving 0.
		 */
		private long cumulativeObjectSerializedSize;
		/**
		 * Set from every processed packet, including ignored ones, so these hold the ids of the
		 * last packet read.
		 */
		private long lastTransactionId;
		private long lastStableTransactionId;

		final void init() {
			if (size() > 0)
				clear();

			cumulativeObjectSerializedSize = 0;
			lastTransactionId = 0;
			lastStableTransactionId = 0;
		}

		final void updateCumulativeObjectSerializedSize(int val) {
			cumulativeObjectSerializedSize += val;
		}

		final void updateLastTransactionIds(long transactionId, long stableTransactionId) {
			lastTransactionId = transactionId;
			lastStableTransactionId = stableTransactionId;
		}

		final long getCumulativeObjectSerializedSize() {
			return cumulativeObjectSerializedSize;
		}

		public final long getLastTransactionId() {
			return lastTransactionId;
		}

		public final long getLastStableTransactionId() {
			return lastStableTransactionId;
		}

		/**
		 * Unmaps all regions, which invalidates every entry's buffer; call it only after the
		 * handler has finished reading the entries.
		 */
		public final void done() {
			if (size() > 0) {
				tracer.log("[Compaction Reader] *** LOG OBJECT TABLE NOT EMPTY AFTER PROCESSING. CLEARING TABLE (NOT A GARBAGE FREE OPERATION) ***", Level.WARNING);
			}

			memoryMappedBuffers.close();
		}
	}

	/**
	 * I manage compaction/read run statistics.
	 */
	final class ReadStats {

		/**
		 * The t-fields and the per-type counters cover the whole run; dcount and dbytes cover only
		 * the interval since the last output. ocount is the net number of live objects.
		 */
		final NumberFormat format;
		long start;
		long ts;
		long puts;
		long updates;
		long removes;
		long sends;
		long messages;
		long ocount;
		long tbytes;
		long dcount;
		long dbytes;

		ReadStats() {
			format = NumberFormat.getInstance();
			format.setMaximumFractionDigits(0);
		}

		/**
		 * Total entries over the five commit entry types that update counts.
		 */
		final long tcount() {
			return (puts + updates + removes + sends + messages);
		}

		final void start() {
			puts = 0;
			updates = 0;
			removes = 0;
			sends = 0;
			messages = 0;
			ocount = 0;
			tbytes = 0;
			dcount = 0;
			dbytes = 0;
			ts = start = UtlTime.now();
		}

		/**
		 * Accepts the same type values 1 to 5 as process; any other value throws.
		 */
		final void update(int commitEntryType) {

			switch(commitEntryType) {
				case 1:
					++puts;
					break;
				case 2:
					++updates;
					break;
				case 3:
					++removes;
					break;
				case 4:
					++sends;
					break;
				case 5:
					++messages;
					break;
				default:
					throw new IllegalStateException("Unsupported commit entry type [" + commitEntryType + "]");
			}
		}

		/**
		 * Rates are per second from nanosecond times: count × 1,000,000,000 / elapsed. For
		 * example, 2,000 entries in 500,000,000 ns gives 4,000 per second. The end-of-run line
		 * uses totals since start; the interval line uses counts since the last output.
		 */
		final void outputStats(boolean endOfRun, long ts) {
			long elapsed = endOfRun ? ts - start : ts - this.ts;
			long prate = endOfRun ? tcount() * 1000000000L / elapsed : dcount * 1000000000L / elapsed;
			long brate = endOfRun ? tbytes * 1000000000L / elapsed : dbytes * 1000000000L / elapsed;
			if (endOfRun) {
				tracer.log(
					"[Compaction Reader] READ STATS (T)" +
					" [time=" + UtlUnit.formatDuration(elapsed, TimeUnit.NANOSECONDS) +
					", prate=" + format.format(prate) +
					", brate=" + UtlUnit.readableBytesSize(brate) +
					", count=" + format.format(tcount()) +
					", bytes=" + UtlUnit.readableBytesSize(tbytes) +
					", puts=" + format.format(puts) +
					", updates=" + format.format(updates) +
					", removes=" + format.format(removes) +
					", sends=" + format.format(sends) +
					", messages=" + format.format(messages) +
					", objects=" + format.format(ocount) + "]",
					Level.INFO
				);
			} else if (tracer.verbose) {
				tracer.log(
					"[Compaction Reader] READ STATS (D)" +
					" [time=" + UtlUnit.formatDuration(elapsed, TimeUnit.NANOSECONDS) +
					", prate=" + format.format(prate) +
					", brate=" + UtlUnit.readableBytesSize(brate) +
					", count=" + format.format(dcount) +
					", bytes=" + UtlUnit.readableBytesSize(dbytes) +
					", puts=" + format.format(puts) +
					", updates=" + format.format(updates) +
					", removes=" + format.format(removes) +
					", sends=" + format.format(sends) +
					", messages=" + format.format(messages) +
					", objects=" + format.format(ocount) + "]",
					Level.VERBOSE
				);
			}
			// The interval counters and timestamp are reset even when the interval line was not
			// logged because verbose tracing is off.
			dcount = 0L;
			dbytes = 0L;

			this.ts = UtlTime.now();
		}

		/**
		 * Checked on each loop step, so interval output happens at most once every 5,000,000,000
		 * ns (five seconds).
		 */
		final void checkAndOutputStats() {
			final long ts = UtlTime.now();
			if (ts - this.ts >= 5000000000L)
				outputStats(false, ts);
		}
	}

	/**
	 * I am an interface for handling reads
	 */
	public interface ReadHandler {

		/**
		 * Handle a compaction run
		 */
		void handleCompacted(LogObjectTable logObjectTable) throws Exception;

		/**
		 * Called when the reader waits.
		 */
		void onWait();
	}

	/**
	 * Creates a log compactor using default options.
	 *
	 * @param log log file to read.
	 * @param handler The handler to notify on each compaction result.
	 * @param tracer The tracer to use with the log.
	 *
	 * @return  A log compactor reader.
	 */
	final static RogLogCompactingReader create(RogLog log, ReadHandler handler, Tracer tracer) {
		return new RogLogCompactingReader(log, handler, tracer);
	}

	/**
	 * Throws a log corruption exception with a dump of the packet.
	 */
	private static final void throwPktCorruptionError(
		String message,
		PktPacket packet,
		long filePosition,
		int sizeOnDisk
	) throws EPktLogCorruptException {
		// Always ends by throwing, with a message holding dumps of the header and body buffers,
		// the packet text, and the file position and size. A null buffer is noted instead of
		// dumped.
		StringBuilder sb = new StringBuilder();
		sb.append(message).append(", Corrupt Packet Dump:\n");
		IOElasticBuffer headerBuffer = packet.getHeader().getBuffer();
		IOElasticBuffer bodyBuffer = packet.getBody().getBuffer();
		sb.append(headerBuffer != null ? headerBuffer.dump("  Header Buffer: ", 0, headerBuffer.getLength()) : " no header buffer!").append("\n  ");
		sb.append(bodyBuffer != null ? bodyBuffer.dump("  Body Buffer: ", 0, bodyBuffer.getLength()) : " no body buffer!");
		sb.append("  Packet: " + packet.toString()).append("\n");
		sb.append("  ...FP=").append(filePosition);
		sb.append(", ...SZ=").append(sizeOnDisk);
		throw new EPktLogCorruptException(sb.toString());
	}

	/**
	 * Returns the Ods Subheader for a packet
	 * @return ODS subheader object
	 */
	private final static PktSubheaderODS getOdsSubheader(
		PktPacket packet,
		long filePosition,
		int sizeOnDisk
	) throws EPktLogCorruptException {
		PktSubheaderODS odsHeader = packet.getHeader().getODSSubheader();
		// The throw inside the helper means a null subheader never reaches the return.
		if (odsHeader == null) {
			throwPktCorruptionError("Logged packet is missing ODS subheader", packet, filePosition, sizeOnDisk);
		}
		return odsHeader;
	}

	/**
	 * Private constructor.
	 *
	 * @param log log file to read.
	 * @param handler The handler to notify on each compaction result.
	 * @param tracer The tracer to use with the log.
	 */
	private RogLogCompactingReader(RogLog log, ReadHandler handler, Tracer tracer) {

		if (log == null)
			throw new IllegalArgumentException("log cannot be null");

		if (handler == null)
			throw new IllegalArgumentException("handler cannot be null");

		this.log = log;
		this.handler = handler;
		this.tracer = tracer;

		logObjectTable = new LogObjectTable();
		// A non-threaded pool named after the log, so LogObjects released by removes can be reused
		// within a run and across runs.
		logObjectPool = UtlPool.create(
			"rog.log.compactor.logobject",
			log.getName(),
			new LogObjectPoolFactory(),
			UtlPool.Params.create().setThreaded(false)
		);

		memoryMappedBuffers = new MemoryMappedBuffers();
		readStats = new ReadStats();

		if (tracer.debug)
			tracer.log("[Compaction Reader] Created.", Level.DEBUG);
	}

	/**
	 * Applies a logged entry to the log object table.
	 *
	 * @return the change in the number of live objects (1, 0 or -1)
	 */
	private final int process(PktPacket packet, int bufferIndex, int bufferPos, long filePosition, int sizeOnDisk, ReadStats readStats) throws EPktLogCorruptException {

		// The change in live objects: 1 when an id is added to the table, -1 when it is removed,
		// otherwise 0.
		int ret = 0;
		PktSubheaderODS subheaderODS = getOdsSubheader(packet, filePosition, sizeOnDisk);
		UUID oid = subheaderODS.getObjectId();
		long transactionId = subheaderODS.getTransactionId();
		long stableTransactionId = subheaderODS.getStableTransactionId();
		long checkpointVersion = subheaderODS.getCheckpointVersion();
		int commitEntryType = subheaderODS.getCommitEntryType();
		boolean updateEntry = false;
		LogObject logObject = logObjectTable.get(oid);

		// First entry seen for this id: types 1 and 2 (logged as PUT and UPDATE) create the
		// object, type 3 (REMOVE) is ignored with a warning, and types 4 and 5 keep no state.
		if (logObject == null) {
			switch(commitEntryType) {
			case 1:
			case 2:
				if (commitEntryType == 2)
					tracer.log(
						"[Compaction Reader] *** Encountered an UPDATE entry in log without a preceding PUT " +
						"[id=" + oid + ", fp=" + filePosition + "]. Treating as PUT... ***",
						Level.WARNING
					);

				logObject = logObjectPool.get(null).init(oid, transactionId, stableTransactionId, checkpointVersion);
				logObjectTable.put(logObject.getOid(), logObject);
				ret = 1;
				updateEntry = true;
				break;
			case 3:
				tracer.log(
					"[Compaction Reader] *** Encountered a REMOVE entry in log without a preceding PUT " +
					"[id=" + oid + ", fp=" + filePosition +  "]. Ignoring... ***",
					Level.WARNING
				);
				break;
			case 4:
			case 5:
				break;
			default:
				throw new IllegalStateException("Unsupported commit entry type [" + commitEntryType + "]");
			}
		} else {
			switch(commitEntryType) {
			// There is no break here on purpose: after the warning, a repeated type 1 falls into
			// the type 2 path and replaces the stored entry.
			case 1:
				tracer.log(
					"[Compaction Reader] *** Encountered a duplicate PUT entry in log (without preceding REMOVE) " +
					"[id=" + oid + ", fp=" + filePosition + "]. Treating as UPDATE... ***",
					Level.WARNING
				);
			case 2:
				updateEntry = true;
				break;
			case 3:
				// Subtracts the removed object's stored size so that the total covers only live
				// objects, before the object goes back to the pool.
				logObjectTable.updateCumulativeObjectSerializedSize(-logObject.getLogEntry().getSize());
				logObjectTable.remove(oid);
				logObject.dispose();
				ret = -1;
				break;
			case 4:
				tracer.log(
					"[Compaction Reader] *** Encountered a SEND entry in log for object that has PUT/UPDATE/REMOVE entries " +
					"[id=" + oid + ", fp=" + filePosition + "]. Ignoring... ***",
					Level.WARNING
				);
				break;
			case 5:
				tracer.log(
					"[Compaction Reader] *** Encountered a MESSAGE entry in log for object that has PUT/UPDATE/REMOVE entries " +
					"[id=" + oid + ", fp=" + filePosition + "]. Ignoring... ***",
					Level.WARNING
				);
				break;
			default:
				throw new IllegalStateException("Unsupported commit entry type [" + commitEntryType + "]");
			}
		}

		if (updateEntry) {
			// Adds the difference between the new and old entry sizes. For a new object the old
			// size is 0, so a 100-byte packet adds 100; a later 80-byte update of it adds -20.
			logObjectTable.updateCumulativeObjectSerializedSize(sizeOnDisk - logObject.getLogEntry().getSize());
			logObject.getLogEntry().update(filePosition, bufferIndex, bufferPos, sizeOnDisk);
		}

		logObjectTable.updateLastTransactionIds(transactionId, stableTransactionId);

		readStats.update(commitEntryType);

		return ret;
	}

	/**
	 * The end-of-run stats are always logged, but the handler is skipped on Closed, so a table cut
	 * short by close is never handed on.
	 */
	private final RunCompletionReason onRunCompletion(RunCompletionReason reason) throws Exception {
		readStats.outputStats(true, UtlTime.now());
		if (reason != RunCompletionReason.Closed)
			handler.handleCompacted(logObjectTable);
		return reason;
	}

	/**
	 * Called only when no run is active, from close or from run's own finally block.
	 */
	private final void closeCore() {
		memoryMappedBuffers.close();
		logObjectPool.close();
	}

	public static enum RunCompletionReason {
		EndOfFile,
		MaxFilePointerReached,
		Closed
	}

	/**
	 * Reads a log until the max file pointer or the end of the log is reached, or the reader is closed.
	 * @return reason the run stopped
	 */
	final RunCompletionReason run(int logNumber, long maxFilePointer) throws Exception {

		if (logNumber < 0)
			throw new IllegalArgumentException("log number cannot be negative");

		try {

			// The running check-and-set is atomic with close, so a second concurrent run throws.
			// If the reader is already closed, it returns Closed with running set, and the finally
			// block below does the cleanup.
			synchronized(this) {
				if (running)
					throw new IllegalStateException("already running");
				running = true;

				if (closed) {
					if (tracer.debug)
						tracer.log("[Compaction Reader] Done (closed).", Level.DEBUG);
					return RunCompletionReason.Closed;
				}
			}

			tracer.log("[Compaction Reader] Started run [logNumber=" + logNumber + ", maxFilePointer=" + readStats.format.format(maxFilePointer) + "]", Level.INFO);
			// The numbered log file is opened in the same directory as the log's current file.
			RandomAccessFile raf = new RandomAccessFile(new File(log.getLogFile().getParentFile(), log.logFilename(logNumber)), "r");
			FileChannel fileChannel = raf.getChannel();
			// One packet object is reused for every entry; each deserialize overwrites its
			// contents.
			PktPacket packet = PktFactory.getInstance().createPacket(257);

			try {

				// State from the previous run is reset before reading: the table is emptied, the
				// region lists are checked for emptiness, and the counters are zeroed.
				logObjectTable.init();
				memoryMappedBuffers.open();
				readStats.start();

				// Entries are parsed from this fixed offset; bytes before it are not read as
				// packets.
				long filePosition = 9L;
				int bufferIndex = memoryMappedBuffers.map(fileChannel, filePosition, maxFilePointer);
				IOBuffer ioBuffer = memoryMappedBuffers.getIOBuffer(bufferIndex);
				int bufferPos = 0;
				while (!closed) {
					// A packet that starts before the limit but ends past it does not fit in a
					// region mapped up to the limit. It takes the else branch below, so the run
					// then ends with EndOfFile, not MaxFilePointerReached.
					if (filePosition >= maxFilePointer)
						return onRunCompletion(RunCompletionReason.MaxFilePointerReached);

					int remaining = ioBuffer.getLength() - bufferPos;
					int packetLength;
					// The packet is parsed only when a length can be read and the whole packet
					// lies inside the current region; otherwise the else branch decides between
					// end of file and remapping.
					if ((packetLength = PktHeader.getSerializedPacketLength(ioBuffer, bufferPos, remaining)) > 0 && packetLength <= remaining) {

						packet.deserialize(ioBuffer, bufferPos, true);

						// Adding each +1, 0 or -1 keeps ocount equal to the number of objects in
						// the table.
						readStats.ocount += process(
							packet,
							bufferIndex,
							bufferPos,
							filePosition,
							packetLength,
							readStats
						);

						// The region offset and the absolute file offset advance together; they
						// always differ by the start position of the current region.
						bufferPos += packetLength;
						filePosition += packetLength;
						++readStats.dcount;
						readStats.dbytes += packetLength;
						readStats.tbytes += packetLength;
					} else {
						// This region already reaches the end of the log (or the limit), so a new
						// one would hold no more bytes: what is left is the end of file or a
						// partial last packet.
						if (filePosition + remaining >= Math.min(log.getSize(), maxFilePointer))
							return onRunCompletion(RunCompletionReason.EndOfFile);
						if (tracer.debug)
							tracer.log("[Compaction Reader] End of buffer (filePosition=" + filePosition + ", remaining=" + remaining + "). Mapping new buffer.", Level.DEBUG);
						// A new region is needed only when the previous one was cut at
						// Integer.MAX_VALUE bytes or the log grew after it was mapped. It starts
						// at the unread packet, so a packet split across regions is read whole.
						// Older regions stay mapped because stored entries still refer to them by
						// index.
						bufferIndex = memoryMappedBuffers.map(fileChannel, filePosition, maxFilePointer);
						ioBuffer = memoryMappedBuffers.getIOBuffer(bufferIndex);
						bufferPos = 0;
					}
					readStats.checkAndOutputStats();
				}

				// The loop only exits without returning when closed is set.
				return onRunCompletion(RunCompletionReason.Closed);
			} finally {
				// Closing the file also closes its channel, but existing mappings remain valid, so
				// the entries passed to the handler can still be read.
				raf.close();
			}

		} finally {
			if (tracer.debug)
				tracer.log("[Compaction Reader] Exiting run...", Level.DEBUG);

			// close() called during the run skipped cleanup because running was set, so the
			// cleanup is done here. The check and the reset are atomic with close().
			synchronized(this) {
				if (closed)
					closeCore();
				running = false;
			}
		}
	}

	/**
	 * Reads the live log with no effective limit, so in practice the run ends only at end of file
	 * or on close.
	 */
	final RunCompletionReason run() throws Exception {
		return run(log.getMetadata().getLiveLogNumber(), Long.MAX_VALUE);
	}

	final ReadStats readStats() {
		return readStats;
	}

	/**
	 * Holds the same lock as run's start and finally blocks. During an active run it only sets the
	 * flag; the loop stops on its next check and run's finally block releases the resources.
	 */
	final synchronized void close() {
		closed = true;
		if (!running)
			closeCore();
	}

	/**
	 * I am factory for creating and initializing pooled log objects.
	 */
	private final class LogObjectPoolFactory implements UtlPool.Factory<LogObject> {

		public final LogObject createItem(Object params) { return new LogObject(); }
		public final LogObject[] createItemArray(int size) { return new LogObject[size]; }
	}
}
