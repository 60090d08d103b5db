package com.prilavia.emx;

/**
 * A single-owner event loop: actions posted from any thread (see {@link EmxActionExecutor}) and
 * due alarms are dispatched one at a time, in order, by the thread that calls run().
 */
public interface IEmxDispatcher {
    /**
     * Dispatcher settings. Both fields are final and only create() builds one, so a Params never
     * changes.
     */
    final class Params {
        /**
         * Trades CPU for wake-up latency, because an idle run() keeps polling instead of blocking.
         */
        final boolean spin;
        /**
         * When set, run() and close() compare the calling thread with the owner chosen by
         * setOwner(1).
         */
        final boolean ownerChecked;

        private Params(boolean spin, boolean ownerChecked) {
            this.spin = spin;
            this.ownerChecked = ownerChecked;
        }

        /**
         * @param spin when idle, run() busy-polls instead of blocking
         * @param ownerChecked run() and close() throw IllegalStateException on a thread other than
         *            the owner set with setOwner(1)
         */
        public static Params create(boolean spin, boolean ownerChecked) {
            return new Params(spin, ownerChecked);
        }
    }

    String getName();

    /**
     * 1: the calling thread becomes the owner; 0: no owner.
     */
    void setOwner(int mode);

    /**
     * Dispatches posted actions and due alarms until checker.isDone(), then returns
     * checker.getCompletion(); with timeoutMillis &gt;= 0 it returns null once that time has passed
     * (-1: no timeout). An exception thrown by an action or handler leaves run() at once; what is
     * still queued stays queued for the next run().
     */
    Object run(int timeoutMillis, IEmxDispatcherRunCompletionChecker checker) throws Exception;

    /**
     * Arms (or re-arms) an alarm: its handler runs on the owner thread once its delay, counted from
     * now, has passed.
     *
     * @throws EEmxException if the dispatcher is closed
     */
    void schedAlarmEv(IEmxAlarmEvent alarm) throws EEmxException;

    /**
     * Disarms an alarm; does nothing if it is not scheduled (for example, has fired).
     */
    void unschedAlarmEv(IEmxAlarmEvent alarm);

    /**
     * Closes the dispatcher: later posts and schedules fail. With discardPending, queued actions
     * and alarms are dropped; otherwise the queued actions are run first, on the calling thread.
     */
    void close(boolean discardPending) throws Exception;
}
