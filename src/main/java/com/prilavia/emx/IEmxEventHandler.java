package com.prilavia.emx;

/**
 * For an alarm, the handler's return value decides whether it is armed again.
 */
public interface IEmxEventHandler {
    /**
     * Handles an event on the dispatcher's owner thread. For an alarm, returning true arms it
     * again with the same delay; false leaves it unscheduled.
     */
    boolean onEvent(IEmxDispatcher dispatcher, IEmxEvent event);
}
