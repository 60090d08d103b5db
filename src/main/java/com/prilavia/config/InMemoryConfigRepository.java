/*
 * Keeps all configuration in memory behind a single map from address to container. Each address
 * holds either a complex or a simple container, and the create method enforces which. Entity
 * lookups by path split the path at its last '/' into a container address and an entity name. The
 * repository, each container and each entity synchronize on their own monitor. Properties are
 * copied on the way in and on the way out, so callers can never change stored state through an
 * object they hold.
 */
package com.prilavia.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.function.Function;

/**
 * The process-wide repository returned by {@link Config#getRepository()}: containers kept in memory
 * by address, entities in creation order, properties copied in and out.
 */
final class InMemoryConfigRepository implements IConfigRepository {
    /**
     * A single map serves both kinds of container, so an address can hold only one container, of
     * one kind.
     */
    private final Map<String, Container<?>> containers = new HashMap<>();

    @Override
    public synchronized IConfigComplexEntityContainer getComplexEntityContainer(String addr) {
        // A container of the other kind yields null here, while create throws for the same
        // mismatch.
        Container<?> c = containers.get(addr);
        return c instanceof ComplexContainer ? (ComplexContainer) c : null;
    }

    @Override
    public IConfigComplexEntityContainer createComplexEntityContainer(String addr) throws EConfigException {
        return (ComplexContainer) create(addr, true);
    }

    @Override
    public IConfigComplexEntity getComplexEntity(String path) {
        // For example, "/ods/stores/orders" looks up the container "/ods/stores" and in it the
        // entity "orders". A null path, or a path without a parent, gives a null address, which
        // matches no container, so null is returned.
        IConfigComplexEntityContainer c = getComplexEntityContainer(parent(path));
        return c == null ? null : c.getEntity(path.substring(path.lastIndexOf('/') + 1));
    }

    @Override
    public synchronized IConfigSimpleEntityContainer getSimpleEntityContainer(String addr) {
        Container<?> c = containers.get(addr);
        return c instanceof SimpleContainer ? (SimpleContainer) c : null;
    }

    @Override
    public IConfigSimpleEntityContainer createSimpleEntityContainer(String addr) throws EConfigException {
        return (SimpleContainer) create(addr, false);
    }

    @Override
    public IConfigSimpleEntity getSimpleEntity(String path) {
        IConfigSimpleEntityContainer c = getSimpleEntityContainer(parent(path));
        return c == null ? null : c.getEntity(path.substring(path.lastIndexOf('/') + 1));
    }

    // An existing container of the same kind is returned; one of the other kind is an error.
    private synchronized Container<?> create(String addr, boolean complex) throws EConfigException {
        // Accepts "/ods" or "/ods/stores", and rejects null, "ods", "/", "/ods/" and "/a//b".
        if (addr == null || addr.length() < 2 || addr.charAt(0) != '/' || addr.endsWith("/") || addr.contains("//")) {
            throw new EConfigException("invalid container address '" + addr + "'");
        }
        Container<?> c = containers.get(addr);
        if (c == null) {
            c = complex ? new ComplexContainer() : new SimpleContainer();
            containers.put(addr, c);
        } else if ((c instanceof ComplexContainer) != complex) {
            throw new EConfigException("address '" + addr + "' holds a container of the other kind");
        }
        return c;
    }

    private static String parent(String path) {
        // Requiring i > 0 means "/orders" has no parent, so an entity directly under the root can
        // never be found by path.
        int i = path == null ? -1 : path.lastIndexOf('/');
        return i > 0 ? path.substring(0, i) : null;
    }

    /**
     * Uses stringPropertyNames, so only entries with String keys and values are copied, defaults
     * included.
     */
    private static Properties copy(Properties src) {
        Properties dst = new Properties();
        for (String key : src.stringPropertyNames()) {
            dst.setProperty(key, src.getProperty(key));
        }
        return dst;
    }

    private static class Container<E> implements Iterable<E> {
        /**
         * LinkedHashMap keeps creation order for iteration. Creating an existing name again keeps
         * its place, because computeIfAbsent does not reinsert it.
         */
        private final Map<String, E> entities = new LinkedHashMap<>();
        private final Function<String, E> factory;

        Container(Function<String, E> factory) {
            this.factory = factory;
        }

        public synchronized E getEntity(String name) {
            return entities.get(name);
        }

        public synchronized E createEntity(String name) throws EConfigException {
            // Names containing '/' are refused because a path lookup splits at the last '/' and
            // could never reach them.
            if (name == null || name.isEmpty() || name.indexOf('/') >= 0) {
                throw new EConfigException("invalid entity name '" + name + "'");
            }
            return entities.computeIfAbsent(name, factory);
        }

        public synchronized void removeEntity(String name) {
            entities.remove(name);
        }

        @Override
        public synchronized Iterator<E> iterator() {
            // Iterates over a snapshot, so later creates and removes don't affect an iteration in
            // progress, and removal through the iterator is refused.
            return Collections.unmodifiableList(new ArrayList<>(entities.values())).iterator();
        }
    }

    /**
     * Container's public methods implement the interface methods, so these subclasses only supply
     * the entity factory.
     */
    private static final class ComplexContainer extends Container<IConfigComplexEntity> implements IConfigComplexEntityContainer {
        ComplexContainer() {
            super(ComplexEntity::new);
        }
    }

    private static final class SimpleContainer extends Container<IConfigSimpleEntity> implements IConfigSimpleEntityContainer {
        SimpleContainer() {
            super(SimpleEntity::new);
        }
    }

    private static final class ComplexEntity implements IConfigComplexEntity {
        private final String name;
        private final Map<String, Properties> sets = new HashMap<>();

        ComplexEntity(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public synchronized Properties getProperties(String setName) {
            Properties p = sets.get(setName);
            return p == null ? null : copy(p);
        }

        @Override
        public synchronized IConfigComplexEntity setProperties(String setName, Properties props) {
            if (props == null) {
                sets.remove(setName);
            } else {
                // Stores a copy, so later changes to the caller's props do not reach the set.
                sets.put(setName, copy(props));
            }
            return this;
        }
    }

    private static final class SimpleEntity implements IConfigSimpleEntity {
        private final String name;
        private final Properties props = new Properties();

        SimpleEntity(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public synchronized String getProperty(String key, String def) {
            return props.getProperty(key, def);
        }

        @Override
        public synchronized Properties getProperties() {
            return copy(props);
        }

        @Override
        public synchronized void setProperties(Properties p) {
            // Clears before copying, so a null argument leaves the entity empty and keys missing
            // from p are dropped.
            props.clear();
            if (p != null) {
                props.putAll(copy(p));
            }
        }

        @Override
        public synchronized void setProperty(String key, String value) {
            if (value == null) {
                props.remove(key);
            } else {
                props.setProperty(key, value);
            }
        }
    }
}
