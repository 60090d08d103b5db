package com.prilavia.ods.impl;

import com.prilavia.event.Event;
import com.prilavia.event.EventFactory;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreCommitCompletionEvent;
import com.prilavia.ods.StoreEventTypes;

import java.util.Properties;

/**
 * The completion of a commit (COMMIT_COMPLETION): its transaction id and its failure, null when
 * it succeeded. Made by createCommitCompletionEvent() and reusable across commits; the binding
 * fills it in at each commit and never disposes it.
 */
public final class StoreCommitCompletionEvent extends StoreEvent implements IStoreCommitCompletionEvent {
    private long transactionId;
    private Exception exception;
    private long preWireTs;

    private StoreCommitCompletionEvent() {
        super(StoreEventTypes.COMMIT_COMPLETION);
    }

    /**
     * Factory hook registered in StoreEvent's static initializer. It builds an empty event and
     * ignores the configuration.
     */
    public static Event create(Properties eventConfig) {
        return new StoreCommitCompletionEvent();
    }

    static StoreCommitCompletionEvent create(IStoreBinding source) {
        // The transaction id starts at 0 until the binding calls init again for a commit.
        return ((StoreCommitCompletionEvent) EventFactory.getInstance().createEvent(StoreEventTypes.COMMIT_COMPLETION)).init(source, 0);
    }

    /**
     * Clears the exception and wire time as well as setting the id, so a reused event never
     * carries the previous commit's failure or timestamp.
     */
    final StoreCommitCompletionEvent init(IStoreBinding source, long transactionId) {
        super.init(source);
        this.transactionId = transactionId;
        this.exception = null;
        this.preWireTs = 0;
        return this;
    }

    final void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * The time the commit's last entry went on the wire to the members (UtlTime.now()).
     */
    final void setPreWireTs(long preWireTs) {
        this.preWireTs = preWireTs;
    }

    @Override
    public long getTransactionId() {
        return transactionId;
    }

    @Override
    public Exception getException() {
        return exception;
    }
}
