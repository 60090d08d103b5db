/*
 * Represents a change in a store binding's role, with the type BINDING_ROLE_CHANGED. Instances
 * come from the EventFactory through the create(Properties) hook, and create(source, role) then
 * fills in the source binding and the new role.
 */
package com.prilavia.ods.impl;

import com.prilavia.event.Event;
import com.prilavia.event.EventFactory;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.StoreEventTypes;

import java.util.Properties;

/**
 * Raised when a store binding's role changes (BINDING_ROLE_CHANGED); carries the new role.
 */
public final class StoreBindingRoleChangedEvent extends StoreEvent {
    private IStoreBinding.Role role;

    private StoreBindingRoleChangedEvent() {
        super(StoreEventTypes.BINDING_ROLE_CHANGED);
    }

    public static Event create(Properties eventConfig) {
        return new StoreBindingRoleChangedEvent();
    }

    static StoreBindingRoleChangedEvent create(IStoreBinding source, IStoreBinding.Role role) {
        // The cast holds only because BINDING_ROLE_CHANGED is registered to this class's
        // create(Properties) hook, which StoreEvent's static initializer does.
        final StoreBindingRoleChangedEvent event = (StoreBindingRoleChangedEvent) EventFactory.getInstance().createEvent(StoreEventTypes.BINDING_ROLE_CHANGED);
        event.init(source);
        event.role = role;
        return event;
    }

    public IStoreBinding.Role getRole() {
        return role;
    }
}
