package com.prilavia.ods;

import com.prilavia.ods.impl.StoreMemberReplicationStatus;

/**
 * A member of a store cluster.
 */
public interface IStoreMember {
    public String getName();

    /**
     * Creates the status through which this member's replication of one commit is tracked.
     */
    public StoreMemberReplicationStatus createReplicationStatus();

    public void fail(Throwable cause);
}
