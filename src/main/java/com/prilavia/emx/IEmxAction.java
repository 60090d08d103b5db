package com.prilavia.emx;

/**
 * An action run on a dispatcher's owner thread (see {@link EmxActionExecutor}).
 *
 * @param <A> the argument type
 * @param <R> the result type
 */
public interface IEmxAction<A, R> {
    /**
     * Runs on the owner thread; a thrown exception ends run() at once.
     */
    R execute(IEmxDispatcher dispatcher, A arg) throws Exception;
}
