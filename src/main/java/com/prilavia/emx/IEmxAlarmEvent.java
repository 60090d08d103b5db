package com.prilavia.emx;

/**
 * A one-shot timer event: made by {@link EmxFactory#createAlarmEvent}, armed with
 * {@link IEmxDispatcher#schedAlarmEv}, cancelled with {@link IEmxDispatcher#unschedAlarmEv}.
 */
public interface IEmxAlarmEvent extends IEmxEvent {
}
