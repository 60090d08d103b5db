package com.prilavia.ods.impl;

import com.prilavia.ods.IStoreMember;
import com.prilavia.util.UtlPool;

/**
 * The replication status of one commit at one member: pending until the member acknowledges the
 * commit or fails. Pooled per member.
 */
public final class StoreMemberReplicationStatus implements UtlPool.Item<StoreMemberReplicationStatus> {
    private final IStoreMember member;
    private UtlPool<StoreMemberReplicationStatus> pool;
    private boolean complete;
    private Exception exception;

    StoreMemberReplicationStatus(IStoreMember member) {
        this.member = member;
    }

    final IStoreMember getMember() {
        return member;
    }

    /**
     * Records the member's outcome: null means the member acknowledged the commit.
     */
    final void complete(Exception exception) {
        // A null exception means the member acked the commit. A non-null one means the member
        // failed.
        this.exception = exception;
        this.complete = true;
    }

    final boolean isComplete() {
        return complete;
    }

    final Exception getException() {
        return exception;
    }

    final void dispose() {
        // A status never given a pool through setPool is just dropped.
        if (pool != null) {
            pool.put(this);
        }
    }

    @Override
    public final StoreMemberReplicationStatus init() {
        // This clears the previous commit's outcome for reuse. The member is kept because each
        // pool serves one member.
        complete = false;
        exception = null;
        return this;
    }

    @Override
    public final StoreMemberReplicationStatus setPool(UtlPool<StoreMemberReplicationStatus> pool) {
        this.pool = pool;
        return this;
    }
}
