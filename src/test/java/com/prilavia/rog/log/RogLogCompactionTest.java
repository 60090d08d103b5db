/*
 * Exercises log compaction on a RogLog, checking that the live log keeps each live object's latest
 * state and that no committed change is lost. The commit helper writes commit entries and mirrors
 * their effect in the live map, which the assertions compare against what a reader, the compacted
 * log and a store binding give back. Compactions are started by a size threshold, on open, by
 * schedule, by hand, and while a commit is being written. The tests also cover a failed run, the
 * write-time trace, the raw and compacting readers, and CDC across logs. Log events reach the
 * events list through the handler that open installs.
 */
package com.prilavia.rog.log;

import static com.prilavia.rog.impl.TestMessages.message;
import static com.prilavia.rog.log.TestLogs.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eaio.uuid.UUID;
import com.prilavia.event.Event;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.ods.IStoreBinding.Operation;
import com.prilavia.ods.IStoreReader;
import com.prilavia.ods.StoreBinding;
import com.prilavia.ods.StoreCommitEntry;
import com.prilavia.ods.StoreDescriptor;
import com.prilavia.ods.StoreEventTypes;
import com.prilavia.ods.StorePersisterDescriptor;
import com.prilavia.ods.impl.StorePersisterCompactionCompletedEvent;
import com.prilavia.ods.impl.StorePersisterCompactionErrorEvent;
import com.prilavia.ods.impl.StorePersisterCompactionStartedEvent;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.rog.impl.RogPacketMessage;
import com.prilavia.rog.impl.RogPacketMessageFactory;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlLinkedHashMap;

public class RogLogCompactionTest {

    /**
     * Each test gets a fresh temporary directory, which is deleted afterwards; root is the store
     * folder created inside it.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;
    /**
     * One entry is reused for every change that commit writes: init overwrites all of its fields
     * each time.
     */
    private final StoreCommitEntry entry = StoreCommitEntry.create();
    /**
     * Incremented once per commit, so the first commit is transaction 1, and each commit's stable
     * transaction id is txid - 1.
     */
    private long txid;
    /** The live objects as committed: id to content. */
    private final Map<UUID, String> live = new LinkedHashMap<UUID, String>();
    /**
     * Events are appended from the log's handler, which can run on the compactor thread, so both
     * writers and eventTypes lock on this list.
     */
    private final List<Event> events = new ArrayList<Event>();

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("store");
    }

    /**
     * The handler is set before open so that events from a compaction run during open, as with
     * compactOnStart, are recorded too.
     */
    private RogLog open(String name, Properties props) throws Exception {
        final RogLog log = RogLog.create(name, props);
        log.setEventHandler(event -> {
            synchronized (events) {
                events.add(event);
            }
        });
        log.open();
        return log;
    }

    /**
     * Reverses TestMessages.message: the object's packet body bytes are copied out and decoded as
     * UTF-8.
     */
    static String content(Object object) {
        final IOElasticBuffer body = ((PktPacket) ((RogPacketMessage) object).getMessage()).getBody().getBuffer();
        final byte[] bytes = new byte[body.getLength()];
        body.getBackingBufferUnsafe().getBytes(body.getOffset(), bytes, 0, bytes.length);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Writes one commit of (operation, id or null for a new object, content) triples; returns the ids. */
    private UUID[] commit(RogLog log, Object... changes) {
        txid++;
        // One id per triple: six arguments, for example, give two ids.
        final UUID[] ids = new UUID[changes.length / 3];
        for (int i = 0; i < changes.length; i += 3) {
            final Operation op = (Operation) changes[i];
            // A null id makes a message with a new oid, while a given id reuses it, so that Update
            // and Remove act on an earlier object.
            final RogPacketMessage object = message((UUID) changes[i + 1], (String) changes[i + 2]);
            ids[i / 3] = object.getOid();
            // Only the first triple starts the transaction and only the last ends it; with three
            // triples (nine arguments), i = 0 starts it and i = 6 = 9 - 3 ends it.
            entry.init(op, object.getOid(), object.getOfid(), object.getObjectType(), txid, txid - 1, 0, object, object.getContentEncodingType(), i == 0,
                    i == changes.length - 3);
            log.writeCommitEntry(entry.serializedObject, false);
            // The live map follows the operation: Remove drops the id, Put and Update store the
            // new content, and Send leaves the live state unchanged.
            if (op == Operation.Remove) {
                live.remove(object.getOid());
            } else if (op != Operation.Send) {
                live.put(object.getOid(), (String) changes[i + 2]);
            }
        }
        return ids;
    }

    /** Commits: Put a, Put b; Update a, Remove b, Send s. Returns a's id. */
    private UUID twoCommits(RogLog log) {
        // After both commits the live map holds only a with "a2": b was removed and s was only
        // sent.
        final UUID[] ab = commit(log, Operation.Put, null, "a1", Operation.Put, null, "b1");
        commit(log, Operation.Update, ab[0], "a2", Operation.Remove, ab[1], "b1", Operation.Send, null, "s");
        return ab[0];
    }

    /** The objects a reader of the log recovers: id to content. */
    private static Map<UUID, String> recover(RogLog log) throws Exception {
        // Replays every entry from the start of the log: Put and Update set the content, Remove
        // drops the id, and Send is ignored.
        final Map<UUID, String> objects = new HashMap<UUID, String>();
        final IStoreReader.IterativeReader reader = log.iterativeReader(0);
        for (StoreCommitEntry e; (e = reader.next()) != null;) {
            if (e.operation == Operation.Put || e.operation == Operation.Update) {
                // The message is deserialized from a packet built over the body region of the
                // entry's serialized object, not from the whole entry.
                final PktPacket body = PktFactory.getInstance().createPacket(e.serializedObject.getBody().getBuffer().getBackingBufferUnsafe(),
                        e.serializedObject.getBody().getBuffer().getOffset(), e.serializedObject.getBody().getBuffer().getLength(), false);
                objects.put(e.oid, content(RogPacketMessage.create().deserializeFromPacket(body)));
            } else if (e.operation == Operation.Remove) {
                objects.remove(e.oid);
            }
        }
        reader.close();
        return objects;
    }

    /** Checks that a reopened log, and a store binding over it, recover the live objects. */
    private void assertRecovered(String name) throws Exception {
        // Reopened with the default properties, so no compaction is configured for this check.
        final RogLog log = RogLog.create(name, props(root));
        log.open();
        assertEquals(name, live, recover(log));
        log.close();
        // The persister points at the same store root, so the binding named after the log reads
        // the files checked above.
        final StorePersisterDescriptor persister = StorePersisterDescriptor.create(name + "-persister");
        persister.setProperty("storeRoot", root.getPath()).setProperty("initialLogLength", "1m");
        persister.save();
        final IStoreBinding binding = StoreBinding.create(name, StoreDescriptor.create(name + "Store").setPersister(persister.getName()), event -> {}, 0);
        binding.open();
        assertEquals(name, live.size(), binding.size());
        // Every live object must be found by id in the binding with the same content.
        for (Map.Entry<UUID, String> object : live.entrySet()) {
            assertEquals(name, object.getValue(), content(binding.get(object.getKey())));
        }
        binding.close(0);
    }

    /** The entries of a log file. */
    private static List<RogLogReader.Entry> entries(RogLogReader reader) throws Exception {
        // Reads until next returns null, then closes the reader.
        final List<RogLogReader.Entry> entries = new ArrayList<RogLogReader.Entry>();
        for (RogLogReader.Entry e; (e = reader.next()) != null;) {
            entries.add(e);
        }
        reader.close();
        return entries;
    }

    /**
     * Checks that the live log holds the latest state of each live object as of the compaction's
     * start, as puts, followed by the given number of entries written since, and that these give
     * the live objects.
     */
    private void assertCompacted(RogLog log, int written) throws Exception {
        // createReader with no argument reads the live log, that is, the one the last compaction
        // wrote.
        final List<RogLogReader.Entry> entries = entries(log.createReader());
        final Map<UUID, String> held = new HashMap<UUID, String>();
        for (int i = 0; i < entries.size(); i++) {
            final RogLogReader.Entry e = entries.get(i);
            // The first size - written entries are the compaction's output: each must be a Put,
            // and held.put returning null shows that no id appears twice.
            if (i < entries.size() - written) {
                assertEquals(Operation.Put, e.getOperation());
                assertEquals(null, held.put(e.getObjectId(), content(e.getObject())));
            } else if (e.getOperation() == Operation.Remove) {
                held.remove(e.getObjectId());
            } else if (e.getOperation() != Operation.Send) {
                held.put(e.getObjectId(), content(e.getObject()));
            }
        }
        assertEquals(live, held);
    }

    /**
     * Returns a snapshot taken under the same lock the handlers use.
     */
    private List<Short> eventTypes() {
        synchronized (events) {
            final List<Short> types = new ArrayList<Short>();
            for (Event e : events) {
                types.add(e.getType());
            }
            return types;
        }
    }

    @Test
    public void thresholdCompactionKeepsLatestLiveStateAndScavenges() throws Exception {
        // A 2k threshold lets a compaction start once the log reaches 2048 bytes.
        final RogLog log = open("thr", props(root, "compaction.compactionThreshold", "2k"));
        final UUID a = twoCommits(log);
        commit(log, Operation.Put, null, "c1");
        // Keeps updating a with "a3", "a4" and so on until the compactor leaves NotStarted, that
        // is, until the log has grown past the threshold.
        for (int i = 0; log.getCompactor().getState() == RogLogCompactor.State.NotStarted; i++) {
            commit(log, Operation.Update, a, "a" + (i + 3));
        }
        log.getCompactor().waitForCompactionToComplete();
        // Log 0 is thr.log, and the first compaction writes log 1 as thr.1.log.
        assertEquals(1, log.getMetadata().getLiveLogNumber());
        assertEquals(new File(root, "thr.1.log"), log.getLogFile());
        // Exactly one entry is expected after the compacted puts.
        assertCompacted(log, 1);
        // The size is read before close so it can be compared with the completed event's new log
        // size.
        final long size = log.getSize();
        // close waits for the compactor thread, which then has sent its events and scavenged
        log.close();
        assertEquals(Arrays.asList(StoreEventTypes.LOG_COMPACTION_STARTED, StoreEventTypes.LOG_COMPACTION_COMPLETED), eventTypes());
        final StorePersisterCompactionStartedEvent started = (StorePersisterCompactionStartedEvent) events.get(0);
        final StorePersisterCompactionCompletedEvent completed = (StorePersisterCompactionCompletedEvent) events.get(1);
        assertEquals(log, started.getPersister());
        // The started event reports a size at or above the 2048-byte threshold, and the completed
        // event reports that same size as the old one.
        assertTrue(started.getLogSize() >= 2048);
        assertEquals(started.getLogSize(), completed.getOldLogSize());
        assertEquals(size, completed.getNewLogSize());
        assertTrue(size < completed.getOldLogSize() / 2);
        assertFalse("old log scavenged", new File(root, "thr.log").exists());

        assertRecovered("thr");
    }

    @Test
    public void compactOnStartScheduledAndManualCompactionsKeepOldLogsWhenScavengeIsDisabled() throws Exception {
        // This first open has no compaction settings; it only writes the data to compact.
        RogLog log = open("trig", props(root));
        twoCommits(log);
        log.close();

        // open returns after the compaction on start
        log = open("trig", props(root, "compaction.compactionThreshold", "100m", "compaction.compactOnStart", "true", "logScavengePolicy", "Disabled"));
        assertEquals(1, log.getMetadata().getLiveLogNumber());
        assertCompacted(log, 0);

        // a scheduled compaction starts at the next commit end
        log.scheduleCompaction();
        // Scheduling does not start a run by itself: the state is still Complete from the
        // compaction during open until the next commit ends.
        assertEquals(RogLogCompactor.State.Complete, log.getCompactor().getState());
        commit(log, Operation.Put, null, "c1");
        log.getCompactor().waitForCompactionToComplete();
        // Each compaction advances the live log number by one: 1 after open, 2 after the scheduled
        // run, and 3 after the manual run below.
        assertEquals(2, log.getMetadata().getLiveLogNumber());
        assertCompacted(log, 1);

        // compact returns the compactor, so the wait can be chained.
        log.getCompactor().compact().waitForCompactionToComplete();
        assertEquals(3, log.getMetadata().getLiveLogNumber());
        assertCompacted(log, 0);
        log.close();
        assertEquals(Arrays.asList(StoreEventTypes.LOG_COMPACTION_STARTED, StoreEventTypes.LOG_COMPACTION_COMPLETED,
                StoreEventTypes.LOG_COMPACTION_STARTED, StoreEventTypes.LOG_COMPACTION_COMPLETED,
                StoreEventTypes.LOG_COMPACTION_STARTED, StoreEventTypes.LOG_COMPACTION_COMPLETED), eventTypes());
        // With scavenging disabled, log 0 (trig.log) and logs 1 to 3 all remain.
        for (String file : new String[] {"trig.log", "trig.1.log", "trig.2.log", "trig.3.log"}) {
            assertTrue(file, new File(root, file).exists());
        }
        assertRecovered("trig");
    }

    @Test
    public void commitsWrittenDuringCompactionAreKept() throws Exception {
        // Runs the same scenario with the threshold trigger enabled, with it disabled, and with
        // every object removed before compaction.
        compactDuringCommit("enabled", props(root, "compaction.compactionThreshold", "100m"), false);
        // a manual compaction while the threshold trigger is disabled (0)
        compactDuringCommit("manual", props(root), false);
        // nothing left to compact, in a log file not allocated in advance
        compactDuringCommit("empty", props(root, "compaction.compactionThreshold", "100m", "initialLogLength", "0"), true);
    }

    // compacts while a commit is written: the compactor thread waits in its started event until then
    private void compactDuringCommit(String name, Properties props, boolean removeAll) throws Exception {
        // The helper runs three times in one test, so the live map is cleared before each fresh
        // log.
        live.clear();
        final CountDownLatch written = new CountDownLatch(1);
        final RogLog log = RogLog.create(name, props);
        // The handler blocks the compactor thread in its started event for up to 5 seconds, until
        // the latch shows that the commit below has been written, so that commit lands while the
        // compaction is under way.
        log.setEventHandler(event -> {
            try {
                if (event.getType() == StoreEventTypes.LOG_COMPACTION_STARTED) {
                    assertTrue(written.await(5, TimeUnit.SECONDS));
                }
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        log.open();
        final UUID a = twoCommits(log);
        // After a is removed nothing is live, so the compaction has no object to keep.
        if (removeAll) {
            commit(log, Operation.Remove, a, "a2");
        }
        log.getCompactor().compact();
        // n counts the entries written during the compaction: 1 when removeAll is set, otherwise
        // 2.
        final int n = (removeAll ? commit(log, Operation.Put, null, "d1") : commit(log, Operation.Update, a, "a3", Operation.Put, null, "d1")).length;
        written.countDown();
        log.getCompactor().waitForCompactionToComplete();
        assertEquals(1, log.getMetadata().getLiveLogNumber());
        // The log must hold the compacted puts followed by all n entries written during the run.
        assertCompacted(log, n);
        log.close();

        assertRecovered(name);
    }

    @Test
    public void compactionErrorIsReportedAndRethrownToALaterWaiter() throws Exception {
        // The live log is renamed to err.away to make it go missing, and renamed back after the
        // failure.
        final File logFile = new File(root, "err.log"), away = new File(root, "err.away");
        final RogLog log = RogLog.create("err", props(root, "compaction.compactionThreshold", "100m"));
        // the live log file goes missing as the first compaction starts
        log.setEventHandler(event -> {
            if (event.getType() == StoreEventTypes.LOG_COMPACTION_STARTED && events.isEmpty()) {
                assertTrue(logFile.renameTo(away));
            }
            synchronized (events) {
                events.add(event);
            }
        });
        log.open();
        twoCommits(log);
        final RogLogCompactor compactor = log.getCompactor().compact();
        // Polls every 10 ms for up to 5 seconds until the run has failed.
        final long deadline = System.currentTimeMillis() + 5000;
        while (compactor.getState() != RogLogCompactor.State.Failed && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        // the run has failed before the wait begins
        try {
            // A wait that begins after the failure must still rethrow the run's
            // FileNotFoundException.
            compactor.waitForCompactionToComplete();
            fail("the failure of the compaction should be rethrown");
        } catch (FileNotFoundException e) {
            // expected
        }
        assertTrue(away.renameTo(logFile));
        // The failed run did not switch logs: the live log is still number 0.
        assertEquals(0, log.getMetadata().getLiveLogNumber());
        commit(log, Operation.Put, null, "c1");
        // The same compactor can run again after a failure; this time it succeeds, with nothing
        // written since it started.
        compactor.compact().waitForCompactionToComplete();
        assertCompacted(log, 0);
        log.close();
        assertEquals(Arrays.asList(StoreEventTypes.LOG_COMPACTION_STARTED, StoreEventTypes.LOG_COMPACTION_ERROR,
                StoreEventTypes.LOG_COMPACTION_STARTED, StoreEventTypes.LOG_COMPACTION_COMPLETED), eventTypes());
        // The second event is the error event, and it carries the persister and the cause.
        final StorePersisterCompactionErrorEvent error = (StorePersisterCompactionErrorEvent) events.get(1);
        assertEquals(log, error.getPersister());
        assertTrue(error.getCause() instanceof FileNotFoundException);
    }

    @Test
    public void compactionTracesItsWriteTime() throws Exception {
        // System.out is saved so it can be restored in the finally block even if the compaction
        // throws.
        final PrintStream out = System.out;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        final RogLog log = open("time", props(root));
        twoCommits(log);
        // The autoflush stream captures everything the compactor prints to standard output while
        // it runs.
        System.setOut(new PrintStream(captured, true));
        try {
            log.getCompactor().compact().waitForCompactionToComplete();
        } finally {
            System.setOut(out);
            log.close();
        }
        // a few entries are written within a second: "WRITE STATS (T) [time=1.2 ms, ..."
        final Matcher m = Pattern.compile("WRITE STATS \\(T\\) \\[time=([-0-9.]+) (\\w+),").matcher(captured.toString());
        assertTrue(captured.toString(), m.find());
        // The time must not be negative, and the unit must be one of ns, us, ms or s.
        assertTrue(m.group(), Double.parseDouble(m.group(1)) >= 0 && Arrays.asList("ns", "us", "ms", "s").contains(m.group(2)));
    }

    @Test(timeout = 60000)
    public void readersGiveTheEntriesOfEachLogFile() throws Exception {
        // Scavenging is disabled so that log 0 can still be read with createReader(0) after the
        // compaction.
        final RogLog log = open("rd", props(root, "logScavengePolicy", "Disabled"));
        final UUID a = twoCommits(log);
        // the compacting reader's table: the last entry of each live object
        final Map<UUID, RogLogReader.Entry> table = new HashMap<UUID, RogLogReader.Entry>();
        final RogLogCompactingReader.ReadHandler handler = new RogLogCompactingReader.ReadHandler() {
            @Override
            public void handleCompacted(RogLogCompactingReader.LogObjectTable objects) throws Exception {
                // Walks the object table from its first element and records each object's last log
                // entry.
                for (UtlLinkedHashMap.FastIterator<RogLogCompactingReader.LogObject> i = objects.fastIterator().toFirst(); i.hasNext();) {
                    final RogLogCompactingReader.LogObject object = i.next().getValue();
                    table.put(object.getOid(), object.getLogEntry().getLogEntry());
                }
            }

            @Override
            public void onWait() {
            }
        };
        final RogLogCompactingReader compacting = RogLogCompactingReader.create(log, handler, Tracer.get("test"));
        // Bounded by the next write pointer, the run ends because it reaches that file position.
        assertEquals(RogLogCompactingReader.RunCompletionReason.MaxFilePointerReached, compacting.run(0, log.getNextWritePointer()));
        compacting.close();
        // with no limit the run ends at the end of the live log, and hands over its table as well
        final Map<UUID, RogLogReader.Entry> limited = new HashMap<UUID, RogLogReader.Entry>(table);
        table.clear();
        final RogLogCompactingReader whole = RogLogCompactingReader.create(log, handler, Tracer.get("test"));
        assertEquals(RogLogCompactingReader.RunCompletionReason.EndOfFile, whole.run());
        whole.close();
        assertEquals(limited.keySet(), table.keySet());
        log.getCompactor().compact().waitForCompactionToComplete();

        final List<RogLogReader.Entry> old = entries(log.createReader(0));
        final Operation[] ops = {Operation.Put, Operation.Put, Operation.Update, Operation.Remove, Operation.Send};
        final String[] contents = {"a1", "b1", "a2", "b1", "s"};
        // Entries start at file position 9, and each later entry starts at the previous one's
        // position plus its size.
        long position = 9;
        assertEquals(5, old.size());
        for (int i = 0; i < 5; i++) {
            final RogLogReader.Entry e = old.get(i);
            assertEquals(ops[i], e.getOperation());
            // The first two entries belong to transaction 1 with stable id 0, and the other three
            // to transaction 2 with stable id 1.
            assertEquals(i < 2 ? 1 : 2, e.getTransactionId());
            assertEquals(i < 2 ? 0 : 1, e.getStableTransactionId());
            assertEquals(4, e.getObjectFactoryId());
            assertEquals(RogPacketMessageFactory.ID_RogPacketMessage, e.getObjectType());
            assertEquals(position, e.getFilePosition());
            assertEquals(contents[i], content(e.getObject()));
            assertEquals(e.getObjectId(), e.getObject().getOid());
            position += e.getSize();
        }
        assertEquals(a, old.get(0).getObjectId());
        assertEquals(a, old.get(2).getObjectId());

        // the compacting reader built the same entry as the reader for a's last state; b is gone
        assertEquals(1, table.size());
        final RogLogReader.Entry last = table.get(a);
        assertEquals(Operation.Update, last.getOperation());
        // The table entry for a matches log 0's Update entry in both position and size.
        assertEquals(old.get(2).getFilePosition(), last.getFilePosition());
        assertEquals(old.get(2).getSize(), last.getSize());
        assertEquals(2, last.getTransactionId());
        assertEquals("a2", content(last.getObject()));

        // the live log (#1) holds a as a put
        final List<RogLogReader.Entry> now = entries(log.createReader());
        assertEquals(1, now.size());
        assertEquals(Operation.Put, now.get(0).getOperation());
        // The compacted log's first entry also begins at position 9.
        assertEquals(9, now.get(0).getFilePosition());
        assertEquals("a2", content(now.get(0).getObject()));
        log.close();
    }

    @Test
    public void cdcFollowsTheLogsAndLetsConsumedOnesBeScavenged() throws Exception {
        // With a 100m threshold, only the manual compactions below run.
        final RogLog log = open("cdc", props(root, "cdcEnabled", "true", "compaction.compactionThreshold", "100m"));
        final List<String> changes = new ArrayList<String>();
        // Each change is recorded as its operation and its object's content, such as "Put a1".
        final RogLogCdcProcessor cdc = log.createCdcProcessor(change -> changes.add(change.getOperation() + " " + content(change.getObject())));
        twoCommits(log);
        // run returns how many changes it handed over: the five entries of the two commits.
        assertEquals(5, cdc.run());
        log.getCompactor().compact().waitForCompactionToComplete();
        // log 0 is kept until CDC has moved past it
        assertTrue(new File(root, "cdc.log").exists());
        commit(log, Operation.Put, null, "c1");
        // The two changes are log 1's compacted Put of a2 and the new Put of c1; once CDC has
        // moved past log 0, that log is scavenged.
        assertEquals(2, cdc.run());
        assertFalse(new File(root, "cdc.log").exists());
        assertEquals(1, log.getMetadata().getCdcLogNumber());
        assertEquals(log.getSize(), log.getMetadata().getCdcCursor());
        assertEquals(Arrays.asList("Put a1", "Put b1", "Update a2", "Remove b1", "Send s", "Put a2", "Put c1"), changes);

        // a missing log is skipped: CDC goes on at the start of the next one
        log.getCompactor().compact().waitForCompactionToComplete();
        assertTrue(new File(root, "cdc.1.log").delete());
        changes.clear();
        assertEquals(2, cdc.run());
        assertEquals(Arrays.asList("Put a2", "Put c1"), changes);
        assertEquals(2, log.getMetadata().getCdcLogNumber());
        log.close();
    }
}
