/*
 * Carries a backup's reply in the handshake as a MEMBER_HANDSHAKE_BACKUP_HELLO event. create gets
 * the instance from EventFactory and passes the source to init, then records the backup member and
 * the transaction id it reported, for this package's handlers.
 */
package com.prilavia.ods.impl;

import com.prilavia.event.Event;
import com.prilavia.event.EventFactory;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreMember;
import com.prilavia.ods.IStoreMemberControlEvent;
import com.prilavia.ods.StoreEventTypes;

import java.util.Properties;

/**
 * Control event: a backup answered the handshake with its last committed transaction id (MEMBER_HANDSHAKE_BACKUP_HELLO).
 */
public final class StoreMemberHandshakeBackupHelloEvent extends StoreEvent implements IStoreMemberControlEvent {
    private IStoreMember member;
    private long lastCommittedTransactionId;

    private StoreMemberHandshakeBackupHelloEvent() {
        super(StoreEventTypes.MEMBER_HANDSHAKE_BACKUP_HELLO);
    }

    /**
     * The event built here has a null member and a transaction id of 0 until create sets them;
     * eventConfig is unused.
     */
    public static Event create(Properties eventConfig) {
        return new StoreMemberHandshakeBackupHelloEvent();
    }

    /**
     * The id is stored as passed, with no range check.
     */
    static StoreMemberHandshakeBackupHelloEvent create(IStoreBinding source, IStoreMember member, long lastCommittedTransactionId) {
        final StoreMemberHandshakeBackupHelloEvent event = (StoreMemberHandshakeBackupHelloEvent) EventFactory.getInstance().createEvent(StoreEventTypes.MEMBER_HANDSHAKE_BACKUP_HELLO);
        event.init(source);
        event.member = member;
        event.lastCommittedTransactionId = lastCommittedTransactionId;
        return event;
    }

    final IStoreMember getMember() {
        return member;
    }

    final long getLastCommittedTransactionId() {
        return lastCommittedTransactionId;
    }
}
