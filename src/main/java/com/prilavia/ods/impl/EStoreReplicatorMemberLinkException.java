package com.prilavia.ods.impl;

/**
 * Thrown when a write to a replication member's link fails.
 */
final class EStoreReplicatorMemberLinkException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Checked, so initMember must catch it and fail only the member, not the binding.
     */
    EStoreReplicatorMemberLinkException(String message) {
        super(message);
    }

    EStoreReplicatorMemberLinkException(Throwable cause) {
        super(cause);
    }
}
