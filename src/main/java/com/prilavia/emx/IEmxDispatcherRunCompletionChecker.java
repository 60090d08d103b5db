package com.prilavia.emx;

/**
 * Tells {@link IEmxDispatcher#run} when to return and what.
 */
public interface IEmxDispatcherRunCompletionChecker {
    /**
     * Checked before waiting and after every dispatched action or alarm.
     */
    boolean isDone();

    /**
     * The value run returns once isDone.
     */
    Object getCompletion() throws Exception;
}
