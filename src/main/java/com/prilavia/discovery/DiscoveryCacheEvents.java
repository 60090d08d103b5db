package com.prilavia.discovery;

/**
 * The event types a discovery cache delivers and their data.
 */
public final class DiscoveryCacheEvents {
    /** An entity entered the cache's view, or replaced the one with the same type and name. */
    public static final int ENTITY_ADDED = 0;

    /** An entity left the cache's view. */
    public static final int ENTITY_REMOVED = 1;

    public enum EntityRemovalCause {
        /** Removed through this cache's own remove. */
        ExplicitLocal,
        /** Its owner withdrew it. */
        ExplicitRemote,
        /** Its owner stopped refreshing it for longer than the maximum entity age. */
        Expired
    }

    /**
     * Built only inside this package; handlers read the fields and never construct it.
     */
    public static final class DiscoveryCacheAddEventData {
        /** The entity with the same type and name that newEntity replaces, or null. */
        public final IDiscoveryEntity oldEntity;
        /**
         * Never null in the delivered events; oldEntity is null when no entity with that type and
         * name was in view.
         */
        public final IDiscoveryEntity newEntity;

        DiscoveryCacheAddEventData(IDiscoveryEntity oldEntity, IDiscoveryEntity newEntity) {
            this.oldEntity = oldEntity;
            this.newEntity = newEntity;
        }
    }

    /**
     * The payload of an ENTITY_REMOVED event.
     */
    public static final class DiscoveryCacheRemoveEventData {
        public final IDiscoveryEntity removedEntity;
        /**
         * Tells a local remove apart from a withdrawal by the owner or an expiry.
         */
        public final EntityRemovalCause cause;

        DiscoveryCacheRemoveEventData(IDiscoveryEntity removedEntity, EntityRemovalCause cause) {
            this.removedEntity = removedEntity;
            this.cause = cause;
        }
    }

    /**
     * Holds constants and nested types only.
     */
    private DiscoveryCacheEvents() {
    }
}
