package com.prilavia.ods;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.prilavia.rog.impl.RogPacketMessageFactory;

/**
 * The process-wide store object factories by ofid, through which a binding rebuilds objects
 * from commit entries. The packet message factory (ofid 4) is registered from the start, as
 * readers of logs and replicated packets look it up here.
 */
public final class StoreObjectFactoryRegistry {

    private static final StoreObjectFactoryRegistry instance = new StoreObjectFactoryRegistry();

    /**
     * Concurrent, as the registry is process-wide; each short ofid is boxed on lookup.
     */
    private final Map<Short, IStoreObjectFactory> factories = new ConcurrentHashMap<Short, IStoreObjectFactory>();

    private StoreObjectFactoryRegistry() {
        // Created with a null argument. A factory registered later under the same ofid replaces
        // it.
        registerObjectFactory(RogPacketMessageFactory.create(null));
    }

    public static StoreObjectFactoryRegistry getInstance() {
        return instance;
    }

    /**
     * Registers the factory under its ofid, replacing any factory registered under that id.
     */
    public void registerObjectFactory(IStoreObjectFactory factory) {
        factories.put(factory.getOfid(), factory);
    }

    /**
     * The factory registered under ofid, or null.
     */
    public IStoreObjectFactory getObjectFactory(short ofid) {
        return factories.get(ofid);
    }

    /**
     * Adds the class names of the registered factories to names.
     */
    public void getStoreObjectFactoryNames(Set<String> names) {
        // Iteration is weakly consistent, so factories registered meanwhile may or may not be
        // added. names is not cleared first.
        for (IStoreObjectFactory factory : factories.values()) {
            names.add(factory.getClass().getName());
        }
    }
}
