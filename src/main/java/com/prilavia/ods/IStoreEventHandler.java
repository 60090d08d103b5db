package com.prilavia.ods;

/**
 * Receives the events a store binding dispatches.
 */
public interface IStoreEventHandler {
    public void onEvent(IStoreEvent event);
}
