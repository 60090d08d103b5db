/*
 * Tests inter-cluster replication between a Sender store binding and a StandaloneReceiver binding
 * of the same store, "icrStore", over TCP on a free loopback port. The store helper saves an ICR
 * descriptor for each binding and creates the binding, which the test may open at once or later.
 * Tests then commit on the sender and watch both sides' events, sizes and stats. They cover
 * completion once the receiver acks, a receiver that opens late, quorum 1 with a one-commit
 * backlog, and a sender that cannot reach any receiver.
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

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

import com.prilavia.ods.IStoreBinding.InterClusterReplicationRole;
import com.prilavia.ods.impl.StoreObjectEvent;
import com.prilavia.rog.impl.RogPacketMessage;

public class StoreICRTest {

    /**
     * Each side gets its own event collector, so assertions can tell sender events from receiver
     * events.
     */
    private final Events senderEvents = new Events(), receiverEvents = new Events();
    /**
     * Bindings in creation order; each test creates the receiver before the sender, so walking the
     * list backwards reaches the sender first.
     */
    private final List<IStoreBinding> bindings = new ArrayList<IStoreBinding>();
    /**
     * One url per test instance: JUnit creates a fresh instance for each test, so every test picks
     * its own port, shared by its receiver and sender.
     */
    private String url;
    /**
     * Counter that keeps ICR descriptor names and binding names distinct within a test.
     */
    private int stores;

    @After
    public void closeBindings() {
        // senders first, so no sender sees its receiver go
        for (int i = bindings.size() - 1; i >= 0; i--) {
            bindings.get(i).close(0);
        }
    }

    /**
     * Polls every 5 ms for up to 5 seconds, then asserts the condition one last time, so a timeout
     * fails the test instead of passing silently.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** A store of the given ICR role at this test's url (a free loopback port). */
    private IStoreBinding store(InterClusterReplicationRole role, Events events, boolean open, String... props) throws Exception {
        if (url == null) {
            // Binding port 0 lets the operating system choose a free port; the socket is closed
            // again right away, so the receiver can bind that port.
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                url = "tcp://127.0.0.1:" + socket.getLocalPort();
            }
        }
        // The nanoTime and counter make the saved ICR descriptor name unique, so earlier saves in
        // the shared repository are not reused.
        final String icrName = "icr-" + System.nanoTime() + "-" + stores++;
        final StoreInterClusterReplicatorDescriptor icr = StoreInterClusterReplicatorDescriptor.create(icrName, role, url);
        final StoreDescriptor store = StoreDescriptor.create("icrStore").setInterClusterReplicator(icrName);
        // Props come as name/value pairs: "quorum" and "backlog" go to the store descriptor, and
        // any other name becomes an ICR property such as "connectTimeout".
        for (int i = 0; i < props.length; i += 2) {
            if (props[i].equals("quorum")) {
                store.setInterClusterReplicationQuorum(Integer.parseInt(props[i + 1]));
            } else if (props[i].equals("backlog")) {
                store.setMaxInterClusterReplicationSyncBacklog(Integer.parseInt(props[i + 1]));
            } else {
                icr.setProperty(props[i], props[i + 1]);
            }
        }
        icr.save();
        // The counter has already been incremented, so the first call names its descriptor
        // "icr-<time>-0" and its binding "StandaloneReceiver-1".
        final IStoreBinding binding = StoreBinding.create(role + "-" + stores, store, events, 0);
        // The binding is recorded before open, so closeBindings also closes one whose open throws.
        bindings.add(binding);
        if (open) {
            binding.open();
        }
        return binding;
    }

    private static void assertObjectEvent(Events events, short type, int index, RogPacketMessage expected) {
        // Takes the index-th event of the given type and compares its object with the expected one
        // by oid and by serialized bytes.
        final IStoreObject object = ((StoreObjectEvent) events.ofType(type).get(index)).getObject();
        assertEquals(expected.getOid(), object.getOid());
        assertArrayEquals(expected.serializeToByteArray(), ((RogPacketMessage) object).serializeToByteArray());
    }

    @Test
    public void commitsCrossFromTheSenderToTheReceiver() throws Exception {
        final IStoreBinding receiver = store(InterClusterReplicationRole.StandaloneReceiver, receiverEvents, true);
        final IStoreBinding sender = store(InterClusterReplicationRole.Sender, senderEvents, true);
        final RogPacketMessage a = message("a"), b = message("b");
        sender.put(a).put(b).commit(null);
        // with the default quorum (2) the commit completes once the receiver has acked it
        waitFor(() -> senderEvents.ofType(StoreEventTypes.COMMIT_COMPLETION).size() == 1);
        assertEquals(2, receiver.size());
        assertObjectEvent(receiverEvents, StoreEventTypes.OBJECT_ADDED, 0, a);
        assertObjectEvent(receiverEvents, StoreEventTypes.OBJECT_ADDED, 1, b);

        // a2 has a's oid, so on the receiver it arrives as an update of a rather than as a new
        // object.
        final RogPacketMessage a2 = message(a.getOid(), "a2");
        sender.put(a2).remove(b).commit(null);
        waitFor(() -> senderEvents.ofType(StoreEventTypes.COMMIT_COMPLETION).size() == 2);
        // Removing b leaves only a2, so the size falls from 2 to 1.
        assertEquals(1, receiver.size());
        assertObjectEvent(receiverEvents, StoreEventTypes.OBJECT_UPDATED, 0, a2);
        assertObjectEvent(receiverEvents, StoreEventTypes.OBJECT_REMOVED, 0, b);
        assertArrayEquals(a2.serializeToByteArray(), ((RogPacketMessage) receiver.get(a.getOid())).serializeToByteArray());

        assertEquals(InterClusterReplicationRole.Sender, sender.getInterClusterReplicationRole());
        assertEquals(InterClusterReplicationRole.StandaloneReceiver, receiver.getInterClusterReplicationRole());
        assertNotNull(sender.getICRSender());
        assertNull(receiver.getICRSender());
        assertSame(sender.getICRSender().getStats(), sender.getStats().getICRSenderStats());
        assertEquals(2, sender.getStats().getICRSenderStats().getNumCommits());
        // Four recorded operations: puts of a and b in the first commit, then the update to a2 and
        // the removal of b in the second.
        assertEquals(4, sender.getICRSender().getStats().getNumPutsRecorded() + sender.getICRSender().getStats().getNumUpdatesRecorded()
                + sender.getICRSender().getStats().getNumRemovesRecorded());
        assertEquals(2, receiver.getStats().getNumCommitsReceived());
        final StringBuilder report = new StringBuilder();
        Thread.sleep(2);
        sender.getStats().get(report);
        assertFalse(report.toString().contains("<No ICR Sender>"));
    }

    @Test
    public void aReceiverComingUpAfterTheSenderGetsTheCommits() throws Exception {
        final IStoreBinding receiver = store(InterClusterReplicationRole.StandaloneReceiver, receiverEvents, false);
        final IStoreBinding sender = store(InterClusterReplicationRole.Sender, senderEvents, true);
        final RogPacketMessage a = message("a");
        sender.put(a).commit(null);
        Thread.sleep(200);
        // With the default quorum the commit cannot complete while the receiver is not yet open,
        // so no completion arrives within 200 ms.
        assertTrue(senderEvents.ofType(StoreEventTypes.COMMIT_COMPLETION).isEmpty());
        receiver.open();
        waitFor(() -> senderEvents.ofType(StoreEventTypes.COMMIT_COMPLETION).size() == 1);
        // The commit is delivered once the receiver opens, and it completes without an exception.
        assertNull(((IStoreCommitCompletionEvent) senderEvents.ofType(StoreEventTypes.COMMIT_COMPLETION).get(0)).getException());
        assertObjectEvent(receiverEvents, StoreEventTypes.OBJECT_ADDED, 0, a);
    }

    @Test
    public void withQuorumOneCommitsCompleteAtOnceUntilTheBacklogIsFull() throws Exception {
        final IStoreBinding receiver = store(InterClusterReplicationRole.StandaloneReceiver, receiverEvents, false);
        final IStoreBinding sender = store(InterClusterReplicationRole.Sender, senderEvents, true, "quorum", "1", "backlog", "1");
        sender.put(message("a")).commit(null);
        // With quorum 1 the commit completes without an ack, so the completion event is there as
        // soon as commit returns, without waiting.
        assertEquals(1, senderEvents.ofType(StoreEventTypes.COMMIT_COMPLETION).size());
        // the first commit is not acked yet, so the second one waits
        final Thread second = new Thread(() -> {
            try {
                sender.put(message("b")).commit(null);
            } catch (OdsException e) {
                throw new RuntimeException(e);
            }
        });
        second.start();
        second.join(200);
        // The first commit is still unacked and the backlog of 1 is full, so the second commit
        // blocks inside commit until the receiver opens.
        assertTrue(second.isAlive());
        receiver.open();
        second.join(5000);
        // Opening the receiver acks the backlog and releases the blocked commit, so both
        // completions are present.
        assertEquals(2, senderEvents.ofType(StoreEventTypes.COMMIT_COMPLETION).size());
        waitFor(() -> receiver.size() == 2);
    }

    @Test
    public void aSenderThatCannotReachTheReceiverFails() throws Exception {
        try {
            // With a connect timeout of 0 and no receiver listening, open is expected to throw.
            store(InterClusterReplicationRole.Sender, senderEvents, true, "connectTimeout", "0");
            fail("opened without a receiver");
        } catch (OdsException expected) {
        }
        // With a 100 ms connect timeout, open succeeds, and the failure shows up later as a
        // binding failure event.
        final IStoreBinding sender = store(InterClusterReplicationRole.Sender, senderEvents, true, "connectTimeout", "100");
        sender.put(message("a")).commit(null);
        waitFor(() -> senderEvents.ofType(StoreEventTypes.BINDING_FAILED).size() == 1);
        waitFor(() -> senderEvents.ofType(StoreEventTypes.COMMIT_COMPLETION).size() == 1);
        // The pending commit completes, but it carries the failure as its exception.
        assertNotNull(((IStoreCommitCompletionEvent) senderEvents.ofType(StoreEventTypes.COMMIT_COMPLETION).get(0)).getException());
    }

}
