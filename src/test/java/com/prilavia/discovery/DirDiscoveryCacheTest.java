package com.prilavia.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.prilavia.discovery.DiscoveryCacheEvents.DiscoveryCacheAddEventData;
import com.prilavia.discovery.DiscoveryCacheEvents.DiscoveryCacheRemoveEventData;
import com.prilavia.discovery.DiscoveryCacheEvents.EntityRemovalCause;
import com.prilavia.util.UtlAddressDescriptor;

import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DirDiscoveryCacheTest {
    /**
     * Every create and get uses this entity type, so a lookup only finds an entity that was
     * advertised under the same type.
     */
    private static final String TYPE = "ODSStoreMember";

    // events of one cache as {type, data}
    private static BlockingQueue<Object[]> open(IDiscoveryCache cache) throws Exception {
        // The queue is unbounded, so add never blocks the thread that raises the event.
        final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
        // The handler is registered before open, so events raised while the cache opens are also
        // captured.
        cache.addEventHandler((caller, type, data) -> events.add(new Object[] {type, data}));
        cache.open(1);
        return events;
    }

    /**
     * Waits up to five seconds for the next event. On timeout, poll returns null and reading
     * event[0] throws, which fails the test instead of hanging it. Returns the event data, which
     * the caller casts to match the type.
     */
    private static Object next(BlockingQueue<Object[]> events, int expectedType) throws Exception {
        final Object[] event = events.poll(5, TimeUnit.SECONDS);
        assertEquals(expectedType, event[0]);
        return event[1];
    }

    private static IDiscoveryEntity advertise(IDiscoveryCache cache, String name) throws Exception {
        // The entity carries one TCP address, which the first test reads back on the other cache
        // through toShortString.
        final IDiscoveryEntity e = cache.create(TYPE, name, Collections.singletonList(UtlAddressDescriptor.parse("tcp://127.0.0.1:4711", null)));
        cache.add(e);
        return e;
    }

    @Test
    public void cachesSeeEachOtherAndALocalRemoveOfARemoteEntityIsUndone() throws Exception {
        // Both caches use the same temporary folder, so each one sees the files the other writes.
        // As the next test's comment reads them, pollInterval is in milliseconds and maxEntityAge
        // is in seconds.
        final String d = "dir://" + Files.createTempDirectory("disco") + "&pollInterval=50&maxEntityAge=2&initWaitTime=0";
        final IDiscoveryCache a = DiscoveryCacheFactory.getInstance().createCache(d, 1);
        final IDiscoveryCache b = DiscoveryCacheFactory.getInstance().createCache(d, 1);
        try {
            final BlockingQueue<Object[]> aEvents = open(a);
            final BlockingQueue<Object[]> bEvents = open(b);
            final IDiscoveryEntity own = advertise(a, "S/a");
            // The owning cache raises its own add event at once, carrying the very instance it was
            // given.
            assertSame(own, ((DiscoveryCacheAddEventData)next(aEvents, 0)).newEntity);

            // The other cache learns of the entity only through a folder scan, so this waits for a
            // poll and receives a separate instance built from the folder.
            final IDiscoveryEntity seen = ((DiscoveryCacheAddEventData)next(bEvents, 0)).newEntity;
            assertEquals("S/a", seen.getName());
            assertEquals("tcp://127.0.0.1:4711", seen.getAddressDescriptors().get(0).toShortString());
            // A lookup returns the same instance that the add event delivered.
            assertSame(seen, b.get(TYPE, "S/a"));

            // dropped from b's view only; it comes back while a advertises it
            b.remove(seen);
            // A local removal is reported with cause ExplicitLocal and carries the instance that
            // was removed.
            final DiscoveryCacheRemoveEventData removed = (DiscoveryCacheRemoveEventData)next(bEvents, 1);
            assertSame(seen, removed.removedEntity);
            assertEquals(EntityRemovalCause.ExplicitLocal, removed.cause);
            // The next scan finds the owner's entity again and reports it as a new add: oldEntity
            // is null because the removed entity has left b's view, and newEntity is a fresh
            // instance.
            final DiscoveryCacheAddEventData back = (DiscoveryCacheAddEventData)next(bEvents, 0);
            assertNull(back.oldEntity);
            assertNotSame(seen, back.newEntity);
            assertSame(back.newEntity, b.get(TYPE, "S/a"));
            // The owner sees nothing of the other cache's local removal within 200 ms.
            assertNull(aEvents.poll(200, TimeUnit.MILLISECONDS));

            a.remove(own);
            // When the owner removes its entity, the reader gets cause ExplicitRemote and the name
            // no longer resolves.
            assertEquals(EntityRemovalCause.ExplicitRemote, ((DiscoveryCacheRemoveEventData)next(bEvents, 1)).cause);
            assertNull(b.get(TYPE, "S/a"));
        } finally {
            a.close();
            b.close();
        }
    }

    @Test
    public void anEntityNotRefreshedExpires() throws Exception {
        final String folder = "dir://" + Files.createTempDirectory("disco");
        // the owner refreshes its file once a minute, the reader takes one second as expiry
        final IDiscoveryCache owner = DiscoveryCacheFactory.getInstance().createCache(folder + "&pollInterval=60000&maxEntityAge=120", 1);
        final IDiscoveryCache reader = DiscoveryCacheFactory.getInstance().createCache(folder + "&pollInterval=50&maxEntityAge=1", 1);
        try {
            // The owner is opened without a handler, because only the reader's events are checked.
            owner.open(1);
            final BlockingQueue<Object[]> events = open(reader);
            advertise(owner, "S/o");
            final IDiscoveryEntity seen = ((DiscoveryCacheAddEventData)next(events, 0)).newEntity;
            // With no refresh arriving in time, the next event is a removal of the same instance
            // with cause Expired.
            final DiscoveryCacheRemoveEventData removed = (DiscoveryCacheRemoveEventData)next(events, 1);
            assertSame(seen, removed.removedEntity);
            assertEquals(EntityRemovalCause.Expired, removed.cause);
        } finally {
            owner.close();
            reader.close();
        }
    }

    @Test
    public void aRemoteEntityRemovedLocallyComesBackOnlyWhenItsOwnerAdvertisesItAgain() throws Exception {
        final Path folder = Files.createTempDirectory("disco");
        // no background refresh within the test: each get of an unseen entity scans the folder
        final String d = "dir://" + folder + "&pollInterval=60000&maxEntityAge=120";
        final IDiscoveryCache owner = DiscoveryCacheFactory.getInstance().createCache(d, 1);
        final IDiscoveryCache reader = DiscoveryCacheFactory.getInstance().createCache(d, 1);
        try {
            owner.open(1);
            reader.open(1);
            advertise(owner, "S/k");
            // A lookup of a name the reader has not yet seen triggers a folder scan, as the
            // comment above states, so no event wait is needed.
            final IDiscoveryEntity seen = reader.get(TYPE, "S/k");
            assertNotNull(seen);

            // the owner is killed: its file stays behind, no longer refreshed
            final Path file;
            // The owner is the only cache that has advertised, so the first ".ent" file in the
            // folder is its entity.
            try (DirectoryStream<Path> files = Files.newDirectoryStream(folder, "*.ent")) {
                file = files.iterator().next();
            }
            // The file's bytes and modification time are taken before closing the owner. Writing
            // them back afterwards restores the file exactly as it stood, whatever close did to
            // it, which stands for a file left by an owner that was killed.
            final byte[] content = Files.readAllBytes(file);
            final FileTime modified = Files.getLastModifiedTime(file);
            owner.close();
            Files.write(file, content);
            Files.setLastModifiedTime(file, modified);

            reader.remove(seen);
            // After the local removal the file is unchanged, so a lookup does not bring the entity
            // back.
            assertNull(reader.get(TYPE, "S/k"));
            // The short sleep ensures the new timestamp is later than the one just restored.
            Thread.sleep(5);
            // Touching the file's time stands for the owner advertising the entity again, and the
            // next lookup then finds it.
            Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis()));
            assertNotNull(reader.get(TYPE, "S/k"));
        } finally {
            owner.close();
            reader.close();
        }
    }
}
