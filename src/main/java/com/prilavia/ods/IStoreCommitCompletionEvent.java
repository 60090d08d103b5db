package com.prilavia.ods;

/**
 * Tells the application that a commit completed, and how.
 */
public interface IStoreCommitCompletionEvent extends IStoreEvent {
    /**
     * The transaction id the commit was made with.
     */
    public long getTransactionId();

    /**
     * The failure that ended the commit, or null when it completed successfully.
     */
    public Exception getException();
}
