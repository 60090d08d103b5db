package com.prilavia.ods;

/**
 * Tracks the completion of one commit across the members it was replicated to.
 */
public interface IStoreCommitCompletionStatus {
    public boolean isComplete();
}
