package com.prilavia.ods.impl;

import com.prilavia.emx.EEmxException;
import com.prilavia.emx.EmxNwLnk;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.ods.IStoreSender;
import com.prilavia.ods.IStoreSenderStats;
import com.prilavia.ods.OdsException;
import com.prilavia.ods.StoreInterClusterReplicatorDescriptor;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.PktSubheaderODS;
import com.prilavia.pkt.types.PktBodyOdsCommitAck;
import com.prilavia.sma.event.MessageEvent;
import com.prilavia.trace.Tracer;

import java.util.ArrayDeque;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The inter-cluster replication sender: writes commit entry packets to the receiver's link
 * (buffered until a flush, and while the receiver is not reached yet) and takes the receiver's
 * commit acks back. Commits whose commit end was sent and not yet acked form the backlog: with
 * maxBacklog &gt; 0, a write waits while the backlog is that long (0: no bound).
 */
final class StoreSender extends StoreSenderReceiver implements IStoreSender {
    interface CommitAckHandler {
        /** Called on the link reader thread, in commit order, once per acked commit. */
        void onCommitAck(long transactionId);
    }

    private static final class SenderStats extends StorePacketPersisterStatsBase implements IStoreSenderStats {
        SenderStats(StoreSender sender, String name, String intervalProp) {
            super(sender, "nv.ods.icr", name, "nv.ods.icr.stats", intervalProp);
        }
    }

    /**
     * The number suffix keeps names distinct when several senders serve one store.
     */
    private final static AtomicInteger counter = new AtomicInteger();
    /**
     * Holds written packets until a flush, or until a link is up. It starts at 64 KB.
     */
    private final IOElasticBuffer output = IOElasticBuffer.create(64 * 1024);
    /**
     * Transaction ids of commits whose commit end was written and not yet acked, in write order.
     * Acks must come back in this same order.
     */
    private final ArrayDeque<Long> unacked = new ArrayDeque<Long>();
    private final int maxBacklog;
    private final CommitAckHandler ackHandler;
    private final SenderStats stats;
    /**
     * Null until the receiver is reached. Guarded by output.
     */
    private EmxNwLnk link;

    private StoreSender(String storeName, StoreInterClusterReplicatorDescriptor descriptor, int maxBacklog, CommitAckHandler ackHandler) throws OdsException {
        super("ICR-Sender-" + storeName + "-" + counter.incrementAndGet(), storeName, descriptor);
        this.maxBacklog = maxBacklog;
        this.ackHandler = ackHandler;
        this.stats = new SenderStats(this, name, "nv.ods.icr." + storeName + ".stats.interval");
        setStats(stats);
    }

    static StoreSender create(String storeName, StoreInterClusterReplicatorDescriptor descriptor, int maxBacklog, CommitAckHandler ackHandler) throws OdsException {
        return new StoreSender(storeName, descriptor, maxBacklog, ackHandler);
    }

    @Override
    public IStoreSenderStats getStats() {
        return stats;
    }

    @Override
    void onLinkUp(EmxNwLnk link) throws EEmxException {
        super.onLinkUp(link);
        // Under output's lock, so bytes buffered before the link came up go out ahead of any later
        // write.
        synchronized (output) {
            this.link = link;
            writeOutput();
        }
    }

    private void writeOutput() throws EEmxException {
        if (link != null && output.getLength() > 0) {
            // Writes block (onLinkUp configures this), so when write returns all bytes are out and
            // the buffer can be reset.
            link.write(output.getBackingBufferUnsafe(), output.getOffset(), output.getLength());
            output.reset();
        }
    }

    @Override
    protected void doWritePersisterMetadata(IOElasticBuffer metadata, int metadataOffset) {
        // persister metadata stays with the local persister
        throw new InternalError("doWritePersisterMetadata() called for an ICR sender");
    }

    @Override
    protected void doWrite(PktPacket packet) throws Exception {
        // Waits outside output's lock so flushes and other writers are not held up. For example,
        // with maxBacklog 2 and commits 7 and 8 unacked, a third write waits for the ack of 7.
        if (maxBacklog > 0) {
            awaitBacklog();
        }
        final PktSubheaderODS ods = packet.getHeader().getODSSubheader();
        synchronized (output) {
            // Checked under the lock so nothing is buffered after close.
            if (state != State.Open) {
                throw new OdsException(tracePrefix() + "not open");
            }
            packet.getTo(output, output.getLength());
            // Adding while output is held keeps unacked in the same order as the commit ends in
            // the buffer.
            if (ods != null && ods.getFlagCommitEnd()) {
                synchronized (unacked) {
                    unacked.add(ods.getTransactionId());
                }
            }
        }
    }

    private void awaitBacklog() throws Exception {
        synchronized (unacked) {
            if (unacked.size() < maxBacklog) {
                return;
            }
        }
        // the backlog's commits must be on the wire to be acked
        synchronized (output) {
            writeOutput();
        }
        // woken by acks; the timeout lets a close (which stops the writer) end the wait
        synchronized (unacked) {
            // Rechecks state so a close ends the wait. doWrite then throws "not open" even if the
            // backlog is still full.
            while (unacked.size() >= maxBacklog && state == State.Open) {
                unacked.wait(100);
            }
        }
    }

    @Override
    protected boolean hasBufferedDataToFlush() {
        synchronized (output) {
            return output.getLength() > 0;
        }
    }

    @Override
    protected void doFlush(boolean sync) throws Exception {
        // writes block until all bytes are written, so every flush is synchronous
        synchronized (output) {
            writeOutput();
        }
    }

    @Override
    protected void onMessageEvent(MessageEvent messageEvent) {
        final Object message = messageEvent.getMessageView().getMessage();
        // Anything but a commit ack fails the sender.
        if (!(message instanceof PktPacket) || ((PktPacket)message).getHeader().getBodyType() != 761) {
            doFail(new OdsException(tracePrefix() + "unexpected message from the receiver [" + message + "]"));
            return;
        }
        final long transactionId = ((PktBodyOdsCommitAck)((PktPacket)message).getBody()).getTransactionId();
        final Long expected;
        synchronized (unacked) {
            // notifyAll wakes writers waiting in awaitBacklog for the backlog to shrink.
            expected = unacked.poll();
            unacked.notifyAll();
        }
        // Each ack must match the oldest unacked id. An ack with nothing outstanding also fails.
        if (expected == null || expected != transactionId) {
            doFail(new OdsException(tracePrefix() + "ack for transaction " + transactionId + " while expecting " + expected));
            return;
        }
        if (tracer.debug) {
            tracer.log(tracePrefix() + "Commit " + transactionId + " acked", Tracer.Level.DEBUG);
        }
        if (ackHandler != null) {
            ackHandler.onCommitAck(transactionId);
        }
    }
}
