package com.prilavia.ods.impl;

import com.prilavia.ods.IStoreCommitCompletionStatus;
import com.prilavia.ods.IStoreMember;
import com.prilavia.util.UtlListElement;
import com.prilavia.util.UtlPool;

import java.util.ArrayList;

/**
 * The completion status of one commit: the replication status of each member the commit was sent
 * to, and the completion event the binding raises. The commit is complete once every member added
 * so far has reported (even before member addition is closed, since an ack may arrive while
 * members are still being added), or once complete(e) is called. Pooled by the binding; linked
 * into the replicator's outbound commit queue while it waits for acks.
 */
final class StoreCommitCompletionStatus extends UtlListElement
        implements IStoreCommitCompletionStatus, UtlPool.Item<StoreCommitCompletionStatus> {
    private final ArrayList<StoreMemberReplicationStatus> memberStatuses = new ArrayList<StoreMemberReplicationStatus>(2);
    private UtlPool<StoreCommitCompletionStatus> pool;
    private long commitSequenceNumber;
    private boolean memberAdditionClosed;
    private boolean completed;
    private Exception exception;
    /** kept across reuse, as a sender thread may still stamp the wire time after the commit completed */
    private StoreCommitCompletionEvent completionEvent;

    /** the commit's properties (IStoreBinding commit flags) */
    int properties;
    /** when the commit started (UtlTime.now()), 0 when not recorded */
    long commitStartTs;

    /**
     * Prepares the status for a commit whose completion is reported through the given event.
     */
    final StoreCommitCompletionStatus prepare(StoreCommitCompletionEvent completionEvent, int properties, long commitStartTs) {
        this.completionEvent = completionEvent;
        this.properties = properties;
        this.commitStartTs = commitStartTs;
        return this;
    }

    final StoreCommitCompletionStatus setCommitSequenceNumber(long commitSequenceNumber) {
        this.commitSequenceNumber = commitSequenceNumber;
        return this;
    }

    final long getCommitSequenceNumber() {
        return commitSequenceNumber;
    }

    final StoreCommitCompletionEvent getCompletionEvent() {
        return completionEvent;
    }

    /**
     * Throws once closeMemberAddition() has run. Holding the monitor keeps an add from
     * interleaving with isComplete() or setReplicationStatus().
     */
    final synchronized void addMember(StoreReplicatorMember member) {
        if (memberAdditionClosed) {
            throw new IllegalStateException("member addition is closed");
        }
        memberStatuses.add(member.createReplicationStatus());
    }

    final synchronized void closeMemberAddition() {
        memberAdditionClosed = true;
    }

    final synchronized boolean isMemberAdded(IStoreMember member) {
        return find(member) != null;
    }

    /**
     * Records a member's outcome; a null exception means the member acknowledged the commit. A
     * member the commit was not sent to is ignored.
     */
    final synchronized void setReplicationStatus(IStoreMember member, Exception exception) {
        // Members are matched by identity (==), so the report must use the same member instance
        // that was added.
        final StoreMemberReplicationStatus status = find(member);
        if (status != null) {
            status.complete(exception);
        }
    }

    /**
     * Completes the commit whatever the members' statuses, with the given outcome (null: success).
     */
    final synchronized StoreCommitCompletionStatus complete(Exception exception) {
        // This takes effect even while members are still pending. Later member reports no longer
        // change isComplete() or getException().
        this.completed = true;
        this.exception = exception;
        return this;
    }

    @Override
    public final synchronized boolean isComplete() {
        if (completed) {
            return true;
        }
        // With no member added, the loop finds nothing pending and the commit counts as complete.
        for (int i = 0; i < memberStatuses.size(); i++) {
            if (!memberStatuses.get(i).isComplete()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The outcome given to complete(e); null when the commit succeeded or completed through its
     * members (a member that fails leaves the cluster, it does not fail the commit).
     */
    final synchronized Exception getException() {
        return exception;
    }

    private final StoreMemberReplicationStatus find(IStoreMember member) {
        for (int i = 0; i < memberStatuses.size(); i++) {
            if (memberStatuses.get(i).getMember() == member) {
                return memberStatuses.get(i);
            }
        }
        return null;
    }

    /**
     * Gives the member statuses back to their members' pools and this status back to its pool.
     */
    final void dispose() {
        // Only the member list is handled under the monitor. pool.put runs after it is released.
        synchronized (this) {
            for (int i = 0; i < memberStatuses.size(); i++) {
                memberStatuses.get(i).dispose();
            }
            memberStatuses.clear();
        }
        // A status that was never given a pool through setPool is simply dropped.
        if (pool != null) {
            pool.put(this);
        }
    }

    @Override
    public final synchronized StoreCommitCompletionStatus init() {
        memberStatuses.clear();
        commitSequenceNumber = 0;
        memberAdditionClosed = false;
        completed = false;
        exception = null;
        properties = 0;
        commitStartTs = 0;
        return this;
    }

    @Override
    public final StoreCommitCompletionStatus setPool(UtlPool<StoreCommitCompletionStatus> pool) {
        this.pool = pool;
        return this;
    }
}
