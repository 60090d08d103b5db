package com.prilavia.ods;

/**
 * Marks the member control events (types 312 to 320) that a binding processes through
 * {@link IStoreBinding#processMemberControlEvent}.
 */
public interface IStoreMemberControlEvent extends IStoreEvent {
}
