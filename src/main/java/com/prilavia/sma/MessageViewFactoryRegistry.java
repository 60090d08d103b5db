package com.prilavia.sma;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.prilavia.rog.impl.RogPacketMessageFactory;

/**
 * The process-wide message view factories by vfid. The packet message factory (vfid 7) is
 * registered from the start, as readers of logs and replicated packets look it up here.
 */
public final class MessageViewFactoryRegistry {

    private static final MessageViewFactoryRegistry instance = new MessageViewFactoryRegistry();

    /**
     * A concurrent map, so factories may be registered and looked up from different threads
     * without locking.
     */
    private final Map<Short, MessageViewFactory> factories = new ConcurrentHashMap<Short, MessageViewFactory>();

    private MessageViewFactoryRegistry() {
        // Runs during class initialisation, so the packet message factory is present before
        // getInstance() first returns.
        registerMessageViewFactory(RogPacketMessageFactory.create(null));
    }

    public static MessageViewFactoryRegistry getInstance() {
        return instance;
    }

    /**
     * Registers the factory under its vfid, replacing any factory registered under that id.
     */
    public void registerMessageViewFactory(MessageViewFactory factory) {
        factories.put(factory.getVfid(), factory);
    }

    /**
     * The factory registered under vfid, or null.
     */
    public MessageViewFactory getMessageViewFactory(short vfid) {
        return factories.get(vfid);
    }

    /**
     * Adds the class names of the registered factories to names.
     */
    public void getMessageViewFactoryNames(Set<String> names) {
        for (MessageViewFactory factory : factories.values()) {
            // Names go into a set, so two factories of one class add one name.
            names.add(factory.getClass().getName());
        }
    }
}
