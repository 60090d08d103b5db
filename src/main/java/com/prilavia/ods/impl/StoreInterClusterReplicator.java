package com.prilavia.ods.impl;

import com.prilavia.ods.IStoreBinding.InterClusterReplicationRole;
import com.prilavia.ods.IStoreSender;
import com.prilavia.ods.OdsException;
import com.prilavia.ods.StoreCommitEntry;
import com.prilavia.ods.StoreDescriptor;
import com.prilavia.ods.StoreInterClusterReplicatorDescriptor;
import com.prilavia.util.UtlTime;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;

/**
 * A binding's inter-cluster replication side, made from the StoreInterClusterReplicatorDescriptor
 * the store descriptor names. A Sender sends every commit's entries through its StoreSender; a
 * StandaloneReceiver hands every entry its StoreReceiver gets to the binding, which applies it.
 * <p>
 * A Sender's commits complete as the store descriptor says: with an InterClusterReplicationQuorum
 * of 2 or more (this cluster and the receiving one; the default), a commit completes once it is
 * complete here and the receiver has acked it; with 1, as soon as it is complete here.
 * MaxInterClusterReplicationSyncBacklog &gt; 0 bounds the commits sent and not yet acked: a
 * commit's send waits while that many are outstanding (0: no bound).
 * <p>
 * The commit bookkeeping is guarded by the binding's lock.
 */
final class StoreInterClusterReplicator implements StoreReceiver.StoreCommitEntryHandler, StoreSender.CommitAckHandler {
    private final StoreBindingImpl binding;
    private final InterClusterReplicationRole role;
    private final StoreSenderReceiver endpoint;
    private final StoreSender sender;
    private final boolean ackRequired;
    /** commits sent and not yet acked, in commit order (with a quorum of 2 or more) */
    private final ArrayDeque<StoreCommitCompletionStatus> unacked = new ArrayDeque<StoreCommitCompletionStatus>();
    /** for each of those, whether it is complete here */
    private final IdentityHashMap<StoreCommitCompletionStatus, Boolean> completeHere = new IdentityHashMap<StoreCommitCompletionStatus, Boolean>();

    StoreInterClusterReplicator(StoreBindingImpl binding, StoreDescriptor storeDescriptor) throws OdsException {
        final StoreInterClusterReplicatorDescriptor descriptor = StoreInterClusterReplicatorDescriptor.load(storeDescriptor.getInterClusterReplicator());
        this.binding = binding;
        this.role = descriptor.getRole();
        // A quorum of 2 or more means a Sender's commits also wait for the receiver's ack. With 1
        // or less, a commit completes on local completion alone.
        this.ackRequired = storeDescriptor.getInterClusterReplicationQuorum() >= 2;
        if (role == InterClusterReplicationRole.Sender) {
            // This replicator registers as the ack handler only when acks are required. With a
            // quorum of 1 it passes no handler, so nothing feeds the unacked queue.
            endpoint = sender = StoreSender.create(storeDescriptor.getName(), descriptor,
                    storeDescriptor.getMaxInterClusterReplicationSyncBacklog(), ackRequired ? this : null);
        } else {
            endpoint = StoreReceiver.create(storeDescriptor.getName(), descriptor, this);
            sender = null;
        }
        // An error on either the sender or the receiver fails the whole binding.
        endpoint.setErrorHandler(binding::fail);
    }

    InterClusterReplicationRole getRole() {
        return role;
    }

    IStoreSender getSender() {
        return sender;
    }

    void open() throws OdsException {
        endpoint.open();
    }

    /**
     * Sends a commit entry (a Sender only).
     */
    void send(StoreCommitEntry entry) {
        if (sender != null) {
            // The clock is read only when leg latencies are recorded. Otherwise start stays 0 and
            // is never used.
            final long start = binding.recordLegLatencies ? UtlTime.now() : 0;
            sender.writeCommitEntry(entry.serializedObject, false);
            if (binding.recordLegLatencies) {
                binding.stats.icr.add(UtlTime.now() - start);
            }
        }
    }

    /**
     * Called once a commit's entries are sent, with whether it is complete here; returns whether it
     * completes now.
     */
    boolean onCommitSent(StoreCommitCompletionStatus status, boolean complete) {
        // A receiver, or a sender with a quorum of 1, decides completion from local state alone.
        if (sender == null || !ackRequired) {
            return complete;
        }
        // Queue order must match ack order. onCommitAck takes the head of the queue and ignores
        // the transaction id it is given.
        unacked.add(status);
        completeHere.put(status, complete);
        // With acks required, a commit never completes at send time.
        return false;
    }

    /**
     * Called when a commit becomes complete here after it was sent; returns whether it completes now.
     */
    boolean onCommitComplete(StoreCommitCompletionStatus status) {
        // This status is not tracked: it was never queued for an ack, or its ack already came
        // before local completion. Either way it completes now.
        if (!completeHere.containsKey(status)) {
            return true;
        }
        // The ack that follows completes the commit in onCommitAck.
        completeHere.put(status, Boolean.TRUE);
        return false;
    }

    @Override
    public void onCommitAck(long transactionId) {
        // Acks come in through the sender's callback, so the bookkeeping is guarded by the
        // binding's lock here.
        synchronized (binding) {
            final StoreCommitCompletionStatus status = unacked.poll();
            // If the commit is acked but not yet complete here, it is only dropped from the map.
            // onCommitComplete then returns true for it.
            if (status != null && completeHere.remove(status)) {
                binding.completeCommit(status, false);
            }
        }
    }

    @Override
    public void onEntry(StoreCommitEntry entry) {
        try {
            binding.onICRCommitEntry(entry);
        } catch (Exception e) {
            // This method declares no checked exceptions, so a failure applying the entry is
            // rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    /**
     * Closes the sender or receiver; commits complete here that still wait for the receiver's ack
     * complete with an exception.
     */
    void close() {
        endpoint.close();
        // Only commits already complete here are failed. The rest leave the bookkeeping and
        // complete normally in onCommitComplete, which then finds them untracked.
        for (StoreCommitCompletionStatus status : unacked) {
            if (completeHere.get(status)) {
                binding.completeCommit(status.complete(new OdsException("closed before the inter-cluster receiver acked the commit")), false);
            }
        }
        unacked.clear();
        completeHere.clear();
    }
}
