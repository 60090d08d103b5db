package com.prilavia.emx;

/**
 * An event dispatched to an {@link IEmxEventHandler} on a dispatcher's owner thread.
 */
public interface IEmxEvent {
}
