/*
 * Maintains a view of discovery entities, keyed by type and name, made of this cache's own
 * entities and those read from other caches' files in a shared folder. The constructor parses and
 * checks the descriptor and builds a per-instance id that prefixes this cache's file names. The
 * open method starts the poller and, unless a flag is set, a shutdown hook. The add and remove
 * methods write or delete own files and update the view at once. The scan method, run by the
 * poller or by a get that misses, refreshes own files, reads everything else and reconciles the
 * view. All mutable state is guarded by the cache's monitor. Only closed is volatile, for the
 * checks made without the lock.
 */
package com.prilavia.discovery;

import com.prilavia.discovery.DiscoveryCacheEvents.DiscoveryCacheAddEventData;
import com.prilavia.discovery.DiscoveryCacheEvents.DiscoveryCacheRemoveEventData;
import com.prilavia.discovery.DiscoveryCacheEvents.EntityRemovalCause;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlAddressDescriptor;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A discovery cache over a shared folder: "dir://&lt;folder&gt;" with the optional parameters
 * <ul>
 * <li>pollInterval: milliseconds between two scans of the folder (default 500);</li>
 * <li>maxEntityAge: seconds after which an entity file that was not refreshed counts as gone
 * (default 10); it must exceed the pollInterval of every cache sharing the folder;</li>
 * <li>initWaitTime: milliseconds open() waits for the first scan (default 0: return at once).</li>
 * </ul>
 * Each added entity is written to "&lt;folder&gt;/&lt;cacheId&gt;-&lt;n&gt;.ent" (a temporary file renamed
 * into place, so readers never see part of it) and its modification time is refreshed on every
 * scan. A poller thread lists the folder and turns what changed since the last scan into events;
 * files of other caches that are older than maxEntityAge are deleted. A file whose entity was
 * removed here is passed over until its owner refreshes it after the removal. Of several live
 * files with the same type and name, the one added last wins; an own entity always wins in its own
 * cache.
 * Events are delivered under the cache's lock, so they arrive one at a time.
 */
final class DirDiscoveryCache implements IDiscoveryCache {
    private static final Tracer tracer = Tracer.get("nv.discovery");

    static final String SCHEME = "dir";
    private static final String SUFFIX = ".ent";
    /**
     * Distinguishes caches created in the same process, which share the pid in the id.
     */
    private static final AtomicInteger instanceCounter = new AtomicInteger();

    /**
     * Equality is identity, so own, and the view's == test in remove, work on instances. The
     * cache() method lets the entity helper reject entities of another cache.
     */
    private final class Entity implements IDiscoveryEntity {
        private final String type;
        private final String name;
        private final List<UtlAddressDescriptor> addresses;
        // the file a remote entity was read from; null for an own entity
        private final String file;
        // when the entity was (last) added by its owner
        private long added;

        Entity(String type, String name, List<UtlAddressDescriptor> addresses, String file) {
            this.type = type;
            this.name = name;
            this.addresses = Collections.unmodifiableList(new ArrayList<UtlAddressDescriptor>(addresses));
            this.file = file;
        }

        final DirDiscoveryCache cache() {
            return DirDiscoveryCache.this;
        }

        @Override
        public String getType() {
            return type;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public List<UtlAddressDescriptor> getAddressDescriptors() {
            return addresses;
        }

        /**
         * Uses the same type, newline, name form as Advert.key and get, so the view holds one
         * entity per type and name.
         */
        final String key() {
            return type + '\n' + name;
        }

        @Override
        public String toString() {
            return type + ":" + name + addresses;
        }
    }

    // the content of another cache's entity file
    private static final class Advert {
        final String file;
        final String type;
        final String name;
        final long added;
        final List<String> addresses = new ArrayList<String>();

        /**
         * Reads address.0, address.1 and so on until the first gap. With address.0 and address.2
         * only address.0 is kept. A missing or non-numeric "added" makes parseLong throw
         * NumberFormatException, an IllegalArgumentException, which read turns into an ignored
         * file.
         */
        Advert(String file, Properties p) {
            this.file = file;
            this.type = p.getProperty("type");
            this.name = p.getProperty("name");
            this.added = Long.parseLong(p.getProperty("added"));
            for (int i = 0; p.getProperty("address." + i) != null; i++) {
                addresses.add(p.getProperty("address." + i));
            }
            if (type == null || name == null) {
                throw new IllegalArgumentException("type or name missing");
            }
        }

        final String key() {
            return type + '\n' + name;
        }

        /**
         * The later "added" wins, and a tie goes to the greater file name, so every cache picks
         * the same winner. For example, 100 in "a-0.ent" and 100 in "b-0.ent" gives "b-0.ent".
         */
        final boolean supersedes(Advert other) {
            return other == null || added > other.added || (added == other.added && file.compareTo(other.file) > 0);
        }
    }

    private final Path folder;
    private final long pollInterval;
    private final int maxEntityAge;
    private final long initWaitTime;
    private final String id;
    /**
     * Copy-on-write, so deliver can iterate while a handler removes itself, and addEventHandler
     * needs no lock.
     */
    private final CopyOnWriteArrayList<IDiscoveryCacheEventHandler> handlers = new CopyOnWriteArrayList<IDiscoveryCacheEventHandler>();
    private final Map<Entity, Path> own = new LinkedHashMap<Entity, Path>();
    private final Map<String, Entity> view = new HashMap<String, Entity>();
    // poller thread only: parsed files of other caches by file name (null = unreadable)
    private final Map<String, Advert> adverts = new HashMap<String, Advert>();
    // files of other caches whose entity was removed here, with the time of the removal
    private final Map<String, Long> removed = new HashMap<String, Long>();
    private final CountDownLatch firstScan = new CountDownLatch(1);
    /**
     * Each add takes a fresh number, so an entity added again after removal gets a new file name.
     */
    private int fileCounter;
    private Thread poller;
    private Thread shutdownHook;
    private volatile boolean closed;
    private boolean shuttingDown;

    DirDiscoveryCache(UtlAddressDescriptor descriptor) throws EDiscoveryException {
        try {
            this.folder = Paths.get(descriptor.getAddress());
            this.pollInterval = Long.parseLong(String.valueOf(descriptor.props.getOrDefault("pollInterval", "500")));
            this.maxEntityAge = Integer.parseInt(String.valueOf(descriptor.props.getOrDefault("maxEntityAge", "10")));
            this.initWaitTime = Long.parseLong(String.valueOf(descriptor.props.getOrDefault("initWaitTime", "0")));
        } catch (RuntimeException e) {
            throw new EDiscoveryException("invalid discovery descriptor '" + descriptor + "' [" + e + "]", e);
        }
        // With the defaults, 10 * 1000 = 10000 ms exceeds 500, so the descriptor is accepted. A
        // maxEntityAge of 0, or a pollInterval of 10000 with maxEntityAge 10, is rejected. This
        // keeps own files refreshed more often than they expire.
        if (pollInterval <= 0 || maxEntityAge * 1000L <= pollInterval) {
            throw new EDiscoveryException("invalid discovery descriptor '" + descriptor + "' (pollInterval must be > 0 and below maxEntityAge*1000)");
        }
        // The id is the file-name prefix that scan uses to skip this cache's own files.
        this.id = Long.toHexString(ProcessHandle.current().pid()) + "." + Long.toHexString(System.nanoTime()) + "." + instanceCounter.incrementAndGet();
    }

    @Override
    public void addEventHandler(IDiscoveryCacheEventHandler handler) {
        if (closed) {
            throw new IllegalStateException("discovery cache is closed");
        }
        handlers.addIfAbsent(handler);
    }

    @Override
    public synchronized void removeEventHandler(IDiscoveryCacheEventHandler handler) throws EDiscoveryJVMShuttingDownException {
        checkNotShuttingDown();
        handlers.remove(handler);
    }

    @Override
    public int getMaxEntityAge() {
        return maxEntityAge;
    }

    @Override
    public IDiscoveryEntity create(String type, String name, List<UtlAddressDescriptor> addresses) {
        return new Entity(type, name, addresses, null);
    }

    @Override
    public void open(int flags) throws EDiscoveryException {
        synchronized (this) {
            // A cache opens once; once it is closed it cannot be opened again.
            if (closed || poller != null) {
                throw new IllegalStateException(closed ? "discovery cache is closed" : "discovery cache is already open");
            }
            try {
                Files.createDirectories(folder);
            } catch (IOException e) {
                throw new EDiscoveryException("failed to create discovery folder '" + folder + "' [" + e + "]", e);
            }
            // The shutdown hook is registered only when bit 1 of flags is clear.
            if ((flags & 1) == 0) {
                shutdownHook = new Thread(this::withdrawOnShutdown, "X-DiscoveryShutdownHook-" + id);
                Runtime.getRuntime().addShutdownHook(shutdownHook);
            }
            poller = new Thread(this::runPoller, "X-DiscoveryPoller-" + id);
            // As a daemon thread, the poller never keeps the JVM alive.
            poller.setDaemon(true);
            poller.start();
        }
        // Waits after the lock is released because the poller's scan needs the lock. The await
        // also returns on timeout, so open can return before the first scan.
        if (initWaitTime > 0) {
            try {
                firstScan.await(initWaitTime, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public synchronized void add(IDiscoveryEntity entity) throws EDiscoveryJVMShuttingDownException {
        checkNotShuttingDown();
        if (closed) {
            throw new IllegalStateException("discovery cache is closed");
        }
        final Entity e = entity(entity);
        if (e.file != null) {
            throw new IllegalArgumentException("entity " + e + " was not created by this cache");
        }
        // Adding the same entity twice does nothing and delivers no event.
        if (own.containsKey(e)) {
            return;
        }
        // The file is written before own and view change, so a failed write leaves the cache's
        // state as it was.
        final Path file = folder.resolve(id + "-" + (fileCounter++) + SUFFIX);
        e.added = System.currentTimeMillis();
        try {
            write(file, e);
        } catch (IOException x) {
            throw new UncheckedIOException("failed to advertise discovery entity " + e, x);
        }
        own.put(e, file);
        // An own entity replaces any remote one with the same key. Later scans skip own entries
        // and never add a remote advert over them.
        final Entity old = view.put(e.key(), e);
        deliver(DiscoveryCacheEvents.ENTITY_ADDED, new DiscoveryCacheAddEventData(old, e));
    }

    @Override
    public synchronized void remove(IDiscoveryEntity entity) throws EDiscoveryJVMShuttingDownException {
        checkNotShuttingDown();
        if (closed) {
            return;
        }
        final Entity e = entity(entity);
        // An own entity's file is deleted. A remote entity's file is remembered with the removal
        // time, so scan passes over that file until its owner refreshes it later.
        final Path file = own.remove(e);
        if (file != null) {
            delete(file);
        } else {
            removed.put(e.file, System.currentTimeMillis());
        }
        // The event fires only if this instance is still the current view entry for its key.
        if (view.get(e.key()) == e) {
            view.remove(e.key());
            deliver(DiscoveryCacheEvents.ENTITY_REMOVED, new DiscoveryCacheRemoveEventData(e, EntityRemovalCause.ExplicitLocal));
        }
    }

    /**
     * An entity not seen yet is looked for in the folder at once (a member may connect before the
     * next poll has seen its advertisement).
     */
    @Override
    public synchronized IDiscoveryEntity get(String type, String name) {
        if (!view.containsKey(type + '\n' + name)) {
            scan();
        }
        return view.get(type + '\n' + name);
    }

    @Override
    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            // Deleting own files makes other caches report these entities as removed on their next
            // scan. The notifyAll call ends the poller's wait early so it sees closed and exits.
            for (Path file : own.values()) {
                delete(file);
            }
            own.clear();
            view.clear();
            handlers.clear();
            notifyAll();
        }
        if (shutdownHook != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (IllegalStateException e) {
                // the JVM is already shutting down; the hook runs or has run
            }
        }
    }

    @Override
    public boolean closed() {
        return closed;
    }

    @Override
    public String toString() {
        return "DirDiscoveryCache[" + folder + ", " + id + "]";
    }

    private Entity entity(IDiscoveryEntity entity) {
        if (!(entity instanceof Entity) || ((Entity)entity).cache() != this) {
            throw new IllegalArgumentException("entity " + entity + " does not belong to this cache");
        }
        return (Entity)entity;
    }

    private void checkNotShuttingDown() throws EDiscoveryJVMShuttingDownException {
        if (shuttingDown) {
            throw new EDiscoveryJVMShuttingDownException();
        }
    }

    /**
     * Sets shuttingDown so that later add, remove and removeEventHandler calls throw, and scans
     * stop refreshing the withdrawn files.
     */
    private synchronized void withdrawOnShutdown() {
        shuttingDown = true;
        for (Path file : own.values()) {
            delete(file);
        }
    }

    private void runPoller() {
        for (;;) {
            try {
                scan();
            } catch (RuntimeException e) {
                report("discovery scan failed", e);
            }
            // Counts down after the first scan even if it failed, so open's wait ends. Later
            // count-downs have no effect.
            firstScan.countDown();
            synchronized (this) {
                if (closed) {
                    return;
                }
                try {
                    // The wait releases the monitor, so add, remove and get can run between scans.
                    wait(pollInterval);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    /**
     * Refreshes the own files, reads the folder and delivers the differences with the view; one
     * scan at a time (the poller's, or a get's).
     */
    private synchronized void scan() {
        // Read once, so every refresh and age test in this scan uses the same time.
        final long now = System.currentTimeMillis();
        if (closed || shuttingDown) {
            return;
        }
        for (Map.Entry<Entity, Path> e : own.entrySet()) {
            try {
                Files.setLastModifiedTime(e.getValue(), FileTime.fromMillis(now));
            } catch (NoSuchFileException x) {
                // deleted by a cache that took it for expired, or by a folder cleaner
                try {
                    // A missing own file is written again so other caches keep seeing the entity.
                    write(e.getValue(), e.getKey());
                } catch (IOException y) {
                    report("failed to re-advertise discovery entity " + e.getKey(), y);
                }
            } catch (IOException x) {
                report("failed to refresh discovery entity " + e.getKey(), x);
            }
        }

        final Map<String, Advert> live = new HashMap<String, Advert>();
        final Set<String> expired = new HashSet<String>();
        final Set<String> present = new HashSet<String>();
        try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*" + SUFFIX)) {
            for (Path file : files) {
                final String name = file.getFileName().toString();
                if (name.startsWith(id + "-")) {
                    continue;
                }
                try {
                    final long modified = Files.getLastModifiedTime(file).toMillis();
                    // With maxEntityAge 10, a file last modified 10001 ms before now counts as
                    // expired and is deleted from the folder.
                    if (now - modified > maxEntityAge * 1000L) {
                        expired.add(name);
                        Files.deleteIfExists(file);
                        continue;
                    }
                    present.add(name);
                    // A file with no removal entry is compared with Long.MIN_VALUE and never
                    // skipped. One removed here is skipped until its time is after the removal.
                    if (modified <= removed.getOrDefault(name, Long.MIN_VALUE)) {
                        continue;
                    }
                    // Each file is parsed once while it stays present. An unreadable one is cached
                    // as null and not retried.
                    if (!adverts.containsKey(name)) {
                        adverts.put(name, read(file));
                    }
                    final Advert advert = adverts.get(name);
                    // Keeps the superseding advert for each key.
                    if (advert != null && advert.supersedes(live.get(advert.key()))) {
                        live.put(advert.key(), advert);
                    }
                } catch (NoSuchFileException e) {
                    // withdrawn while listing
                } catch (IOException e) {
                    report("failed to read discovery entity file " + file, e);
                }
            }
        } catch (NoSuchFileException e) {
            try {
                Files.createDirectories(folder);
            } catch (IOException x) {
                report("failed to re-create discovery folder " + folder, x);
            }
        } catch (IOException e) {
            // Any other listing error leaves the view untouched, so a failed read removes no
            // entity.
            report("failed to read discovery folder " + folder, e);
            return;
        }
        // Drops cached parses and removal times of files that are gone, expired ones included.
        adverts.keySet().retainAll(present);
        removed.keySet().retainAll(present);

        if (closed) {
            return;
        }
        // Events are collected and delivered only after the view is fully updated, so handlers see
        // the final view.
        final List<Object[]> events = new ArrayList<Object[]>();
        for (Entity known : new ArrayList<Entity>(view.values())) {
            if (known.file == null) {
                continue;
            }
            // Taking adverts out of live leaves only keys the view does not know yet for the
            // second loop.
            final Advert advert = live.remove(known.key());
            if (advert == null) {
                view.remove(known.key());
                events.add(new Object[] {DiscoveryCacheEvents.ENTITY_REMOVED, new DiscoveryCacheRemoveEventData(
                    known, expired.contains(known.file) ? EntityRemovalCause.Expired : EntityRemovalCause.ExplicitRemote)});
            }
            else if (!advert.file.equals(known.file)) {
                final Entity e = toEntity(advert);
                view.put(e.key(), e);
                events.add(new Object[] {DiscoveryCacheEvents.ENTITY_ADDED, new DiscoveryCacheAddEventData(known, e)});
            }
        }
        for (Advert advert : live.values()) {
            if (!view.containsKey(advert.key())) {
                final Entity e = toEntity(advert);
                view.put(e.key(), e);
                events.add(new Object[] {DiscoveryCacheEvents.ENTITY_ADDED, new DiscoveryCacheAddEventData(null, e)});
            }
        }
        for (Object[] event : events) {
            deliver((Integer)event[0], event[1]);
        }
    }

    private Entity toEntity(Advert advert) {
        final List<UtlAddressDescriptor> addresses = new ArrayList<UtlAddressDescriptor>();
        for (String address : advert.addresses) {
            // The read method already parsed these addresses, so files whose addresses do not
            // parse never reach this point.
            addresses.add(UtlAddressDescriptor.parse(address, null));
        }
        final Entity e = new Entity(advert.type, advert.name, addresses, advert.file);
        e.added = advert.added;
        return e;
    }

    // under the lock
    private void deliver(int eventType, Object eventState) {
        // Delivery stops if the cache is closed or this handler was removed during an earlier
        // handler call. A handler's exception is reported and the other handlers still receive the
        // event.
        for (IDiscoveryCacheEventHandler handler : handlers) {
            if (closed || !handlers.contains(handler)) {
                return;
            }
            try {
                handler.onEvent(this, eventType, eventState);
            } catch (Throwable e) {
                report("discovery event handler " + handler + " failed", e);
            }
        }
    }

    private Advert read(Path file) throws IOException {
        final Properties p = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(in);
            final Advert advert = new Advert(file.getFileName().toString(), p);
            for (String address : advert.addresses) {
                UtlAddressDescriptor.parse(address, null);
            }
            return advert;
        } catch (IllegalArgumentException e) {
            report("ignoring invalid discovery entity file " + file, e);
            return null;
        }
    }

    private void write(Path file, Entity entity) throws IOException {
        final Properties p = new Properties();
        p.setProperty("type", entity.type);
        p.setProperty("name", entity.name);
        p.setProperty("added", String.valueOf(entity.added));
        for (int i = 0; i < entity.addresses.size(); i++) {
            p.setProperty("address." + i, entity.addresses.get(i).toFullString());
        }
        // The temporary name starts with "." and ends in ".tmp", so the "*.ent" listing in scan
        // never includes it.
        final Path tmp = folder.resolve("." + file.getFileName() + ".tmp");
        try (Writer out = Files.newBufferedWriter(tmp, StandardCharsets.UTF_8)) {
            p.store(out, null);
        }
        // The atomic move replaces the old file in one step, so a reader sees either the old
        // content or the new content.
        Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    }

    private void delete(Path file) {
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            report("failed to withdraw discovery entity file " + file, e);
        }
    }

    /**
     * Logs the message and the cause as a warning.
     */
    private static void report(String message, Throwable cause) {
        tracer.log(message + " [" + cause + "]", Tracer.Level.WARNING);
    }
}
