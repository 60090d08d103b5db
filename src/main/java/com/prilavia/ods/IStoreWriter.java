/*
 * Declares a writer that receives serialized commit packets and flushes them, with an optional
 * sync on each call. It also declares an immutable settings holder and a read-only view of log
 * counts covering operations, messages and transaction anomalies.
 */
package com.prilavia.ods;

import com.prilavia.pkt.PktPacket;

/**
 * A writer of store commit entries.
 */
public interface IStoreWriter {

    /**
     * Both settings are fixed at construction and have no setters, so one instance can be handed
     * to several writers.
     */
    public static final class Parameters {
        private final boolean detached;
        private final boolean flushOnCommit;

        public Parameters(final boolean detached, final boolean flushOnCommit) {
            this.detached = detached;
            this.flushOnCommit = flushOnCommit;
        }

        /** false implies shared */
        public final boolean isDetached() {
            return detached;
        }

        public final boolean isFlushOnCommit() {
            return flushOnCommit;
        }
    }

    /**
     * Covers counts by operation kind and anomaly counts for duplicate, gap and partial
     * transactions; the interface only exposes them.
     */
    public interface LogCounters {
        public int getNumPuts();

        public int getNumUpdates();

        public int getNumRemoves();

        public int getNumSends();

        public int getNumMessages();

        public int getNumOrphans();

        public int getNumTransactions();

        public int getNumDupTransactions();

        public int getNumGapTransactions();

        public int getNumPartialTransactions();
    }

    public Parameters getParameters();

    /**
     * Whether the writer is shared.
     */
    public boolean isShared();

    /**
     * Receives the new replication role, Primary or Backup, of the binding this writer serves.
     */
    public void onRoleChange(IStoreBinding.Role role);

    public void writeCommitEntry(final PktPacket commitPacket, boolean sync);

    public void flush(final boolean sync);
}
