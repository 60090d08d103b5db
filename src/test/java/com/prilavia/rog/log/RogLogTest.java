/*
 * Tests RogLog on its own: startup expectations, role handling, writing and reading back commits,
 * torn-tail repair, file operations, stats output and CDC. The OPS, TXIDS and ENDS tables describe
 * five entries in two transactions. writeCommits writes the first n of them and fills objects, and
 * assertEntry then checks an entry read back against the same index. Each test works in a fresh
 * store folder under the temporary directory.
 */
package com.prilavia.rog.log;

import static com.prilavia.rog.impl.TestMessages.message;
import static com.prilavia.rog.log.TestLogs.props;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.eaio.uuid.UUID;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.ods.IStoreBinding.Operation;
import com.prilavia.ods.IStoreBinding.Role;
import com.prilavia.ods.IStorePersister.LogEmptinessExpectation;
import com.prilavia.ods.IStorePersister.LogPresenceExpectation;
import com.prilavia.ods.IStorePersister.StartupExpectation;
import com.prilavia.ods.IStoreReader;
import com.prilavia.ods.OdsExpectationNotMetException;
import com.prilavia.ods.StoreCommitEntry;
import com.prilavia.ods.StorePersisterDescriptor;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.log.EPktLogCorruptException;
import com.prilavia.rog.impl.RogPacketMessage;

public class RogLogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File root;

    /** The entries writeCommits logs: tx 1 = Put a, Put b; tx 2 = Update a, Remove b, Send c. */
    private static final Operation[] OPS = {Operation.Put, Operation.Put, Operation.Update, Operation.Remove, Operation.Send};
    /**
     * Indexed like OPS: entries 0 and 1 belong to transaction 1, and entries 2 to 4 to transaction
     * 2.
     */
    private static final long[] TXIDS = {1, 1, 2, 2, 2};
    /**
     * True where an entry ends its transaction, at indexes 1 and 4.
     */
    private static final boolean[] ENDS = {false, true, false, false, true};

    /**
     * Set by writeCommits; assertEntry reads it, so writeCommits must run before any check.
     */
    private RogPacketMessage[] objects;

    @Before
    public void setUp() throws Exception {
        root = tmp.newFolder("store");
    }

    /**
     * The stable transaction id is always txid - 1, which assertEntry expects.
     */
    private static void write(RogLog log, StoreCommitEntry entry, Operation op, RogPacketMessage object, long txid, boolean start, boolean end) {
        entry.init(op, object.getOid(), object.getOfid(), object.getObjectType(), txid, txid - 1, 0, object, object.getContentEncodingType(), start, end);
        log.writeCommitEntry(entry.serializedObject, false);
    }

    // writes the first n entries of the two commits
    private void writeCommits(RogLog log, int n) {
        // Each call makes new messages; the Update reuses a's id, the Remove reuses b, and c is
        // new.
        final RogPacketMessage a = message("a"), b = message("b");
        objects = new RogPacketMessage[] {a, b, message(a.getOid(), "a2"), b, message("c")};
        final StoreCommitEntry entry = StoreCommitEntry.create();
        for (int i = 0; i < n; i++) {
            // An entry starts a transaction at i = 0 or right after an end, which means indexes 0
            // and 2.
            write(log, entry, OPS[i], objects[i], TXIDS[i], i == 0 || ENDS[i - 1], ENDS[i]);
        }
    }

    /**
     * Copies the body bytes of an entry's packet into a new array.
     */
    private static byte[] bodyOf(PktPacket entryPacket) {
        final IOElasticBuffer body = entryPacket.getBody().getBuffer();
        final byte[] bytes = new byte[body.getLength()];
        body.getBackingBufferUnsafe().getBytes(body.getOffset(), bytes, 0, bytes.length);
        return bytes;
    }

    // checks an entry read back against entry i as written
    private void assertEntry(int i, StoreCommitEntry entry) {
        assertEquals(OPS[i], entry.operation);
        assertEquals(objects[i].getOid(), entry.oid);
        assertEquals(TXIDS[i], entry.transactionId);
        assertEquals(TXIDS[i] - 1, entry.stableTransactionId);
        assertEquals(ENDS[i], entry.commitEnd);
        // The entry's body must hold exactly the bytes of the object as serialized.
        assertArrayEquals(objects[i].serializeToByteArray(), bodyOf(entry.serializedObject));
    }

    /**
     * The log is closed in finally, even after a failed open.
     */
    private void assertOpenFails(RogLog log, StartupExpectation expected) throws Exception {
        try {
            log.open();
            fail("open should fail on the unmet " + expected + " expectation");
        } catch (OdsExpectationNotMetException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("expectation=" + expected));
        } finally {
            log.close();
        }
    }

    @Test
    public void createFormsAndStartupExpectations() throws Exception {
        // No log exists yet, so requiring one to be present fails.
        assertOpenFails(RogLog.create("exp", props(root, "presenceExpectation", "present")), StartupExpectation.LogPresence);

        RogLog log = RogLog.create("exp", props(root));
        // The first open meets the Empty expectation, and the log's UUID is kept to identify it
        // later.
        log.setStartupExpectation(StartupExpectation.LogEmptiness, LogEmptinessExpectation.Empty);
        log.open();
        final UUID logId = log.getLogUUID();
        writeCommits(log, 2);
        log.close();

        log = RogLog.create("exp", props(root));
        // After two entries the file exists, so Absent fails.
        log.setStartupExpectation(StartupExpectation.LogPresence, LogPresenceExpectation.Absent);
        assertOpenFails(log, StartupExpectation.LogPresence);

        // The same properties given through a descriptor, with an empty expectation, fail because
        // the log holds entries.
        final StorePersisterDescriptor descriptor = StorePersisterDescriptor.create("exp").setProperties(props(root, "emptinessExpectation", "empty"));
        assertOpenFails(RogLog.create("exp", descriptor), StartupExpectation.LogEmptiness);

        // create(name) keeps its log in the data directory
        final String dataDirectory = System.getProperty("nv.data.directory");
        System.setProperty("nv.data.directory", root.getPath());
        try {
            log = RogLog.create("exp");
            log.setStartupExpectation(StartupExpectation.LogEmptiness, LogEmptinessExpectation.NotEmpty);
            log.setStartupExpectation(StartupExpectation.LogPresence, LogPresenceExpectation.Present);
            log.open();
            assertEquals(logId, log.getLogUUID());
            log.close();
        } finally {
            if (dataDirectory == null) {
                System.clearProperty("nv.data.directory");
            } else {
                System.setProperty("nv.data.directory", dataDirectory);
            }
        }
    }

    @Test
    public void sharedBackupKeepsACopyAndReleasesTheCallersPacket() throws Exception {
        final RogLog log = RogLog.create("shared", props(root, "shared", "true"));
        log.open();
        log.onRoleChange(Role.Backup);
        final StoreCommitEntry entry = StoreCommitEntry.create();
        write(log, entry, Operation.Put, message("a"), 1, true, true);
        // the entry's packet is left with its owner's reference alone
        assertEquals(0, entry.serializedObject.dispose());
        log.close();
    }

    @Test
    public void persistAttachedAndDetachedThenReadBack() throws Exception {
        for (boolean detached : new boolean[] {false, true}) {
            final String name = detached ? "detached" : "attached";
            // The detached pass also sets flushOnCommit to true, while the attached pass leaves it
            // false, so only the attached pass checks buffering.
            RogLog log = RogLog.create(name, props(root, "detachedPersist", String.valueOf(detached), "flushOnCommit", String.valueOf(detached)));
            log.open();
            assertEquals(detached, log.getStats().isDetached());
            log.onRoleChange(Role.Primary);
            writeCommits(log, 5);
            if (!detached) {
                assertEquals(Role.Primary, log.getRole());
                // flushOnCommit is off here: the commits stay buffered until flushed
                assertTrue(log.getPacketLog().hasBufferedDataToFlush());
                log.flush(true);
                assertFalse(log.getPacketLog().hasBufferedDataToFlush());
            }
            log.close();

            log = RogLog.create(name, props(root));
            log.open();
            final List<StoreCommitEntry> read = new ArrayList<StoreCommitEntry>();
            // A one-element array lets the anonymous callback count calls to done.
            final int[] done = {0};
            final IStoreReader.ReadCallback callback = new IStoreReader.ReadCallback() {
                @Override
                public void metadata(IOElasticBuffer metadata) {
                    assertTrue(metadata.getLength() > 0);
                }

                @Override
                public boolean entry(StoreCommitEntry entry) {
                    // A new entry initialized from the callback's is kept in the list.
                    read.add(StoreCommitEntry.create().init(entry));
                    // Returning false after the second entry stops the first read, which then
                    // returns false; the second read brings the list to 5, not 7, so it continues
                    // with the third entry and calls done once.
                    return read.size() != 2;
                }

                @Override
                public void done(int status) {
                    done[0]++;
                }
            };
            assertFalse(log.read(callback));
            assertEquals(2, read.size());
            assertTrue(log.read(callback));
            assertEquals(1, done[0]);
            assertEquals(5, read.size());
            for (int i = 0; i < 5; i++) {
                assertEntry(i, read.get(i));
            }

            // Reading from position 0 gives all five entries and then null; the stats count 5
            // entries in 2 transactions.
            final IStoreReader.IterativeReader reader = log.iterativeReader(0);
            for (int i = 0; i < 5; i++) {
                assertEntry(i, reader.next());
            }
            assertEquals(null, reader.next());
            assertEquals(5, reader.stats().numEntriesRead());
            assertEquals(2, reader.stats().numTransactionsRead());
            reader.close();

            // the raw reader gives the same entries, with their objects rebuilt
            final RogLogReader raw = log.createReader();
            for (int i = 0; i < 5; i++) {
                final RogLogReader.Entry entry = raw.next();
                assertEquals(OPS[i], entry.getOperation());
                assertEquals(TXIDS[i], entry.getTransactionId());
                assertArrayEquals(objects[i].serializeToByteArray(), ((RogPacketMessage) entry.getObject()).serializeToByteArray());
                assertEquals(objects[i].getOid(), entry.getObject().getOid());
            }
            assertEquals(null, raw.next());
            raw.close();
            log.close();
        }
    }

    @Test
    public void tornTailIsRepairedOnlyWithAutoRepair() throws Exception {
        RogLog log = RogLog.create("torn", props(root));
        log.open();
        writeCommits(log, 2);
        // The size after the first commit's two entries is where repair is expected to cut the log
        // back to.
        final long endOfFirstCommit = log.getSize();
        // A second call writes all five entries again after the first two, so the file holds seven
        // entries before the cut.
        writeCommits(log, 5);
        log.close();
        // cut the file inside the header of the second commit's first packet
        try (RandomAccessFile file = new RandomAccessFile(new File(root, "torn.log"), "rw")) {
            file.setLength(endOfFirstCommit + 10);
        }

        log = RogLog.create("torn", props(root));
        try {
            log.open();
            fail("open of a torn log should fail without autoRepair");
        } catch (EPktLogCorruptException e) {
            // expected
        } finally {
            log.close();
        }

        log = RogLog.create("torn", props(root, "autoRepair", "true"));
        log.open();
        assertTrue(log.wasRepaired());
        // After repair the log ends exactly after the first commit, and only its two entries can
        // be read.
        assertEquals(endOfFirstCommit, log.getSize());
        final IStoreReader.IterativeReader reader = log.iterativeReader(0);
        int n = 0;
        while (reader.next() != null) {
            n++;
        }
        reader.close();
        assertEquals(2, n);
        log.close();
    }

    @Test
    public void sizesBackupArchiveAndDelete() throws Exception {
        RogLog log = RogLog.create("files", props(root));
        log.open();
        final UUID logId = log.getLogUUID();
        writeCommits(log, 5);
        final long size = log.getSize();
        // The used size exceeds the 9 bytes an empty log has, while the allocated size is 1 << 20
        // = 1,048,576 bytes.
        assertTrue(size > 9);
        assertEquals(1 << 20, log.getAllocatedSize());
        log.close();

        // The backup has the log's used size, and afterwards files.log no longer exists in root.
        final String backup = RogLog.backupLog("files", props(root), true);
        assertEquals(size, new File(root, backup).length());
        assertFalse(new File(root, "files.log").exists());

        log = RogLog.create("files", props(root));
        log.open();
        assertEquals(logId, log.getLogUUID());
        // A reopened log keeps its UUID but starts empty, at size 9.
        assertEquals(9, log.getSize());
        writeCommits(log, 2);
        final long archivedSize = log.getSize();
        log.close();

        final File archiveDir = new File(tmp.getRoot(), "archive");
        // Archiving with the suffix a1 writes files-a1.log next to files-a1.metadata and
        // files-a1.factories.
        final File archived = log.archive(archiveDir, "a1");
        assertEquals(new File(archiveDir, "files-a1.log"), archived);
        assertEquals(archivedSize, archived.length());
        assertTrue(new File(archiveDir, "files-a1.metadata").exists());
        assertTrue(new File(archiveDir, "files-a1.factories").exists());

        log.delete();
        assertFalse(new File(root, "files.metadata").exists());
        assertFalse(new File(root, "files.factories").exists());
    }

    @Test
    public void statsCountAndReportPeriodically() throws Exception {
        // Sets the stats interval to 1 so that a report appears while the test waits; both the
        // property and System.out are restored in finally.
        System.setProperty("nv.rog.log.stats.stats.interval", "1");
        final PrintStream out = System.out;
        final ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            final RogLog log = RogLog.create("stats", props(root));
            log.open();
            writeCommits(log, 5);
            // Two commits, two Puts (the Update is not counted as one) and one Send.
            assertEquals(2, log.getStats().getNumCommits());
            assertEquals(2, log.getStats().getNumPutsRecorded());
            assertEquals(1, log.getStats().getNumSendsRecorded());
            final long deadline = System.currentTimeMillis() + 5000;
            // Polls for up to 5 seconds until a report shows the two commits.
            while (!captured.toString().contains("Commits {2(") && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
            }
            log.close();
        } finally {
            System.setOut(out);
            System.clearProperty("nv.rog.log.stats.stats.interval");
        }
        assertTrue(captured.toString(), captured.toString().contains("[nv.rog.log,stats] Stats:"));
        assertTrue(captured.toString().contains("Commits {2("));
    }

    @Test
    public void cdcHandsOverCommittedChanges() throws Exception {
        final RogLog log = RogLog.create("cdc", props(root, "cdcEnabled", "true"));
        log.open();
        // Three entries: the whole first commit and the start of the second.
        writeCommits(log, 3);
        final List<RogLogReader.Entry> changes = new ArrayList<RogLogReader.Entry>();
        final RogLogCdcProcessor cdc = log.createCdcProcessor(changes::add);
        // only the first commit is complete
        assertEquals(2, cdc.run());
        // Each change carries a rebuilt object, not only its id.
        assertNotNull(changes.get(1).getObject());
        final StoreCommitEntry entry = StoreCommitEntry.create();
        // The second transaction continues without a new start, and its last entry ends it.
        write(log, entry, OPS[3], objects[3], TXIDS[3], false, false);
        write(log, entry, OPS[4], objects[4], TXIDS[4], false, true);
        // The three entries of the now finished commit are handed over, and a further run finds
        // nothing new.
        assertEquals(3, cdc.run());
        assertEquals(0, cdc.run());
        for (int i = 0; i < 5; i++) {
            assertEquals(OPS[i], changes.get(i).getOperation());
            assertEquals(objects[i].getOid(), changes.get(i).getObjectId());
        }
        // After catching up, the CDC cursor stands at the end of the log.
        assertEquals(log.getSize(), log.getMetadata().getCdcCursor());
        log.close();
    }
}
