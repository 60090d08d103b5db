/*
 * Tests a replicated store whose members find each other through a discovery folder and replicate
 * over TCP, either with both members in this process or with the primary running in a child JVM. A
 * member that opens alone becomes primary, and a later one joins as backup and is first given the
 * primary's committed objects. Commits then flow to the backup and complete only after it acks.
 * The tests also check member events, statistics and replicator operations, takeover when the
 * primary closes or is killed, and that transaction ids carry on after a takeover.
 */
package com.prilavia.ods;

import static com.prilavia.rog.impl.TestMessages.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.prilavia.ods.IStoreBinding.Role;
import com.prilavia.ods.impl.StoreBindingRoleChangedEvent;
import com.prilavia.ods.impl.StoreObjectEvent;
import com.prilavia.rog.impl.RogPacketMessage;

/**
 * Two members of one store, found through a discovery folder, replicating over TCP: in one process
 * and in two (the other one run by {@link StoreMemberProcess}).
 */
public class StoreReplicationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A store whose members find each other in the discovery folder; alone, one is primary after 500 ms. */
    static StoreDescriptor replicatedStore(String name, String discoveryFolder) throws OdsException {
        // The replicator descriptor is saved under the store name plus "-replicator", so every
        // member, including StoreMemberProcess in the child JVM, resolves it by that name.
        final StoreReplicatorDescriptor replicator = StoreReplicatorDescriptor.create(name + "-replicator")
                .setProperty("discoveryDescriptor", "dir://" + discoveryFolder + "&pollInterval=100")
                .setProperty("initWaitTime", "500");
        replicator.save();
        return StoreDescriptor.create(name).setReplicator(replicator.getName());
    }

    private static void await(BooleanSupplier condition, String what) throws InterruptedException {
        // Polls every 10 ms for up to 20 seconds and fails with the message naming what it was
        // waiting for.
        for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
        }
    }

    /**
     * Requires the object to exist, then compares its oid and its serialized bytes with the
     * expected ones.
     */
    private static void assertContent(IStoreObject expected, IStoreObject actual) {
        assertNotNull(actual);
        assertEquals(expected.getOid(), actual.getOid());
        assertArrayEquals(((RogPacketMessage) expected).serializeToByteArray(), ((RogPacketMessage) actual).serializeToByteArray());
    }

    /**
     * Renders the binding's statistics as text, so tests can look for counters such as the ack
     * counts.
     */
    private static String stats(IStoreBinding binding) {
        final StringBuilder sb = new StringBuilder();
        binding.getStats().get(sb);
        return sb.toString();
    }

    private IStoreBinding open(String member, StoreDescriptor descriptor, Events events, IStoreReplicatorNotificationHandler notifications)
            throws OdsException {
        // notifications may be null; only the first test passes a handler to record replicator
        // operations.
        final IStoreBinding binding = StoreBinding.create(member, descriptor, events, notifications, 0);
        binding.open();
        return binding;
    }

    @Test
    public void twoMembersInOneProcessReplicate() throws Exception {
        final StoreDescriptor descriptor = replicatedStore("rStore", tmp.newFolder().getPath());
        final Events eventsA = new Events(), eventsB = new Events();
        final List<StoreReplicatorOperation> operations = Collections.synchronizedList(new ArrayList<StoreReplicatorOperation>());
        final IStoreBinding a = open("a", descriptor, eventsA, (operation, data) -> operations.add(operation));
        assertEquals(Role.Primary, a.getRole());
        assertEquals(1, a.getMemberCount());
        // A lone member does not meet the persistence quorum; it is met once the backup joins.
        assertFalse(a.isPersistenceQuorumMet());
        final RogPacketMessage x = message("x"), y = message("y");
        a.put(x).put(y).commit(null);
        // This put stays uncommitted, so the backup must not receive it during initialization.
        a.put(message("not committed"));

        // the backup is initialized with the primary's committed objects
        final IStoreBinding b = open("b", descriptor, eventsB, null);
        assertEquals(Role.Backup, b.getRole());
        // Only x and y reach the backup; the uncommitted put is left out.
        assertEquals(2, b.size());
        assertContent(x, b.get(x.getOid()));
        assertContent(y, b.get(y.getOid()));
        assertEquals(2, eventsB.ofType(StoreEventTypes.OBJECT_ADDED).size());
        assertEquals("b", eventsB.members(StoreEventTypes.MEMBER_INIT_COMPLETE));
        // The backup's own init-complete event has arrived by the time its open returns, but the
        // primary learns of it later, so the test waits for it.
        await(() -> eventsA.ofType(StoreEventTypes.MEMBER_INIT_COMPLETE).size() == 1, "the primary's init complete");
        assertEquals("b", eventsA.members(StoreEventTypes.MEMBER_INIT_COMPLETE));
        assertEquals("b", eventsA.members(StoreEventTypes.MEMBER_UP));
        assertTrue(eventsB.members(StoreEventTypes.MEMBER_UP).startsWith("a"));
        assertEquals(2, a.getMemberCount());
        assertEquals(2, b.getMemberCount());
        assertTrue(a.isPersistenceQuorumMet() && b.isPersistenceQuorumMet());
        // Discards the uncommitted put, so it does not join the next commit.
        a.rollback();

        // a commit reaches the backup, which applies it before it acks; then the commit completes
        final RogPacketMessage z = message("z"), y2 = message(y.getOid(), "y2"), sent = message("sent");
        // y2 has y's oid, so it updates y; sent is only sent and not stored, so it reaches the
        // backup as a received object.
        a.put(z).put(y2).remove(x).send(sent);
        final IStoreCommitCompletionEvent completion = a.commit(null);
        await(() -> eventsA.ofType(StoreEventTypes.COMMIT_COMPLETION).contains(completion), "the commit's completion");
        assertNull(completion.getException());
        // x is removed and z added, so the backup still holds 2 objects: y2 and z.
        assertEquals(2, b.size());
        assertContent(z, b.get(z.getOid()));
        assertContent(y2, b.get(y.getOid()));
        assertNull(b.get(x.getOid()));
        // Three additions: x and y from initialization, then z.
        assertEquals(3, eventsB.ofType(StoreEventTypes.OBJECT_ADDED).size());
        assertEquals(1, eventsB.ofType(StoreEventTypes.OBJECT_UPDATED).size());
        assertEquals(1, eventsB.ofType(StoreEventTypes.OBJECT_REMOVED).size());
        final List<IStoreEvent> received = eventsB.ofType(StoreEventTypes.OBJECT_RECEIVED);
        assertEquals(1, received.size());
        assertContent(sent, ((StoreObjectEvent) received.get(0)).getObject());
        final String statsA = stats(a), statsB = stats(b);
        // One replicated commit means one ack, sent by the backup and received by the primary.
        assertTrue(statsA, statsA.contains("Acks{sent=0 received=1}"));
        assertTrue(statsB, statsB.contains("Acks{sent=1 received=0}"));
        assertEquals(1, b.getStats().getNumCommitsReceived());
        assertTrue(operations.toString(), operations.containsAll(Arrays.asList(StoreReplicatorOperation.Open,
                StoreReplicatorOperation.ProcessMemberConnectRequest, StoreReplicatorOperation.StartMemberInit,
                StoreReplicatorOperation.SendMemberInitEntry, StoreReplicatorOperation.CompleteMemberInit,
                StoreReplicatorOperation.CommitEntryRemove, StoreReplicatorOperation.CommitEntrySend, StoreReplicatorOperation.CommitEnd)));

        b.close(0);
        // Closing the backup is reported to the primary as b going down, and the primary keeps its
        // role alone.
        await(() -> eventsA.members(StoreEventTypes.MEMBER_DOWN).equals("b"), "the backup to go down");
        assertEquals(1, a.getMemberCount());
        assertEquals(Role.Primary, a.getRole());
        a.close(0);
    }

    @Test
    public void backupTakesOverWhenThePrimaryCloses() throws Exception {
        final StorePersisterDescriptor persister = StorePersisterDescriptor.create("tStore-persister");
        // Each test run gets its own storage root in a temporary folder, and the initial log
        // length is set explicitly.
        persister.setProperty("storeRoot", tmp.newFolder().getPath()).setProperty("initialLogLength", "1m");
        persister.save();
        final StoreDescriptor descriptor = replicatedStore("tStore", tmp.newFolder().getPath()).setPersister(persister.getName());
        final Events eventsA = new Events(), eventsB = new Events();
        final IStoreBinding a = open("a", descriptor, eventsA, null);
        final RogPacketMessage x = message("x"), y = message("y"), z = message("z");
        // x is committed before b joins, so b gets it through initialization; y then arrives as a
        // replicated commit.
        a.put(x).commit(null);
        final IStoreBinding b = open("b", descriptor, eventsB, null);
        a.put(y);
        final IStoreCommitCompletionEvent completion = a.commit(null);
        await(() -> eventsA.ofType(StoreEventTypes.COMMIT_COMPLETION).contains(completion), "the commit's completion");
        assertNull(completion.getException());
        assertEquals(2, b.size());
        a.close(0);

        // b reports two role changes: Backup when it joined, then Primary when it took over.
        await(() -> eventsB.ofType(StoreEventTypes.BINDING_ROLE_CHANGED).size() == 2, "the backup to take over");
        final List<IStoreEvent> roles = eventsB.ofType(StoreEventTypes.BINDING_ROLE_CHANGED);
        assertEquals(Role.Backup, ((StoreBindingRoleChangedEvent) roles.get(0)).getRole());
        assertEquals(Role.Primary, ((StoreBindingRoleChangedEvent) roles.get(1)).getRole());
        assertEquals(Role.Primary, b.getRole());
        assertTrue(eventsB.members(StoreEventTypes.MEMBER_DOWN).endsWith("a"));
        assertEquals(1, b.getMemberCount());
        assertContent(x, b.get(x.getOid()));
        assertContent(y, b.get(y.getOid()));
        b.put(z);
        // The two commits made on a were transactions 1 and 2, so b's first commit as primary is
        // number 3.
        assertEquals(3, b.commit(null).getTransactionId());
        b.close(0);

        // the backup's own log holds what it was given and what it committed
        final IStoreBinding alone = open("b", StoreDescriptor.create("tStore").setPersister(persister.getName()), new Events(), null);
        assertEquals(3, alone.size());
        assertContent(x, alone.get(x.getOid()));
        assertContent(y, alone.get(y.getOid()));
        assertContent(z, alone.get(z.getOid()));
        alone.close(0);
    }

    @Test
    public void survivorOfAKilledPrimaryProcessTakesOver() throws Exception {
        final String discovery = tmp.newFolder().getPath();
        final File output = tmp.newFile();
        // Starts StoreMemberProcess in a child JVM with the same java binary and classpath,
        // passing the discovery folder and the member name "b"; stderr is merged into the output
        // file, which the test reads to follow its progress.
        final Process primary = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), StoreMemberProcess.class.getName(), discovery, "b")
                .redirectErrorStream(true).redirectOutput(output).start();
        try {
            await(() -> read(output).contains(StoreMemberProcess.PRIMARY), "the other process to be primary");
            final Events events = new Events();
            final IStoreBinding a = open("a", replicatedStore("pStore", discovery), events, null);
            assertEquals(Role.Backup, a.getRole());
            // COMMITTED means the child's third commit completed, so the backup here already holds
            // c1, c2 and c3.
            await(() -> read(output).contains(StoreMemberProcess.COMMITTED), "the other process's commit");
            assertEquals(3, a.size());
            final List<String> added = new ArrayList<String>();
            for (IStoreEvent event : events.ofType(StoreEventTypes.OBJECT_ADDED)) {
                // Serialized bytes are turned into strings so that the lists compare by content
                // rather than by array identity.
                added.add(Arrays.toString(((RogPacketMessage) ((StoreObjectEvent) event).getObject()).serializeToByteArray()));
            }
            assertEquals(Arrays.asList(Arrays.toString(message("c1").serializeToByteArray()), Arrays.toString(message("c2").serializeToByteArray()),
                    Arrays.toString(message("c3").serializeToByteArray())), added);

            // Kills the child without letting it close, so a must find out through the lost
            // connection and take over.
            primary.destroyForcibly().waitFor();
            await(() -> a.getRole() == Role.Primary, "the survivor to take over");
            assertEquals(3, a.size());
            a.put(message("c4"));
            // The child committed twice (c1 and c2 together, then c3), so the survivor's first
            // commit is transaction 3.
            assertEquals(3, a.commit(null).getTransactionId());
            assertEquals(4, a.size());
            a.close(0);
        } finally {
            // Also runs when an assertion fails; the child otherwise sleeps forever and would
            // outlive the test.
            primary.destroyForcibly();
        }
    }

    private static String read(File file) {
        // Reads the whole file again on each poll, and wraps I/O errors unchecked so read can be
        // used inside a BooleanSupplier.
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
