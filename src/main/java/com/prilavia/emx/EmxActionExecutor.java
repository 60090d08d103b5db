package com.prilavia.emx;

/**
 * Hands actions to a dispatcher's owner thread. Thread-safe; one executor may serve any number of
 * threads and dispatchers.
 */
public final class EmxActionExecutor<A, R> {
    /**
     * Holds no state; the type parameters only tie an action to its argument type.
     */
    public EmxActionExecutor() {
    }

    /**
     * Appends the action to the dispatcher's FIFO queue and returns at once, also when called on
     * the owner thread; run() later calls action.execute(dispatcher, arg) there. No flags are
     * defined.
     *
     * @throws EEmxException if the dispatcher is closed
     */
    public void invoke(IEmxDispatcher dispatcher, IEmxAction<A, R> action, A arg, int flags) throws EEmxException {
        ((EmxDispatcher)dispatcher).post(action, arg);
    }
}
