/*
 * Tests that store descriptors and the replicator, persister and inter-cluster replicator
 * descriptors they name keep every setting through a Properties round trip, a save, load and
 * delete in the configuration repository, and a text dump. A store descriptor is filled through
 * its fluent setters and compared with its reloaded copy by saving both into fresh Properties. The
 * dump test saves the three named descriptors first, so the dump can include their settings.
 */
package com.prilavia.ods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;

import org.junit.Test;

import com.prilavia.config.Config;
import com.prilavia.config.IConfigRepository;

public class StoreDescriptorTest {
    /**
     * Every setting gets a non-default value, and the three referenced descriptor names come from
     * the store name (for "s1": "s1-r", "s1-p", "s1-i"), so a setting that is dropped or swapped
     * on reload changes the saved Properties.
     */
    private static StoreDescriptor store(String name) {
        StoreDescriptor d = StoreDescriptor.create(name).setReplicator(name + "-r").setPersister(name + "-p")
                .setPersistenceQuorum(2).setMaxPersistSyncBacklog(7).setInterClusterReplicator(name + "-i")
                .setInterClusterReplicationQuorum(3).setMaxInterClusterReplicationSyncBacklog(9);
        d.setCheckpointingType(IStoreCheckpointingController.Type.Default);
        d.setCheckpointThreshold(100);
        d.setCheckpointMaxInterval(2000);
        d.setQueryable(true);
        d.setDetachedMemberInitialization(true);
        d.setDetachedMemberInitializerCpuAffinityMask("0x2");
        d.setDiscoveryDescriptor("dir:///tmp/x&password=secret");
        return d;
    }

    /**
     * Compares every saved setting through two fresh Properties objects, then the descriptor names
     * as well.
     */
    private static void assertSameSettings(StoreDescriptor a, StoreDescriptor b) {
        assertEquals(a.save(new Properties()), b.save(new Properties()));
        assertEquals(a.getName(), b.getName());
    }

    @Test
    public void storeDescriptorRoundTripsThroughPropertiesAndRepository() throws Exception {
        IConfigRepository repo = Config.getRepository();
        StoreDescriptor d = store("s1");
        StoreDescriptor fromProps = StoreDescriptor.create("s1");
        // Loads into a descriptor created with the same name, so only the Properties content is
        // under test.
        fromProps.load(d.save(new Properties()));
        assertSameSettings(d, fromProps);

        // The test expects "s1" to be absent from the shared repository before the save; a
        // leftover entry from another run would fail here.
        assertFalse(StoreDescriptor.exists(repo, "s1"));
        d.save(repo);
        assertTrue(StoreDescriptor.exists(repo, "s1"));
        StoreDescriptor loaded = StoreDescriptor.load(repo, "s1");
        assertSameSettings(d, loaded);
        assertEquals(3, loaded.getInterClusterReplicationQuorum());
        // Other descriptors may sit in the same repository, so this only checks that "s1" is among
        // them.
        assertTrue(StoreDescriptor.loadAll(repo).stream().anyMatch(s -> s.getName().equals("s1")));
        d.delete(repo);
        assertFalse(StoreDescriptor.exists(repo, "s1"));

        // the no-argument forms use Config.getRepository()
        StoreDescriptor d2 = store("s2");
        d2.save();
        assertTrue(StoreDescriptor.exists("s2"));
        assertSameSettings(d2, StoreDescriptor.load("s2"));
        assertTrue(StoreDescriptor.loadAll().stream().anyMatch(s -> s.getName().equals("s2")));
        d2.delete();
        assertFalse(StoreDescriptor.exists("s2"));
    }

    @Test
    public void readingTheLegLatencyDefaultDoesNotMarkItSet() {
        StoreDescriptor d = StoreDescriptor.create("s3");
        // Reading the unset value must return the default without marking it as set, because save
        // writes only the settings that were set.
        d.getRecordLegLatencies();
        assertNull(d.save(new Properties()).getProperty("RecordLegLatencies"));
        d.setRecordLegLatencies(true);
        assertEquals("true", d.save(new Properties()).getProperty("RecordLegLatencies"));
    }

    @Test
    public void dumpPrintsOneSettingPerLineWithTheNamedDescriptors() throws Exception {
        StoreDescriptor d = store("s4");
        // Saving the three named descriptors before the dump lets toString look them up; without
        // them the dump would hold a failure text instead of their settings.
        StoreReplicatorDescriptor.create("s4-r").setProperty("initWaitTime", "100").save();
        StorePersisterDescriptor.create("s4-p").setProperty("compaction.compactionThreshold", "1").save();
        StoreInterClusterReplicatorDescriptor.create("s4-i", IStoreBinding.InterClusterReplicationRole.Sender,
                "tcp://localhost:1").save();
        String dump = d.toString();
        for (String line : dump.split("\n")) {
            // Each line holds one key=value pair; the discovery line is the exception because the
            // descriptor's own query part contains '='.
            assertTrue(line, line.indexOf('=') == line.lastIndexOf('=') || line.startsWith("...discovery="));
        }
        assertTrue(dump.contains("\n...detachedMemberInitialization=true\n"));
        // The discovery descriptor carries a password parameter, and the dump must not show its
        // value.
        assertFalse(dump.contains("secret"));
        assertTrue(dump.contains("initWaitTime=100"));
        // The dotted property key is expected to appear nested, as its last part behind nine dots.
        assertTrue(dump.contains(".........compactionThreshold=1"));
        assertTrue(dump.contains("Sender"));
        // The dump must have resolved every referenced descriptor.
        assertFalse(dump.contains("failed to get"));
    }

    @Test
    public void replicatorPersisterAndIcrDescriptorsRoundTripThroughRepository() throws Exception {
        IConfigRepository repo = Config.getRepository();
        StoreReplicatorDescriptor r = StoreReplicatorDescriptor.create("r1").setProperty("initWaitTime", "100");
        r.save(repo);
        assertTrue(StoreReplicatorDescriptor.exists(repo, "r1"));
        assertEquals(r.getProperties(), StoreReplicatorDescriptor.load(repo, "r1").getProperties());
        assertTrue(StoreReplicatorDescriptor.loadAll(repo).stream().anyMatch(x -> x.getName().equals("r1")));
        r.delete(repo);
        assertFalse(StoreReplicatorDescriptor.exists(repo, "r1"));

        // The class name is given at creation here, and "flushOnCommit" is an ordinary property
        // stored beside it.
        StorePersisterDescriptor p = StorePersisterDescriptor.create("p1", "a.B").setProperty("flushOnCommit", "false");
        p.save();
        StorePersisterDescriptor pl = StorePersisterDescriptor.load("p1");
        assertEquals("a.B", pl.getClassName());
        assertEquals("false", pl.getProperty("flushOnCommit"));
        // The class name is not kept among the ordinary properties under a "MainClass" key.
        assertNull(p.getProperty("MainClass"));
        assertTrue(StorePersisterDescriptor.loadAll().stream().anyMatch(x -> x.getName().equals("p1")));
        p.delete();
        assertFalse(StorePersisterDescriptor.exists("p1"));
        // Without a class name, a persister descriptor reports the default class asserted here.
        assertEquals("com.prilavia.rog.log.RogLog", StorePersisterDescriptor.create("p2").getClassName());

        StoreInterClusterReplicatorDescriptor i = StoreInterClusterReplicatorDescriptor.create("i1",
                IStoreBinding.InterClusterReplicationRole.StandaloneReceiver, "tcp://localhost:2").setProperty("k", "v");
        i.save(repo);
        StoreInterClusterReplicatorDescriptor il = StoreInterClusterReplicatorDescriptor.load(repo, "i1");
        // The role and the url must survive the repository round trip next to the free-form
        // property "k".
        assertEquals(IStoreBinding.InterClusterReplicationRole.StandaloneReceiver, il.getRole());
        assertEquals("tcp://localhost:2", il.getUrl());
        assertEquals("v", il.getProperty("k"));
        assertTrue(StoreInterClusterReplicatorDescriptor.loadAll(repo).stream().anyMatch(x -> x.getName().equals("i1")));
        i.delete(repo);
        assertFalse(StoreInterClusterReplicatorDescriptor.exists(repo, "i1"));
    }
}
