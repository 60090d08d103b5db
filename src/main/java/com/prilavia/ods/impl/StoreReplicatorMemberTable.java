package com.prilavia.ods.impl;

import com.prilavia.discovery.IDiscoveryEntity;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * The replicator's members keyed by their discovery entity, in insertion order. Changes copy the
 * table, so an iteration (e.g. a commit thread fanning out an entry) sees a stable snapshot while
 * the sequencer adds or removes members.
 */
final class StoreReplicatorMemberTable {
    /**
     * Volatile so lock-free readers see each new list. Writers always swap in a fresh unmodifiable
     * copy and never change a published list.
     */
    private volatile List<Map.Entry<IDiscoveryEntity, StoreReplicatorMember>> entries = Collections.emptyList();

    /**
     * This is an unsynchronized linear scan of the current snapshot. It returns null when the
     * entity is absent.
     */
    final StoreReplicatorMember get(IDiscoveryEntity entity) {
        for (Map.Entry<IDiscoveryEntity, StoreReplicatorMember> entry : entries) {
            if (entry.getKey().equals(entity)) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * An existing key keeps its position and gets the new member. A new key goes at the end, which
     * keeps insertion order.
     */
    final synchronized void put(IDiscoveryEntity entity, StoreReplicatorMember member) {
        final List<Map.Entry<IDiscoveryEntity, StoreReplicatorMember>> copy = new ArrayList<>(entries.size() + 1);
        final Map.Entry<IDiscoveryEntity, StoreReplicatorMember> added = new AbstractMap.SimpleImmutableEntry<>(entity, member);
        boolean replaced = false;
        for (Map.Entry<IDiscoveryEntity, StoreReplicatorMember> entry : entries) {
            if (entry.getKey().equals(entity)) {
                copy.add(added);
                replaced = true;
            } else {
                copy.add(entry);
            }
        }
        if (!replaced) {
            copy.add(added);
        }
        entries = Collections.unmodifiableList(copy);
    }

    /**
     * Returns the removed member. If the entity is absent it returns null and the published table
     * stays unchanged.
     */
    final synchronized StoreReplicatorMember remove(IDiscoveryEntity entity) {
        final List<Map.Entry<IDiscoveryEntity, StoreReplicatorMember>> copy = new ArrayList<>(entries);
        for (Iterator<Map.Entry<IDiscoveryEntity, StoreReplicatorMember>> i = copy.iterator(); i.hasNext();) {
            final Map.Entry<IDiscoveryEntity, StoreReplicatorMember> entry = i.next();
            if (entry.getKey().equals(entity)) {
                i.remove();
                entries = Collections.unmodifiableList(copy);
                return entry.getValue();
            }
        }
        return null;
    }

    final int size() {
        return entries.size();
    }

    /**
     * The members, over a snapshot of the table.
     */
    final Iterator<StoreReplicatorMember> iterator() {
        // Captured once, so later put or remove calls do not show in this iteration. remove() is
        // not overridden, so it throws UnsupportedOperationException.
        final Iterator<Map.Entry<IDiscoveryEntity, StoreReplicatorMember>> i = entries.iterator();
        return new Iterator<StoreReplicatorMember>() {
            @Override
            public boolean hasNext() {
                return i.hasNext();
            }

            @Override
            public StoreReplicatorMember next() {
                return i.next().getValue();
            }
        };
    }

    /**
     * The entries, over a snapshot of the table (no copy is made).
     */
    final ListIterator<Map.Entry<IDiscoveryEntity, StoreReplicatorMember>> fastEntryIterator() {
        // The list is unmodifiable, so set, add and remove on this iterator throw
        // UnsupportedOperationException.
        return entries.listIterator();
    }

    /**
     * Closes every member in the table and empties it.
     */
    final synchronized void close() {
        // The table is emptied only after every member's close returns. If one close throws, the
        // table stays as it was.
        for (Map.Entry<IDiscoveryEntity, StoreReplicatorMember> entry : entries) {
            entry.getValue().close();
        }
        entries = Collections.emptyList();
    }
}
