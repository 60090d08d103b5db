/*
 * Tests store bindings: in-memory puts and commits, savepoints and rollback, event sources,
 * recovery from a RogLog persister, startup expectations with log repair, and getters and stats.
 * Every binding in a test reports to the same Events recorder, so assertions filter the shared
 * list by event type. Persisted stores save their persister descriptor under a per-test temporary
 * folder. Reopening with the same member name and descriptor reads the same log back. Entry and
 * commit counts come from the binding's stats.
 */
package com.prilavia.ods;

import static com.prilavia.rog.impl.TestMessages.message;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.prilavia.ods.IStoreBinding.Role;
import com.prilavia.ods.IStoreBinding.StartupExpectation;
import com.prilavia.ods.IStoreBinding.State;
import com.prilavia.ods.impl.StoreBindingFailedEvent;
import com.prilavia.ods.impl.StoreBindingRoleChangedEvent;
import com.prilavia.ods.impl.StoreObjectEvent;
import com.prilavia.rog.impl.RogPacketMessage;
import com.prilavia.rog.log.RogLog;

public class StoreBindingTest {

    /**
     * JUnit gives each test a fresh temporary root and deletes it afterwards, so logs never carry
     * over between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit creates a new test instance per method, so each test starts with an empty recorder.
     */
    private final Events events = new Events();

    /**
     * Recovered objects are new instances, so they are compared by oid and serialized bytes rather
     * than by identity.
     */
    private static void assertContent(RogPacketMessage expected, IStoreObject actual) {
        assertNotNull(actual);
        assertEquals(expected.getOid(), actual.getOid());
        assertArrayEquals(expected.serializeToByteArray(), ((RogPacketMessage) actual).serializeToByteArray());
    }

    private IStoreBinding open(String member, StoreDescriptor descriptor) throws OdsException {
        final IStoreBinding binding = StoreBinding.create(member, descriptor, events, 0);
        binding.open();
        return binding;
    }

    /** A store whose descriptor names a RogLog persister under a temporary store root. */
    private StoreDescriptor persistedStore(String name, String... props) throws Exception {
        final StorePersisterDescriptor persister = StorePersisterDescriptor.create(name + "-persister");
        persister.setProperty("storeRoot", tmp.getRoot().getPath()).setProperty("initialLogLength", "1m");
        for (int i = 0; i < props.length; i += 2) {
            persister.setProperty(props[i], props[i + 1]);
        }
        persister.save();
        return StoreDescriptor.create(name).setPersister(persister.getName());
    }

    private static long entriesSent(IStoreBinding binding) {
        return binding.getStats().getNumCommitEntriesSent();
    }

    @Test
    public void inMemoryStoreChangesAndCommits() throws Exception {
        final IStoreBinding binding = open("mem", StoreDescriptor.create("memStore"));
        final RogPacketMessage a = message("a"), b = message("b");
        // Putting a twice still leaves 2 objects, but each put becomes its own entry, so the
        // commit sends 3.
        binding.put(a).put(b).put(a);
        assertEquals(2, binding.size());
        assertSame(a, binding.get(a.getOid()));
        final IStoreCommitCompletionEvent first = binding.commit(binding.createCommitCompletionEvent());
        assertEquals(1, first.getTransactionId());
        assertNull(first.getException());
        assertEquals(3, entriesSent(binding));

        // A remove and a send are entries too, so this commit raises the count from 3 to 5.
        binding.remove(b).send(message("sent"));
        assertNull(binding.get(b.getOid()));
        assertEquals(1, binding.size());
        // The explicit form sets the transaction id to 10, with 9 given as the stable id.
        assertEquals(10, binding.commit(10, 9, null, 0).getTransactionId());
        assertEquals(5, entriesSent(binding));

        // the long form sends messages[0..count) after the change set
        binding.put(message("c"));
        final IStoreCommitCompletionEvent completion = binding.createCommitCompletionEvent();
        final IStoreObject[] messages = {message("m1"), message("m2"), message("not sent")};
        // With a count of 2, only m1 and m2 are sent after the put of c, giving 5+3=8 entries. The
        // completion that was passed in is the one returned.
        assertSame(completion, binding.commit(20, 19, messages, 2, completion, 0));
        assertEquals(20, completion.getTransactionId());
        assertEquals(8, entriesSent(binding));
        // A commit with nothing pending still takes the next id, 21, and counts as the fourth
        // commit (ids 1, 10, 20, 21), while sending no entries.
        assertEquals(21, binding.commit(null).getTransactionId());
        assertEquals(8, entriesSent(binding));
        assertEquals(4, binding.getStats().getNumCommitsSent());
        assertEquals(2, binding.size());

        binding.close(0);
        assertEquals(State.Closed, binding.getState());
        // Once closed, the binding rejects changes with IllegalStateException.
        try {
            binding.put(message("late"));
            fail("put on a closed binding");
        } catch (IllegalStateException expected) {
        }
    }

    @Test
    public void savepointsAndRollbacksUndoExactlyTheLaterChanges() throws Exception {
        final IStoreBinding binding = open("sp", StoreDescriptor.create("spStore"));
        final RogPacketMessage a = message("a"), b = message("b");
        binding.put(a).put(b);
        binding.commit(null);
        final long committedEntries = entriesSent(binding);

        // a2 shares a's oid, so putting it replaces a in the store.
        final RogPacketMessage c = message("c"), a2 = message(a.getOid(), "a2");
        binding.put(c);
        // The first savepoint of the transaction is numbered 1.
        final int savepoint = binding.createSavepoint();
        assertEquals(1, savepoint);
        assertEquals(savepoint, binding.getLastSavepoint());
        // After a2 replaces a, b is removed and d is added, so the objects are a2, c and d, a size
        // of 3; the send does not change the size.
        binding.put(a2).remove(b).put(message("d")).send(message("e"));
        assertEquals(3, binding.size());
        // Rolling back to the savepoint undoes every change after it but keeps c. The store again
        // holds the original instances a, b and c, still 3 objects.
        binding.rollback(savepoint);
        assertEquals(3, binding.size());
        assertSame(a, binding.get(a.getOid()));
        assertSame(b, binding.get(b.getOid()));
        assertSame(c, binding.get(c.getOid()));
        assertEquals(savepoint, binding.getLastSavepoint());

        // A rollback with no argument drops the whole uncommitted change set, including c, so the
        // next commit sends nothing.
        binding.rollback();
        assertEquals(2, binding.size());
        assertNull(binding.get(c.getOid()));
        binding.commit(null);
        assertEquals(committedEntries, entriesSent(binding));

        binding.put(c).createSavepoint();
        binding.remove(a);
        // Only the remove came after the savepoint, so the put of c survives as the one entry of
        // this commit.
        binding.rollback(binding.getLastSavepoint());
        binding.commit(null);
        assertEquals(committedEntries + 1, entriesSent(binding));
        assertSame(a, binding.get(a.getOid()));
        binding.close(0);
    }

    @Test
    public void eventsHaveTheBindingAsSource() throws Exception {
        final IStoreBinding binding = open("ev", StoreDescriptor.create("evStore"));
        // Events name the underlying binding as their source, not the wrapper returned by create.
        final IStoreBinding core = ((StoreBinding) binding).getUnderlyingBinding();
        // Opening the binding raises a role change to Primary.
        assertEquals(Role.Primary, ((StoreBindingRoleChangedEvent) events.ofType(StoreEventTypes.BINDING_ROLE_CHANGED).get(0)).getRole());

        binding.put(message("a"));
        final IStoreCommitCompletionEvent completion = binding.commit(null);
        final List<IStoreEvent> completions = events.ofType(StoreEventTypes.COMMIT_COMPLETION);
        assertEquals(1, completions.size());
        // The completion that commit returns is the same object dispatched as the event.
        assertSame(completion, completions.get(0));
        assertSame(core, completion.getSource());

        binding.put(message("b"));
        // This in-memory commit completes synchronously, so the flag suppresses its completion
        // event and the count stays at 1.
        final IStoreCommitCompletionEvent quiet = binding.commit(2, 1, null,
                IStoreBinding.SUPPRESS_COMPLETION_EVENT_DISPATCH_IF_SYNC_COMPLETION);
        assertEquals(2, quiet.getTransactionId());
        assertEquals(1, events.ofType(StoreEventTypes.COMMIT_COMPLETION).size());

        // Closing with NO_COMMIT_COMPLETIONS raises no further completion event.
        binding.close(IStoreBinding.NO_COMMIT_COMPLETIONS);
        assertEquals(1, events.ofType(StoreEventTypes.COMMIT_COMPLETION).size());

        final IStoreBinding failing = open("ev2", StoreDescriptor.create("evStore"));
        final Exception cause = new Exception("broken");
        // fail raises one BINDING_FAILED event carrying the given cause, while the binding reaches
        // Closed later; the loop waits up to about five seconds for that.
        failing.fail(cause);
        final List<IStoreEvent> failed = events.ofType(StoreEventTypes.BINDING_FAILED);
        assertEquals(1, failed.size());
        assertSame(cause, ((StoreBindingFailedEvent) failed.get(0)).getException());
        assertSame(((StoreBinding) failing).getUnderlyingBinding(), failed.get(0).getSource());
        for (int i = 0; i < 500 && failing.getState() != State.Closed; i++) {
            Thread.sleep(10);
        }
        assertEquals(State.Closed, failing.getState());
    }

    @Test
    public void persistedStoreRecoversCommittedObjects() throws Exception {
        final StoreDescriptor descriptor = persistedStore("pStore");
        IStoreBinding binding = open("p1", descriptor);
        assertTrue(binding.getPersister() instanceof RogLog);
        final RogPacketMessage a = message("a"), b = message("b"), c = message("c");
        binding.put(a).put(b).put(c);
        // Commit 1 adds a, b and c. Commit 2 removes b, updates a to a2 and sends a message.
        // Commit 3 keeps only x, because the changes after the savepoint are rolled back. The last
        // put is never committed, so it is not recovered.
        binding.commit(null);
        final RogPacketMessage a2 = message(a.getOid(), "a2"), x = message("x");
        binding.remove(b).put(a2).send(message("sent"));
        binding.commit(null);
        binding.put(x);
        final int savepoint = binding.createSavepoint();
        binding.put(message("rolled back")).remove(c);
        binding.rollback(savepoint);
        binding.commit(null);
        binding.put(message("uncommitted"));
        binding.close(0);

        // The recorder is cleared so the counts below cover only what replay raises on reopen.
        events.events.clear();
        binding = open("p1", descriptor);
        assertEquals(3, binding.size());
        assertContent(a2, binding.get(a.getOid()));
        assertContent(c, binding.get(c.getOid()));
        assertContent(x, binding.get(x.getOid()));
        assertNull(binding.get(b.getOid()));
        // Replay raises 4 adds (a, b, c, x), 1 update (a2) and 1 remove (b), leaving a2, c and x
        // in the store.
        assertEquals(4, events.ofType(StoreEventTypes.OBJECT_ADDED).size());
        assertEquals(1, events.ofType(StoreEventTypes.OBJECT_UPDATED).size());
        // The update event carries the instance that now sits in the store.
        assertSame(binding.get(a.getOid()), ((StoreObjectEvent) events.ofType(StoreEventTypes.OBJECT_UPDATED).get(0)).getObject());
        assertEquals(1, events.ofType(StoreEventTypes.OBJECT_REMOVED).size());
        // transaction ids go on from the log
        assertEquals(4, binding.commit(null).getTransactionId());
        binding.close(0);
    }

    /**
     * An unmet startup expectation throws OdsExpectationNotMetException and leaves the binding
     * Closed; close is still called on it afterwards.
     */
    private void assertOpenFails(StoreDescriptor descriptor, StartupExpectation expectation, Enum<?> value) throws Exception {
        final IStoreBinding binding = StoreBinding.create("x1", descriptor, events, 0);
        try {
            binding.open(Collections.<StartupExpectation, Enum<?>>singletonMap(expectation, value));
            fail("open with unmet expectation " + expectation + "=" + value);
        } catch (OdsExpectationNotMetException expected) {
        }
        assertEquals(State.Closed, binding.getState());
        binding.close(0);
    }

    @Test
    public void openExpectationsAndLogRepair() throws Exception {
        final StoreDescriptor descriptor = persistedStore("xStore", "autoRepair", "true", "txnIntegrityCheck", "false");
        IStoreBinding binding = StoreBinding.create("x1", descriptor, events, 0);
        // The log-empty expectation holds here because the temporary store root is fresh.
        binding.open(Collections.<StartupExpectation, Enum<?>>singletonMap(StartupExpectation.LogEmptiness,
                IStorePersister.LogEmptinessExpectation.Empty));
        final RogPacketMessage a = message("a");
        binding.put(a);
        binding.commit(null);
        // The log size after the first commit marks where the second commit begins.
        final long endOfFirstCommit = ((RogLog) binding.getPersister()).getSize();
        binding.put(message("b")).put(message("c"));
        binding.commit(null);
        // The second commit holds two entries of the same shape, so half of what it adds to the
        // log is taken as one entry's length.
        final long entryLength = (((RogLog) binding.getPersister()).getSize() - endOfFirstCommit) / 2;
        binding.close(0);

        // After two commits the log is no longer empty, and the binding does not open in the
        // Backup role, so both expectations fail.
        assertOpenFails(descriptor, StartupExpectation.LogEmptiness, IStorePersister.LogEmptinessExpectation.Empty);
        assertOpenFails(descriptor, StartupExpectation.Role, Role.Backup);

        // cut the log inside the second commit's second entry: the repaired log ends with a partial commit
        try (RandomAccessFile file = new RandomAccessFile(new File(tmp.getRoot(), "x1.log"), "rw")) {
            // The log is cut 10 bytes into the second commit's second entry. Its first entry stays
            // whole but the commit is incomplete.
            file.setLength(endOfFirstCommit + entryLength + 10);
        }
        binding = StoreBinding.create("x1", descriptor, events, 0);
        binding.open(Collections.<StartupExpectation, Enum<?>>singletonMap(StartupExpectation.Role, Role.Primary));
        // Opening with autoRepair raises one repair event, and only the first commit's object is
        // recovered.
        assertEquals(1, events.ofType(StoreEventTypes.TRANSACTION_LOG_REPAIRED).size());
        assertEquals(1, binding.size());
        assertContent(a, binding.get(a.getOid()));
        // a commit after the partial one: the partial one stays out
        final RogPacketMessage d = message("d");
        binding.put(d);
        binding.commit(null);
        binding.close(0);
        // After the reopen the store holds a and d. The b from the partial commit stays excluded
        // even though its entry was complete.
        binding = open("x1", descriptor);
        assertEquals(2, binding.size());
        assertContent(d, binding.get(d.getOid()));
        binding.close(0);
    }

    @Test
    public void gettersAndStats() throws Exception {
        final IStoreBinding memory = StoreBinding.create("g1", StoreDescriptor.create("gStore"), events, 0);
        // A binding is in the Opening state between create and open.
        assertEquals(State.Opening, memory.getState());
        memory.open();
        assertEquals(State.Open, memory.getState());
        assertEquals(Role.Primary, memory.getRole());
        assertEquals(1, memory.getMemberCount());
        assertFalse(memory.isPersistenceQuorumMet());
        assertNull(memory.getPersister());
        assertNull(memory.getTransactionLog());
        memory.close(0);

        final StoreDescriptor descriptor = persistedStore("hStore");
        // With a quorum of 1 and a persister configured, the quorum counts as met once the binding
        // is open.
        descriptor.setPersistenceQuorum(1);
        final IStoreBinding persisted = open("h1", descriptor);
        assertTrue(persisted.isPersistenceQuorumMet());
        assertNotNull(persisted.getPersister());
        // The persister and the transaction log are the same object.
        assertSame(persisted.getPersister(), persisted.getTransactionLog());
        persisted.put(message("a")).put(message("b"));
        persisted.commit(null);
        final IStoreBindingStats stats = persisted.getStats();
        assertEquals(1, stats.getNumCommitsSent());
        assertEquals(2, stats.getPersisterStats().getNumPutsRecorded());
        // reports in a row give figures, also when two come within one millisecond
        for (int i = 0; i < 10; i++) {
            final StringBuilder sb = new StringBuilder();
            stats.get(sb);
            // Each report must contain the state, the size and the persister's put figures.
            assertTrue(sb.toString(), sb.toString().contains("state=Open size=2"));
            assertTrue(sb.toString(), sb.toString().contains("[Persister]\nPut {2("));
        }
        persisted.close(0);
    }
}
