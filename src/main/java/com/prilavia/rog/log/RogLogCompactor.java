/*
 * Compacts a RogLog's live file into the next-numbered log file on a background thread, then makes
 * that file the live log. compact() records the log's write pointer, size and allocated size,
 * starts the Runner thread and sets the state to InProgress, which wakes the runner. The runner
 * has RogLogCompactingReader read the live log up to the recorded marker and pass the compacted
 * object table to CompactionReadHandler. The handler has Writer copy each serialized entry into
 * the new file through memory mappings and patch its ODS subheader with transaction ids and commit
 * flags. Then, under the log's compaction synchronizer lock, the runner flushes, copies the bytes
 * from the marker onward (including packets counted by onPacketWrittenDuringCompaction), reopens
 * the new file at its end and switches the log to it. Waiters are notified through the compactor's
 * monitor, and events are dispatched on start, completion and error.
 */
package com.prilavia.rog.log;

import com.prilavia.io.IOBuffer;
import com.prilavia.ods.impl.StorePersisterCompactionCompletedEvent;
import com.prilavia.ods.impl.StorePersisterCompactionErrorEvent;
import com.prilavia.ods.impl.StorePersisterCompactionStartedEvent;
import com.prilavia.pkt.PktHeader;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.PktSubheaderODS;
import com.prilavia.pkt.log.PktRecoveryLog;
import com.prilavia.rog.RogObject;
import com.prilavia.trace.Tracer;
import com.prilavia.trace.Tracer.Level;
import com.prilavia.util.UtlFile;
import com.prilavia.util.UtlLinkedHashMap;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlThrowable;
import com.prilavia.util.UtlTime;
import com.prilavia.util.UtlUnit;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.text.NumberFormat;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

public final class RogLogCompactor extends RogObject {

	/**
	 * Run lifecycle: compact() sets InProgress, the runner sets Compacted once the reader reaches
	 * the marker, then Complete or Failed; compact() refuses to start from InProgress or
	 * Compacted.
	 */
	public static enum State {
		NotStarted,
		InProgress,
		Compacted,
		Complete,
		Failed
	}

	private static final Tracer tracer = Tracer.get("nv.rog.compaction");

	/**
	 * Full key as it appears in the properties passed to Params.create, which strips the
	 * "compaction." prefix before lookup.
	 */
	public static final String PROP_COMPACTION_THRESHOLD = "compaction.compactionThreshold";

	public static final class Params {

		/**
		 * Inside Params, PROP_COMPACTION_THRESHOLD resolves to the nested constant
		 * "compactionThreshold", which matches keys that create() has already stripped of their
		 * prefix.
		 */
		private Params(Properties props) {
			this.compactionThreshold = (long) UtlUnit.parseBytes(UtlProps.getValue(props, PROP_COMPACTION_THRESHOLD, PROP_COMPACTION_THRESHOLD_DEFAULT), UtlUnit.ByteUnit.Megabytes, UtlUnit.ByteUnit.Bytes);
			this.compactOnStart = UtlProps.getValue(props, PROP_COMPACT_ON_START, PROP_COMPACT_ON_START_DEFAULT);
		}

		/**
		 * {@link com.prilavia.rog.IRogConfigurable Configuration} property used
		 * to specify the log size threshold for compaction.
		 */
		public static final String PROP_COMPACTION_THRESHOLD = "compactionThreshold";

		/** Default value ({@value} MB) for {@link #PROP_COMPACTION_THRESHOLD}. */
		public static final String PROP_COMPACTION_THRESHOLD_DEFAULT = "0";

		/**
		 * Compact on start even if the threshold is not yet reached.
		 */
		public static final String PROP_COMPACT_ON_START = "compactOnStart";

		/** Default value (false) for {@link #PROP_COMPACT_ON_START}. */
		public static final boolean PROP_COMPACT_ON_START_DEFAULT = false;

		long compactionThreshold;
		boolean compactOnStart;

		/**
		 * Keeps only keys starting with "compaction.", with that prefix removed; e.g.
		 * "compaction.compactOnStart=true" becomes "compactOnStart=true", while unprefixed keys
		 * are dropped. Keys are compared by their String.valueOf text.
		 */
		public static Params create(Properties props) {
			String prefix = "compaction.";
			Properties compactorProps = new Properties();
			for (Map.Entry<Object, Object> prop : props.entrySet()) {
				String key = String.valueOf(prop.getKey());
				if (key.startsWith(prefix)) {
					compactorProps.put(key.substring(prefix.length()), prop.getValue());
				}
			}
			return new Params(compactorProps);
		}

		/**
		 * Appends a brace-delimited block in which each line begins with prefix and member lines
		 * are further indented by "...". The threshold is shown both raw and in readable units.
		 */
		void dump(String prefix, StringBuilder sb) {
			sb.append(prefix).append("compactor {\n");
			sb.append(prefix).append("...").append("compactionThreshold").append("=").append(compactionThreshold).append(" (").append(UtlUnit.readableBytesSize(compactionThreshold)).append(")\n");
			sb.append(prefix).append("...").append("compactOnStart").append("=").append(compactOnStart).append("\n");
			sb.append(prefix).append("}\n");
		}
	}

	// vars
	private final RogLog log;
	private final Params params;
	/**
	 * Volatile so getState and isCompactionInProgress can read it without the monitor; writes go
	 * through setState, which holds the monitor.
	 */
	private volatile State state;
	/**
	 * Failure of the last run. compact() clears it, and the runner sets it before moving to Failed
	 * so that waitForCompactionToComplete can rethrow it.
	 */
	private Exception compactionCompletionStatus;
	/**
	 * Snapshot taken by compact(): the next write pointer is the marker up to which the reader
	 * compacts and from which uncompacted bytes are later copied.
	 */
	private long logPosAtCompactStartTime;
	private long logSizeAtCompactStartTime;
	private long logFileSizeAtCompactStartTime;
	/**
	 * Packets appended to the live log while a run is underway; compact() resets these and
	 * onPacketWrittenDuringCompaction adds to them.
	 */
	private int numEntriesWrittenDuringCompaction;
	private long numBytesWrittenDuringCompaction;
	/**
	 * The Runner built in the constructor is never started; start() replaces it because it is not
	 * alive. A stop() before any compact() therefore joins an unstarted thread, which returns at
	 * once.
	 */
	private Runner runner;

	RogLogCompactor(RogLog log, Params params) {
		this.log = log;
		this.params = params;
		this.state = State.NotStarted;
		this.runner = new Runner(log);
	}

	// __________________________________________________________________________
	// PACKAGE
	// __________________________________________________________________________

	final void setState(State state) {
		// Holds the monitor so each change and its notifyAll are seen together. InProgress
		// releases the runner, Complete and Failed release waitForCompactionToComplete, and
		// Compacted wakes no one.
		synchronized (this) {
			this.state = state;
			switch (state) {
				case InProgress:
				case Complete:
				case Failed:
					this.notifyAll();
			}
		}
	}

	final void start() {
		// A live runner loops and is reused by later compact() calls; a new one, with a fresh
		// reader and writer, is made only when none is alive.
		if ((this.runner == null) || !this.runner.isAlive()) {
			tracer.log("[Compactor] starting up.", Level.INFO);
			this.runner = new Runner(log);
			this.runner.start();			
		}
	}

	final void onPacketWrittenDuringCompaction(PktPacket packet) {
		// The size comes from the FilePosition the packet carries as tag 4. These bytes are copied
		// verbatim after the compacted entries at switchover.
		numEntriesWrittenDuringCompaction++;
		numBytesWrittenDuringCompaction += ((PktRecoveryLog.FilePosition) packet.getTag(4)).getSize();
	}

	private final class Runner extends Thread {

		// vars
		private final RogLogCompactingReader reader;
		private final Writer writer;
		private final CompactionReadHandler handler;
		private final NumberFormat format;
		private volatile boolean closed;

		/**
		 * The handler is built first because the reader is created with it; the format drops
		 * fractional digits in the count and byte logging.
		 */
		Runner(RogLog log) {
			super("X-" + RogLogCompactor.class.getSimpleName() + "-" + log.getName());
			this.handler = new CompactionReadHandler();
			this.reader = RogLogCompactingReader.create(log, handler, tracer);
			this.writer = new Writer();
			this.format = NumberFormat.getInstance();
			this.format.setMaximumFractionDigits(0);
		}

		// __________________________________________________________________________
		// PRIVATE
		// __________________________________________________________________________

		private final boolean waitForCompactionToBeTriggered() {
			// Waits on the monitor that setState notifies. Returns true as soon as the state is
			// InProgress, including when it already was before the call. Returns false once
			// shutdown has set closed or the log is not open. Interrupts are swallowed and the
			// condition is rechecked.
			synchronized (RogLogCompactor.this) {
				while ((!closed) && RogLogCompactor.this.log.isOpen()) {
					if (RogLogCompactor.this.state == RogLogCompactor.State.InProgress) {
						return true;
					}
					try {
						if (tracer.fine) {
							tracer.log("[Compactor] Waiting to compact (state=" + RogLogCompactor.this.state + ")", Level.FINE);
						}
						RogLogCompactor.this.wait();
					} catch (InterruptedException e) {

					}
				}
				if (tracer.fine) {
					tracer.log("[Compactor] Exiting run (closed)...", Level.FINE);
				}
				return false;
			}
		}

		/**
		 * Builds a log for the given number in the live log's directory, using the live log's file
		 * and buffer settings. Flag 0x80 is added only when the source supports tailing; 0x100 is
		 * always passed.
		 */
		private final PktRecoveryLog createTargetLog(int logNumber, long startingPos, boolean close) {
			PktRecoveryLog sourceLog = RogLogCompactor.this.log.getPacketLog();
			PktRecoveryLog targetLog = PktRecoveryLog.create(sourceLog.getDirname(), RogLogCompactor.this.log.logFilename(logNumber))
				.setOpenMode(PktRecoveryLog.FileOpenMode.rw)
				.setInitialLength(sourceLog.getInitialLength())
				.setZeroOutInitial(sourceLog.isZeroOutInitial())
				.setPageSize(sourceLog.getPageSize())
				.setReadBufferSize(sourceLog.getReadBufferSize())
				.setWriteBufferSize(sourceLog.getWriteBufferSize())
				.setFlushUsingMappedMemory(sourceLog.isFlushUsingMappedMemory())												
				.setFlushDirectFromPacket(sourceLog.isFlushDirectFromPacket());
			int flags = 0;
			if (sourceLog.supportsTailing()) {
				flags |= 0x80;
			}
			targetLog.open(flags | 0x100, startingPos);
			// The first call passes -1 and closes the log, leaving a file that Writer then opens
			// itself; the second call passes the computed end and keeps the log open to serve as
			// the live log.
			if (close) {
				targetLog.close();
			}
			return targetLog;
		}

		// __________________________________________________________________________
		// PACKAGE
		// __________________________________________________________________________

		final void shutdown() {
			// Done under the monitor so that setting closed, closing the reader and notifying
			// can't slip between the runner's check of closed and its wait.
			synchronized (RogLogCompactor.this) {
				closed = true;
				reader.close();
				RogLogCompactor.this.notifyAll();
			}
		}

		// __________________________________________________________________________
		// Thread
		// __________________________________________________________________________

		public final void run() {
			// One iteration per run. Any Exception ends the run as Failed, otherwise it ends as
			// Complete; the loop then waits for the next InProgress.
			while (waitForCompactionToBeTriggered()) {

				final RogLogMetadata metadata = RogLogCompactor.this.log.getMetadata();
				// The live number is read once. The target is always live+1, and metadata changes
				// to it only at switchover.
				int liveLogNumber = metadata.getLiveLogNumber();

				if (tracer.debug) {
					tracer.log("[Compactor] Starting compaction (log #" + liveLogNumber + "->#" + (liveLogNumber + 1) + ") [size: " + this.format.format(logSizeAtCompactStartTime) + ", marker=" + this.format.format(logPosAtCompactStartTime) + "] ...", Level.DEBUG);
				} else {
					tracer.log("[Compactor] Starting compaction (log #" + liveLogNumber + "->#" + (liveLogNumber + 1) + ") [size: " + UtlFile.readableFileSize(logSizeAtCompactStartTime) + "] ...", Level.INFO);
				}

				PktRecoveryLog compactedPacketLog = null;

				try {

					// Dispatched inside the try, so an exception here also marks the run Failed.
					// The event carries the sizes snapshotted by compact().
					RogLogCompactor.this.log.dispatchEvent(StorePersisterCompactionStartedEvent.create(null, RogLogCompactor.this.log, logSizeAtCompactStartTime, logFileSizeAtCompactStartTime));

					// Backup log file.
					RogLogCompactor.this.log.backupLog(liveLogNumber + 1, true);

					// Create the next log instance
					compactedPacketLog = createTargetLog(liveLogNumber + 1, -1, true);

					// Writer reads the live file and writes the target file. The inner finally
					// closes both whether the run succeeds or throws.
					try {
						// Init writer
						this.writer.open(RogLogCompactor.this.log.getPacketLog().getDirname(), RogLogCompactor.this.log.logFilename(liveLogNumber), RogLogCompactor.this.log.logFilename(liveLogNumber + 1));

						// Compact...
						// Only MaxFilePointerReached leads to switchover. End of file or close
						// mark the run as failed through the catch below.
						final RogLogCompactingReader.RunCompletionReason completionReason = reader.run(liveLogNumber, logPosAtCompactStartTime);
						switch (completionReason) {
							case EndOfFile:
								throw new Exception("end of file reached during compaction run");
							case Closed:
								throw new Exception("compactor was closed before run completed");
							case MaxFilePointerReached: {
								// Set state to compacted
								RogLogCompactor.this.setState(RogLogCompactor.State.Compacted);

								// Hold the compaction lock while the remaining entries are copied and the live log is switched.
								RogLogCompactor.this.log.getCompactionSynchronizer().lock();
								// Filled inside the locked section and used for the completion log
								// and event after unlock.
								long newSize = 0;
								long newFileSize = 0;
								try {
									// If we get here, then we can continue with the compaction process. First, we copy the
									// uncompacted portion of the log into the compacted log.
																		
									// Do a final flush to ensure persistence
									long uncompactCopyStart = UtlTime.now();
									// Flushed after taking the compaction lock, so the bytes
									// copied from the live file cover the packets counted so far.
									RogLogCompactor.this.log.doFlush(false);
					
									// Copy uncompacted entries
					
									if (closed) {
										// Rechecked because shutdown may have happened while the
										// reader ran. Throwing marks the run Failed, and the
										// finally below still releases the lock.
										throw new Exception("compactor was closed before run completed");
									}
					
									// Get uncompacted bytes written during compaction
									long eofSize = logSizeAtCompactStartTime-logPosAtCompactStartTime;
									// Example: size 1000 and marker 900 at start give eofSize 100;
									// with 250 bytes written during the run, 350 bytes are copied
									// starting at offset 900 of the live file.
									long numUncompactedBytes = numBytesWrittenDuringCompaction + eofSize;
		
									if (tracer.debug) {
										tracer.log("[Compactor] Copying " + this.format.format(numUncompactedBytes) + " uncompacted bytes (entryCount=" + this.format.format(numEntriesWrittenDuringCompaction) + ", entryBytes=" + this.format.format(numBytesWrittenDuringCompaction) + ")", Level.DEBUG);
									}
		
									// Copy everything from the marker that was noted at compaction start onward.
									this.writer.copyUncompacted(logPosAtCompactStartTime, numUncompactedBytes);
		
									if (tracer.debug) {
										tracer.log("[Compactor] Uncompacted copy complete", Level.DEBUG);
									}
		
									if (tracer.debug) {
										tracer.log("[Compactor] Copy complete. Reopening target log...", Level.DEBUG);
									}
					
									// Reopen the log as RW.
									long lastValidatedPosition = (9L + handler.writeStats().tbytes + numUncompactedBytes);
									compactedPacketLog = createTargetLog(liveLogNumber + 1, lastValidatedPosition, false);
					
									// Switchover!
									if (tracer.debug) {
										tracer.log("[Compactor] Switching live log...", Level.DEBUG);
									}
	
									// The metadata number and position change before the log's
									// packet log is replaced, all while the lock is held.
									metadata.setLiveLogNumber(liveLogNumber + 1);
									metadata.setLastValidatedPosition(compactedPacketLog.getNextWritePointer());
									RogLogCompactor.this.log.setPacketLog(compactedPacketLog);
	
									long uncompactCopyTime = UtlTime.now() - uncompactCopyStart;
									
									// Output copy stats
									long brate = numUncompactedBytes * 1000000000L / uncompactCopyTime;
									tracer.log("[Compaction Reader] COPY STATS (T) [time=" + UtlUnit.formatDuration(uncompactCopyTime, TimeUnit.NANOSECONDS) + ", brate=" + UtlUnit.readableBytesSize(brate) + ", bytes=" + UtlUnit.readableBytesSize(numUncompactedBytes) + "]", Level.INFO);
		
									tracer.log("[Compactor] Switched live log to '" + RogLogCompactor.this.log.logFilename(), Level.INFO);
									newSize = RogLogCompactor.this.log.getSize();
									newFileSize = RogLogCompactor.this.log.getAllocatedSize();
								} finally {
									// Resume operation
									RogLogCompactor.this.log.getCompactionSynchronizer().unlock();
								}
		
								// Entries the reader saw, compared with compacted entries written
								// plus those appended during the run.
								long startEntryCount = reader.readStats().tcount();
								long endEntryCount = handler.writeStats().tcount + numEntriesWrittenDuringCompaction;
								if (tracer.debug) {
									tracer.log("[Compactor] Compaction complete (log #" + liveLogNumber + "->#" + (liveLogNumber + 1) + ") [entries: " + this.format.format(startEntryCount) + "->" + this.format.format(endEntryCount) + ", size: " + format.format(logSizeAtCompactStartTime) + "->" + format.format(newSize) + ", fileSize:"
										+ format.format(logFileSizeAtCompactStartTime) + "->" + format.format(newFileSize) + ")].", Level.INFO);
								} else {
									tracer.log("[Compactor] Compaction complete (log #" + liveLogNumber + "->#" + (liveLogNumber + 1) + ") [entries: " + this.format.format(startEntryCount) + "->" + this.format.format(endEntryCount) + ", size: " + UtlUnit.readableBytesSize(logSizeAtCompactStartTime) + "->" + UtlUnit.readableBytesSize(newSize) + ", fileSize:"
										+ UtlUnit.readableBytesSize(logFileSizeAtCompactStartTime) + "->" + UtlUnit.readableBytesSize(newFileSize) + ")].", Level.INFO);
								}
								
								// Complete is set before the event and scavenge. If either throws,
								// the catch below still moves the state on to Failed.
								RogLogCompactor.this.setState(RogLogCompactor.State.Complete);
								RogLogCompactor.this.log.dispatchEvent(StorePersisterCompactionCompletedEvent.create(null, RogLogCompactor.this.log, logSizeAtCompactStartTime, logFileSizeAtCompactStartTime, newSize, newFileSize));
								
								// Check for local backups that can be scavenged
								RogLogCompactor.this.log.scavenge();
								
								break;
							}
							default:
								throw new IllegalStateException("Received unknown error from compaction reader [" + completionReason + "]");
						}

					} finally {
						this.writer.close();
					}
				} catch (Exception e) {
					tracer.log("[Compactor] Error encountered in compaction " + UtlThrowable.prepareStackTrace(e), Level.WARNING);

					// Stored before setState, so a waiter woken by Failed finds it set; the error
					// event carries the same exception.
					compactionCompletionStatus = e;
					setState(RogLogCompactor.State.Failed);

					RogLogCompactor.this.log.dispatchEvent(StorePersisterCompactionErrorEvent.create(null, RogLogCompactor.this.log, compactionCompletionStatus));
				} finally {
					if (tracer.verbose) {
						tracer.log("[Compactor] Finished compaction run.", Level.VERBOSE);
					}
				}
			}
			tracer.log("[Compactor] Shutting down...", Level.INFO);
		}

		/**
		 * The run sizes the target from this handler's write stats, which are reset on every
		 * handleCompacted call, so the last table handled counts.
		 */
		private final class CompactionReadHandler implements RogLogCompactingReader.ReadHandler {

			// Members
			private final WriteStats writeStats = new WriteStats();

			CompactionReadHandler() {
			}

			final WriteStats writeStats() {
				return this.writeStats;
			}

			public final void onWait() {
				// The compactor's reader is not meant to call this; if it does, InternalError is
				// raised.
				throw new InternalError("should have never be invoked");
			}

			public final void handleCompacted(RogLogCompactingReader.LogObjectTable objects) throws Exception {
				int numObjects = objects.size();
				long compactedSize = objects.getCumulativeObjectSerializedSize();
				long lastTransactionId = objects.getLastTransactionId();
				long lastStableTransactionId = objects.getLastStableTransactionId();

				if (tracer.debug) {
					tracer.log("[Compactor] Received compacted set [objectCount=" + numObjects + ", compactedSize=" + compactedSize + ", lastTransactionId=" + lastTransactionId + ", lastStableTransactionId=" + lastStableTransactionId + "]...", Level.DEBUG);
				}

				try {
					// Sum the entry sizes to cross-check the reported compacted size
					long ts = System.currentTimeMillis();
					long calcCompactedSize = 0;
					// This first pass only totals entry sizes for the debug log. The reported
					// cumulative size is what sizes the file.
					UtlLinkedHashMap.FastIterator iterator = objects.fastIterator().toFirst();
					while (iterator.hasNext()) {
						calcCompactedSize += ((RogLogCompactingReader.LogObject) iterator.next().getValue()).getLogEntry().getSize();
					}
					if (tracer.debug) {
						tracer.log("[Compactor] [reportedCompactedSize=" + compactedSize + ", calcCompactedSize=" + calcCompactedSize + ", time=" + (System.currentTimeMillis() - ts) + "]...", Level.DEBUG);
					}

					// Reset write stats
					this.writeStats().start();

					// Now make sure we have enough space on the compacted end
					Runner.this.writer.ensureSpaceForCompactedEntries(compactedSize);

					// Write loop: the serialized bytes of each entry are copied directly into the compacted file
					iterator = objects.fastIterator().toFirst();
					// Ids of the last commit written. They change only when an entry ends a
					// commit, and they feed the stable id given to later entries.
					long previousTransactionId = 0;
					long previousStableTransactionId = 0;
					// An entry starts a commit when the one before it ended one, so the first
					// entry always starts one.
					boolean inCommit = false;
					while (iterator.hasNext()) {

						final RogLogCompactingReader.LogObject logObject = (RogLogCompactingReader.LogObject) iterator.next().getValue();
						final boolean commitStart = !inCommit;
						inCommit = true;

						// Peek at the next object to determine whether this one ends a commit.
						long transactionId;
						long stableTransactionId;
						long nextTransactionId;
						boolean commitEnd;
						// Consecutive objects with the same transaction id form a commit, and an
						// entry ends it when the next id differs. If the peeked object is the
						// table's last, lastTransactionId stands in for its id. The stable id is
						// the last commit's transaction id if the object's stable id has reached
						// it, else that commit's stable id: with previous 7 and 5, a stable id of
						// 9 gives 7 and 6 gives 5.
						if (iterator.hasNext()) {
							final RogLogCompactingReader.LogObject nextLogObject = (RogLogCompactingReader.LogObject) iterator.next().getValue();
							try {
								transactionId = logObject.getTransactionId();
								stableTransactionId = logObject.getStableTransactionId() >= previousTransactionId ? previousTransactionId : previousStableTransactionId;
								nextTransactionId = iterator.hasNext() ? nextLogObject.getTransactionId() : lastTransactionId;
								commitEnd = transactionId != nextTransactionId;
							} finally {
								// The outer loop relies on previous() undoing the peek, so the
								// peeked object is written on the next iteration.
								iterator.previous();
							}
						} else {
							// The table's final object always ends a commit and takes the table's
							// last ids.
							transactionId = lastTransactionId;
							stableTransactionId = lastStableTransactionId >= previousTransactionId ? previousTransactionId : previousStableTransactionId;
							commitEnd = true;
						}

						// Write the packet
						final long checkpointVersion = logObject.getCheckpointVersion();
						try {
							final RogLogCompactingReader.LogEntry logEntry = logObject.getLogEntry();
							Runner.this.writer.write(logEntry, transactionId, stableTransactionId, checkpointVersion, commitStart, commitEnd);
							this.writeStats().updateCheckAndOutputStats(logEntry.getSize());
						} finally {
							// Runs even if the write throws, so every object is disposed and the
							// commit tracking stays consistent.
							if (commitEnd) {
								previousTransactionId = transactionId;
								previousStableTransactionId = stableTransactionId;
							}
							inCommit = !commitEnd;
							logObject.dispose();
						}
					}

					// Output final stats
					this.writeStats().outputStats(true, UtlTime.now());

				} finally {
					// Clear objects from here on and reset
					objects.clear();
					// Reached on every path, including a failed write, so the table is always
					// cleared and done() always called.
					objects.done();
				}
			}

			/**
			 * The t-fields hold totals since start(), and the d-fields hold the interval since the
			 * last output. Times come from UtlTime.now and are treated as nanoseconds.
			 */
			final class WriteStats {

				// Members
				private final NumberFormat format;

				// Ranges
				long start;
				long ts;
				long tcount;
				long tbytes;
				long dcount;
				long dbytes;

				WriteStats() {
					this.format = NumberFormat.getInstance();
					this.format.setMaximumFractionDigits(0);
				}

				final void start() {
					this.tcount = 0;
					this.tbytes = 0;
					this.dcount = 0;
					this.dbytes = 0;
					this.start = this.ts = UtlTime.now();
				}

				/**
				 * Rates are per second: count times 1e9 over elapsed nanoseconds, e.g. 2000
				 * entries in 500,000,000 ns gives 4000. The end-of-run output uses totals, and the
				 * interval counters restart either way.
				 */
				final void outputStats(boolean endOfRun, long ts) {
					// Totals at end of run, otherwise the interval since the last output
					long elapsed = endOfRun ? (ts - start) : (ts - this.ts);
					long prate = endOfRun ? (tcount * 1000000000L / (elapsed)) : (dcount * 1000000000L / (elapsed));
					long brate = endOfRun ? (tbytes * 1000000000L / (elapsed)) : (dbytes * 1000000000L / (elapsed));
					if (endOfRun) {
						tracer.log("[Compaction Reader] WRITE STATS (T) [time=" + UtlUnit.formatDuration(elapsed, TimeUnit.NANOSECONDS) + ", prate=" + this.format.format(prate) + ", brate=" + UtlUnit.readableBytesSize(brate) + ", count=" + this.format.format(tcount) + ", bytes=" + UtlUnit.readableBytesSize(tbytes) + "]", Level.INFO);

					} else if (tracer.verbose) {
						tracer.log("[Compaction Reader] WRITE STATS (D) [time=" + UtlUnit.formatDuration(elapsed, TimeUnit.NANOSECONDS) + ", prate=" + this.format.format(prate) + ", brate=" + UtlUnit.readableBytesSize(brate) + ", count=" + this.format.format(dcount) + ", bytes=" + UtlUnit.readableBytesSize(dbytes) + "]", Level.VERBOSE);
					}
					dcount = 0;
					dbytes = 0;
					this.ts = UtlTime.now();
				}

				final void updateCheckAndOutputStats(int size) {
					dcount++;
					tcount++;
					dbytes += size;
					tbytes += size;
					long ts = UtlTime.now();
					// Interval output fires once at least 5,000,000,000 ns (five seconds) have
					// passed since the last output.
					if ((ts - this.ts) >= 5000000000L) {
						outputStats(false, ts);
					}
				}
			}
		}

		/**
		 * Each mapped file tracks the offset where its mapping starts and a position within it, so
		 * a new mapping begins where the last read or write stopped.
		 */
		private final class Writer {

			private final UncompactedFile uncompacted = new UncompactedFile();
			private final CompactedFile compacted = new CompactedFile();

			private abstract class MemoryMappedFile {
				String filename;
				RandomAccessFile raf;
				FileChannel channel;
				IOBuffer buffer;
				/**
				 * The sum bufferFilePointer + bufferPos is the next file offset to read or write.
				 */
				long bufferFilePointer;
				int bufferPos;

				protected void open(String dirname, String filename, boolean forWrite) throws IOException {
					this.filename = filename;
					this.raf = new RandomAccessFile(new File(dirname, filename), forWrite ? "rw" : "r");
					this.channel = raf.getChannel();
				}

				/**
				 * Zero before the first mapping, which forces write() to map before copying.
				 */
				final int remainingInBuffer() {
					return buffer == null ? 0 : buffer.getLength() - bufferPos;
				}

				/**
				 * Raw native copy with no bounds check; callers first make sure the mapping has
				 * room.
				 */
				final void write(long src, int srcOffset, int len) {
					IOBuffer.copy(src, srcOffset, buffer.getNativeAddress(), bufferPos, len);
					this.bufferPos += len;
				}

				/**
				 * Fields reset in finally even if disposal or close fails, so the same object can
				 * be opened by the next run; errors are only logged.
				 */
				final void close() {
					try {
						if (buffer != null) {
							buffer.dispose();
						}
						if (raf != null) {
							raf.close();
						}
					} catch (Exception e) {
						tracer.log("[Compactor] Error encountered while closing compaction file ('" + filename + "')" + UtlThrowable.prepareStackTrace(e), Level.WARNING);
					} finally {
						this.raf = null;
						this.channel = null;
						this.buffer = null;
						this.bufferFilePointer = 0;
						this.bufferPos = 0;
					}
				}
			}

			private final class UncompactedFile extends MemoryMappedFile {
				private UncompactedFile() {
				}

				final void open(String dirname, String filename) throws IOException {
					super.open(dirname, filename, false);
				}
			}

			private final class CompactedFile extends MemoryMappedFile {
				private CompactedFile() {
				}

				final void open(String dirname, String filename) throws IOException {
					super.open(dirname, filename, true);
				}
			}

			Writer() {
			}

			/**
			 * Remaps from max(9, bufferFilePointer + bufferPos) to the file's current end, capped
			 * at Integer.MAX_VALUE bytes, and resets bufferPos to 0. E.g. a mapping at 9 with 4000
			 * bytes used remaps at 4009. Callers extend the file first.
			 */
			private final void map(MemoryMappedFile file, FileChannel.MapMode mode) throws IOException {

				if (file.buffer != null) {
					file.buffer.dispose();
				}

				long position = Math.max(9L, file.bufferFilePointer + file.bufferPos);
				long bytesRemaining = file.raf.length() - position;

				int bytesToMap = (int) Math.min(Integer.MAX_VALUE, bytesRemaining);
				if (tracer.debug) {
					tracer.log("[Compactor] Mapped " + bytesToMap + " bytes at pos=" + position + " in '" + file.filename + "'", Level.DEBUG);
				}

				file.bufferFilePointer = position;
				file.buffer = IOBuffer.wrap(file.channel.map(mode, position, bytesToMap));
				file.bufferPos = 0;
			}

			final void open(String dirname, String uncompactedFilename, String compactedFilename) throws IOException {
				uncompacted.open(dirname, uncompactedFilename);
				compacted.open(dirname, compactedFilename);
			}

			/**
			 * Grows the target to at least 9 bytes plus the compacted total and never shrinks it;
			 * 5000 bytes require a length of 5009.
			 */
			final void ensureSpaceForCompactedEntries(long numBytes) throws IOException {
				if (tracer.debug) {
					tracer.log("[Compactor] Ensuring compacted file has space for " + numBytes + " bytes of compacted entries.", Level.DEBUG);
				}
				compacted.raf.setLength(Math.max(compacted.raf.length(), 9L + numBytes));
			}

			/**
			 * Extends only by the shortfall past the current write position: with length 6000 and
			 * position 5009, 991 bytes remain, so 1500 needed grows the file by 509 to 6509.
			 */
			final void ensureSpaceForUncompactedEntries(long numBytes) throws IOException {
				// Now make sure we have enough space on the compacted end (from where map() starts)
				long bytesRemaining = compacted.raf.length() - Math.max(9L, compacted.bufferFilePointer + compacted.bufferPos);
				if (numBytes > bytesRemaining) {
					if (tracer.debug) {
						tracer.log("[Compactor] Extending compacted file length by " + (numBytes - bytesRemaining) + " bytes.", Level.DEBUG);
					}
					compacted.raf.setLength(compacted.raf.length() + (numBytes - bytesRemaining));
				}
			}

			final void write(RogLogCompactingReader.LogEntry logEntry, long transactionId, long stableTransactionId, long checkpointVersion, boolean commitStart, boolean commitEnd) throws Exception {

				// Get the serialized length
				int serializedLength = logEntry.getSize();

				// Make sure there's capacity
				if (serializedLength > compacted.remainingInBuffer()) {
					map(compacted, FileChannel.MapMode.READ_WRITE);
				}

				// Copy the serialized packet to the compacted file
				compacted.write(logEntry.getBuffer().getNativeAddress(), logEntry.getBufferPos(), serializedLength);

				// Patch the ODS subheader of the packet in the compacted file with the correct info
				long addr = compacted.buffer.getNativeAddress();
				// The copied packet starts serializedLength bytes before the new position. Its ODS
				// subheader is looked up there, and a negative offset means none was found.
				int offset = compacted.bufferPos - serializedLength;
				int odsSubheaderOffset = PktHeader.getSubheaderOffset(addr, offset, 7);
				if (odsSubheaderOffset < 0) {
					throw new InternalError("ODS subheader now found in serialized form of packet");
				}
				// Always 8, plus 2 on commitStart and 1 on commitEnd; an entry that is a whole
				// commit gets 11.
				byte flags = 8;
				if (commitStart) {
					flags |= 2;
				}
				if (commitEnd) {
					flags |= 1;
				}
				PktSubheaderODS.setFlags(addr, odsSubheaderOffset, flags);
				PktSubheaderODS.setTransactionId(addr, odsSubheaderOffset, transactionId);
				PktSubheaderODS.setStableTransactionId(addr, odsSubheaderOffset, stableTransactionId);
				PktSubheaderODS.setCheckpointVersion(addr, odsSubheaderOffset, checkpointVersion);
			}

			/**
			 * Reads the live file from startPos (raised to 9 if lower) and writes right after the
			 * compacted entries. Both files are remapped each pass, and each pass copies at most
			 * what the read mapping holds, so ranges longer than Integer.MAX_VALUE take several
			 * passes.
			 */
			final void copyUncompacted(long startPos, long totalBytesToCopy) throws Exception {
				ensureSpaceForUncompactedEntries(totalBytesToCopy);
				uncompacted.bufferFilePointer = startPos;
				while (totalBytesToCopy > 0) {
					map(uncompacted, FileChannel.MapMode.READ_ONLY);
					map(compacted, FileChannel.MapMode.READ_WRITE);
					int bytesToCopy = (int) Math.min(totalBytesToCopy, uncompacted.buffer.getLength());
					if (tracer.debug) {
						tracer.log("[Compactor] Copyng " + bytesToCopy + " uncompacted bytes.", Level.DEBUG);
					}
					compacted.write(uncompacted.buffer.getNativeAddress(), uncompacted.bufferPos, bytesToCopy);
					uncompacted.bufferPos += bytesToCopy;
					totalBytesToCopy -= bytesToCopy;
				}
			}

			/**
			 * Each file resets its own fields on close, so the Writer can be opened again by the
			 * next run.
			 */
			final void close() {
				compacted.close();
				uncompacted.close();
			}
		}
	}

	public final State getState() {
		return state;
	}

	/**
	 * Allowed from NotStarted, Complete or Failed. The snapshot and counter resets come before
	 * InProgress is set, since the runner reads them once woken. The thread is started first and
	 * waits until setState notifies it.
	 */
	public final RogLogCompactor compact() {
		if (!log.isOpen()) {
			throw new IllegalStateException("log is not open");
		}

		switch (state) {
			case InProgress:
			case Compacted:
				throw new IllegalStateException("compaction in progress (state='" + state + "')");
			default:
				tracer.log("[Compactor] Compacting log '" + log.getName() + "'...", Level.INFO);
				this.logPosAtCompactStartTime = this.log.getNextWritePointer();
				this.logSizeAtCompactStartTime = this.log.getSize();
				this.logFileSizeAtCompactStartTime = this.log.getAllocatedSize();
				this.numEntriesWrittenDuringCompaction = 0;
				this.numBytesWrittenDuringCompaction = 0;
				this.compactionCompletionStatus = null;
				this.start();
				setState(State.InProgress);
				return this;
		}
	}

	/**
	 * Compacted still counts as in progress, because the copy and switchover remain.
	 */
	public final boolean isCompactionInProgress() {
		switch (state) {
			case InProgress:
			case Compacted:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Also rethrows for a run that failed before the call. Interrupts are ignored and the wait
	 * resumes.
	 */
	public final void waitForCompactionToComplete() throws Exception {
		synchronized (this) {
			if (this.state == State.NotStarted) {
				throw new IllegalStateException("compact not started");
			} else {
				while (this.state != State.Complete) {
					// A run that failed, also before this call, rethrows its failure.
					if (this.state == State.Failed) {
						throw this.compactionCompletionStatus;
					}
					try {
						this.wait();
					} catch (InterruptedException e) {
						// ignore
					}
				}
			}
		}
	}

	/**
	 * The join ends once the runner leaves its loop, which shutdown triggers by setting closed and
	 * notifying.
	 */
	public final void stop() {
		if (this.runner != null) {
			this.runner.shutdown();
			while (true) {
				try {
					this.runner.join();
					break;
				} catch (InterruptedException e) {
					// retry the join
				}
			}
		}
	}
}
