package com.prilavia.event;

/**
 * Base of the classes that define the event type ids (short constants) of a component.
 */
public class EventTypes {
}
