/*
 * Exercises a file-backed packet log in a temporary folder: packets are written, the log is closed
 * and reopened, and a memory-mapped reader replays them with their file positions. write records
 * getNextWritePointer before each write and checks that the pointer then advances by exactly the
 * packet's serialized length, so positions are contiguous. readAll closes the log before reading,
 * so a test must finish writing before calling it. The open flags are checked by behaviour: a torn
 * last packet, a repair on open, and expectations that fail naming the flag that was not met.
 */
package com.prilavia.pkt.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktHeader;
import com.prilavia.pkt.PktPacket;

public class PktRecoveryLogTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each call makes a fresh log object on the same t.log, so a test reopens the file by calling
     * it again after close.
     */
    private PktRecoveryLog log() {
        return PktRecoveryLog.create(tmp.getRoot().getPath(), "t.log").setInitialLength(4096);
    }

    // writes packets whose bodies are sizes[i] bytes of value i; returns their file positions
    private static long[] write(PktRecoveryLog log, int... sizes) {
        final long[] positions = new long[sizes.length];
        for (int i = 0; i < sizes.length; i++) {
            final PktPacket p = PktFactory.getInstance().createPacket(257);
            final IOElasticBuffer body = p.getBody().getBuffer();
            body.setLength(sizes[i]);
            for (int j = 0; j < sizes[i]; j++) {
                body.getBackingBufferUnsafe().putByte(j, (byte) i);
            }
            // Taken before the write, so positions[i] is where packet i starts; the assertion
            // below shows packet i ends where packet i+1 starts.
            positions[i] = log.getNextWritePointer();
            log.write(p, 0);
            // After writing, the packet carries a FilePosition under tag 4 whose size is the
            // serialized length.
            assertEquals(p.getSerializedLength(), ((PktRecoveryLog.FilePosition) p.getTag(4)).getSize());
            assertEquals(positions[i] + p.getSerializedLength(), log.getNextWritePointer());
        }
        return positions;
    }

    // reads every packet: {file position, body type, first body byte} each
    private static List<long[]> readAll(PktRecoveryLog log) throws Exception {
        final List<long[]> seen = new ArrayList<>();
        final PktRecoveryLog.MemoryMappedReader reader = log.createMemoryMappedReader(new PktRecoveryLog.IPacketBufferReceiver() {
            public void onPacket(IOBuffer buffer, int bufferPosition, int packetLength, long filePosition) {
                // The header's serialized length is the body's offset within the packet, so the
                // third recorded value is body byte 0, which write set to the packet's index.
                final int bodyAt = PktHeader.getSerializedLength(buffer.getNativeAddress(), bufferPosition);
                seen.add(new long[] {filePosition, PktHeader.getBodyType(buffer, bufferPosition), buffer.getByte(bufferPosition + bodyAt)});
            }

            public void onBufferChange(IOBuffer oldBuffer, IOBuffer newBuffer) {
            }
        });
        // The log is closed before the reader runs, and the reader then reads the file by itself.
        log.close();
        reader.read();
        assertNotNull(reader.readOne());
        reader.close();
        return seen;
    }

    @Test
    public void packetsComeBackInOrderWithTheirPositionsAfterReopen() throws Exception {
        PktRecoveryLog log = log();
        log.open(0x10, -1);
        // Bodies of 10, 100 and 1000 bytes give three packets of different lengths at increasing
        // positions.
        final long[] positions = write(log, 10, 100, 1000);
        final long end = log.getNextWritePointer();
        log.close();

        log = log();
        // Reopened with flags 8 and 0x20 on a file holding packets; the write pointer resumes at
        // the old end and nothing is repaired.
        log.open(8 | 0x20, positions[1]);
        assertEquals(end, log.getNextWritePointer());
        // The file keeps its 4096-byte allocation even though the three packets use less.
        assertEquals(4096, log.getAllocatedSize());
        assertFalse(log.wasRepaired());
        final List<long[]> seen = readAll(log);
        assertEquals(3, seen.size());
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(new long[] {positions[i], 257, i}, seen.get(i));
        }
    }

    @Test
    public void aFileCutInsideTheLastPacketFailsOpenOrIsCutWithAutoRepair() throws Exception {
        // Initial length 0 instead of 4096; end - 5 then cuts 5 bytes off the second packet, which
        // starts at positions[1].
        PktRecoveryLog log = log().setInitialLength(0);
        log.open(0, -1);
        final long[] positions = write(log, 50, 50);
        final long end = log.getNextWritePointer();
        log.close();
        try (RandomAccessFile raf = new RandomAccessFile(new File(tmp.getRoot(), "t.log"), "rw")) {
            raf.setLength(end - 5);
        }

        try {
            // Flags 0 on the torn file throw EPktLogCorruptException rather than dropping the
            // partial packet.
            log().open(0, -1);
            fail("a torn packet must fail open");
        } catch (EPktLogCorruptException expected) {
        }
        log = log();
        // Flag 2 repairs instead: the torn packet is dropped, the write pointer returns to its
        // start at positions[1], and only the first packet is read back.
        log.open(2, -1);
        assertTrue(log.wasRepaired());
        assertEquals(positions[1], log.getNextWritePointer());
        assertEquals(1, readAll(log).size());
    }

    /**
     * Opens a fresh log with only the given flags and passes only if open throws the expectation
     * exception naming unmet.
     */
    private void expectFailure(int flags, int unmet) {
        try {
            log().open(flags, -1);
            fail("expectation " + unmet + " must fail");
        } catch (EPktLogExpectationNotMetException e) {
            assertEquals(unmet, e.getUnmetExpectation());
        }
    }

    @Test
    public void unmetExpectationsThrowTheirFlag() {
        // No log file exists yet in the folder, and flag 8 fails.
        expectFailure(8, 8);
        PktRecoveryLog log = log();
        // The file created here holds no packets, and on it 0x10 and 0x20 each fail with their own
        // value.
        log.open(0x10 | 4, -1);
        log.close();
        expectFailure(0x10, 16);
        expectFailure(0x20, 32);
        log = log();
        log.open(8 | 4, -1);
        // Once a packet is written, flag 4 fails.
        write(log, 1);
        log.close();
        expectFailure(4, 4);
    }
}
