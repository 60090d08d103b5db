package com.prilavia.emx;

/**
 * Property keys of link descriptors (UtlAddressDescriptor props); toString() is the key.
 */
public final class EmxNwLnkProps {
    /**
     * Keys used in descriptor props under their enum names.
     */
    public enum Socket {
        /** Set by EmxNwLnkAcceptor.create: the port actually bound, an Integer. */
        localportbound,
        /** Read by EmxNwLnkConnector: the local interface address to connect from. */
        localifaddr
    }

    private EmxNwLnkProps() {
    }
}
