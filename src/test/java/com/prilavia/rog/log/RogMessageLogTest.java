/*
 * Tests a named message log: three packet messages are written to a log under a temporary folder,
 * then read back one at a time, by position, through a receiver callback and from a given
 * position, both before and after the log is closed and reopened. setUp builds fresh properties
 * and messages for each test, logAll creates and opens the log and writes them, and the Receiver
 * records each delivered message as bytes along with the log position reported for it.
 */
package com.prilavia.rog.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.prilavia.rog.IRogMessage;
import com.prilavia.rog.impl.RogPacketMessage;
import com.prilavia.rog.impl.TestMessages;

public class RogMessageLogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Properties props;
    /**
     * Built fresh by setUp for each test; logAll writes index 0, 1 and 2 in that order, so read
     * order is compared against these indices.
     */
    private final RogPacketMessage[] messages = new RogPacketMessage[3];

    @Before
    public void setUp() throws Exception {
        props = new Properties();
        // Each test gets its own empty folder, so a log from one test is never seen when another
        // test opens one.
        props.setProperty(RogMessageLog.PROP_LOG_LOCATION, tmp.newFolder("messages").getPath());
        props.setProperty(RogMessageLog.PROP_INITIAL_LOG_LENGTH, "1m");
        for (int i = 0; i < messages.length; i++) {
            messages[i] = TestMessages.message("message " + i);
        }
    }

    // logs the three messages, one through each form of log
    private RogMessageLog logAll() throws Exception {
        final RogMessageLog log = RogMessageLog.create("msgs", props);
        log.open();
        log.log(messages[0]);
        log.log(messages[1], true, false);
        log.log(messages[2], false, true, true);
        return log;
    }

    private static byte[] bytes(IRogMessage message) {
        return ((RogPacketMessage) message).serializeToByteArray();
    }

    // the messages a read delivers, as bytes, with their positions in the log
    private static final class Receiver implements RogMessageLog.IMessageReceiver {
        final List<byte[]> read = new ArrayList<byte[]>();
        final List<Long> positions = new ArrayList<Long>();
        /**
         * Must be set before a read, since handleMessage asks it for positions and calls stopRead
         * on it.
         */
        RogMessageLog log;
        /**
         * Left at Integer.MAX_VALUE, the count never matches, so the read runs to the last
         * message.
         */
        int stopAfter = Integer.MAX_VALUE;

        @Override
        public void handleMessage(IRogMessage message) {
            read.add(bytes(message));
            positions.add(log.getPositionInLog(message));
            if (read.size() == stopAfter) {
                log.stopRead();
            }
        }
    }

    @Test
    public void loggedMessagesAreReadBackEqual() throws Exception {
        RogMessageLog log = logAll();
        log.flush(true);
        assertEquals("msgs", log.getName());
        assertEquals(3, log.getStats().getNumMessagesLogged());
        assertEquals(2, log.getStats().getNumCommits());
        // the two commits flush (flushOnCommit is on by default)
        assertEquals(2, log.getStats().getNumFlushesImplicit());
        assertEquals(1, log.getStats().getNumFlushesExplicit());
        // The "1m" initial length gives a file of 1 << 20 = 1048576 bytes even though only a few
        // messages are written.
        assertEquals(1 << 20, log.getStats().getFileSize());

        final long[] positions = new long[3];
        final int[] sizes = new int[3];
        for (int i = 0; i < 3; i++) {
            final IRogMessage read = log.readOne();
            assertArrayEquals(bytes(messages[i]), bytes(read));
            positions[i] = log.getPositionInLog(read);
            sizes[i] = log.getSizeInLog(read);
            // Entries are expected back to back from offset 9: if the first is 40 bytes, the
            // second must start at 49.
            assertEquals(i == 0 ? 9 : positions[i - 1] + sizes[i - 1], positions[i]);
        }
        // Past the last entry readOne gives null, not an exception.
        assertEquals(null, log.readOne());
        // The used size ends exactly where the third entry ends.
        assertEquals(positions[2] + sizes[2], log.getStats().getFileSizeUsed());
        assertArrayEquals(bytes(messages[1]), bytes(log.readAt(positions[1])));
        log.close();

        // Reopening reads the same file from disk, and a log closed normally needs no repair.
        log = RogMessageLog.create("msgs", props);
        log.open();
        assertFalse(log.wasRepaired());
        final Receiver receiver = new Receiver();
        receiver.log = log;
        log.read(receiver);
        assertEquals(3, receiver.read.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(bytes(messages[i]), receiver.read.get(i));
            // Positions after reopening match the ones found before the close.
            assertEquals(positions[i], (long) receiver.positions.get(i));
        }
        receiver.read.clear();
        receiver.stopAfter = 1;
        log.read(receiver);
        assertEquals(1, receiver.read.size());
        // Stopping from inside the handler ends the read, so no read is left in progress.
        assertFalse(log.isReadInProgress());
        log.close();

        log.delete();
        // The log named "msgs" lives in the file msgs.log under the log location, and delete
        // removes it.
        assertFalse(new File(props.getProperty(RogMessageLog.PROP_LOG_LOCATION), "msgs.log").exists());
    }

    @Test
    public void readFromStartsAtThePositionGiven() throws Exception {
        final RogMessageLog log = logAll();
        final Receiver receiver = new Receiver();
        receiver.log = log;
        log.read(receiver);
        final long second = receiver.positions.get(1);
        receiver.read.clear();
        // Starting at the second entry delivers only messages 1 and 2.
        log.readFrom(second, receiver);
        assertEquals(2, receiver.read.size());
        assertArrayEquals(bytes(messages[1]), receiver.read.get(0));
        assertArrayEquals(bytes(messages[2]), receiver.read.get(1));
        log.close();
    }
}
