package com.prilavia.pkt.log;

import com.prilavia.io.IOBuffer;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktHeader;
import com.prilavia.pkt.PktPacket;
import com.prilavia.util.UtlBuffer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;

/**
 * An append-only file of packets: a 9-byte preamble ("PKTRLOG", 0, format version 1), then
 * serialized packets back to back, each starting with its int total length (PktHeader). A zero
 * length (pre-allocated, zeroed space) or the end of the file ends the data.
 * <p>
 * Open flags: 2 auto-repair; 4 expect empty; 8 expect present; 0x10 expect absent; 0x20 expect not
 * empty; 0x80 the file is read while it is written (reported by supportsTailing(); readers always
 * see every packet written so far); 0x100 skip the integrity check: open still walks the packets
 * from lastValidatedPos and puts the write pointer after the last whole one, but runs no checker
 * and does not treat a torn tail as corruption (for a live log opened by a reader, whose tail may
 * be in flight, and for logs whose content the caller wrote itself, such as a compaction target).
 * <p>
 * Every write goes to the file channel at once, its length field last, so anything that maps the
 * file sees each packet up to getNextWritePointer(); flush(1) forces the written data to disk. The
 * read buffer size and the two mapped-memory flush settings are only kept and handed on through
 * their getters (a compaction copies them to the log it creates).
 */
public final class PktRecoveryLog {

    /**
     * The constant names are handed to RandomAccessFile as its mode, so they must stay "r" and
     * "rw".
     */
    public enum FileOpenMode {
        r, rw
    }

    /**
     * A packet's place in the log; write() sets it as tag 4 of the packet written.
     */
    public static final class FilePosition {
        private long position;
        private int size;

        public FilePosition() {
        }

        public void setPosition(long position) {
            this.position = position;
        }

        public int getSize() {
            return size;
        }

        public void setSize(int size) {
            this.size = size;
        }
    }

    /**
     * Sees the packets open scans (unless flag 0x100 is given).
     */
    public interface ILogIntegrityChecker {
        /**
         * Called before the scan with the position it starts at (the preamble length on a full
         * scan); everything before it counts as validated.
         */
        void init(long logPreambleLength);

        void onPacket(IOBuffer buffer, int bufferPosition, int packetLength, long filePosition);

        /**
         * Called after the last whole packet; throws EPktLogCorruptException when the packets seen
         * end incomplete.
         */
        void done();

        /**
         * The end of the validated data; with auto-repair a log the checker finds corrupt is cut
         * there.
         */
        long validatedFileLength();
    }

    public interface IPacketBufferReceiver {
        void onPacket(IOBuffer buffer, int bufferPosition, int packetLength, long filePosition);

        /**
         * The reader mapped a new region; packets in the old buffer must not be used afterwards.
         */
        void onBufferChange(IOBuffer oldBuffer, IOBuffer newBuffer);
    }

    public interface IPacketReceiver {
        /**
         * Gets each packet read, tagged (4) with its FilePosition; the packet is disposed when
         * this returns, so acquire() it to keep it.
         */
        void onPacket(PktPacket packet);
    }

    /**
     * Reads the packets of a log file in order through memory mapped regions of it. It has its own
     * file handle (it works on after the log that created it is closed) and follows the file as
     * it grows. A new reader is at the first packet.
     */
    public static final class MemoryMappedReader {
        private final RandomAccessFile file;
        private final FileChannel channel;
        private final IPacketBufferReceiver bufferReceiver;
        private final IPacketReceiver packetReceiver;
        private ILogIntegrityChecker checker;
        private MappedByteBuffer mapped;
        private IOBuffer buffer;
        private long bufferStart;
        /**
         * Starts after the 9-byte preamble, at the first packet.
         */
        private long pos = PREAMBLE_LENGTH;
        /**
         * Both flags are volatile so stop() from another thread is seen by the read loop.
         */
        private volatile boolean reading;
        private volatile boolean stopping;

        private MemoryMappedReader(File file, IPacketBufferReceiver bufferReceiver, IPacketReceiver packetReceiver) throws IOException {
            this.file = new RandomAccessFile(file, "r");
            this.channel = this.file.getChannel();
            this.bufferReceiver = bufferReceiver;
            this.packetReceiver = packetReceiver;
        }

        // maps a region holding [p, p + n); false when the file does not hold it (yet)
        private boolean map(long p, int n) throws IOException {
            // The current mapping already covers the range, so nothing is remapped and the old
            // buffer stays valid.
            if (buffer != null && p >= bufferStart && p + n <= bufferStart + buffer.getLength()) {
                return true;
            }
            final long size = channel.size();
            // The file is shorter than the range; the caller decides whether that is the end or a
            // torn packet.
            if (p + n > size) {
                return false;
            }
            final MappedByteBuffer oldMapped = mapped;
            final IOBuffer oldBuffer = buffer;
            // The mapping runs from p for at least n bytes and at most MAP_WINDOW, never past the
            // file end: p=9, size 1000, n=4 maps 991 bytes.
            mapped = channel.map(FileChannel.MapMode.READ_ONLY, p, Math.min(size - p, Math.max(n, MAP_WINDOW)));
            buffer = IOBuffer.wrap(mapped);
            bufferStart = p;
            // The old mapping is released only after the new one exists and the receiver has been
            // told; finally releases it even when the receiver throws.
            if (oldMapped != null) {
                try {
                    if (bufferReceiver != null) {
                        bufferReceiver.onBufferChange(oldBuffer, buffer);
                    }
                } finally {
                    oldBuffer.dispose();
                    UtlBuffer.releaseBuffer(oldMapped);
                }
            }
            return true;
        }

        // the length of the whole packet at p (mapped); 0 at the end of the data; -1 when the
        // bytes at p do not hold a whole packet (torn, garbage, or not all written yet)
        private int packetAt(long p) throws IOException {
            // Fewer than 4 bytes remain: exactly at the file end that is the end of the data,
            // while 1 to 3 stray bytes count as torn.
            if (!map(p, 4)) {
                return p >= channel.size() ? 0 : -1;
            }
            final int off = (int) (p - bufferStart);
            final int len = PktHeader.getSerializedPacketLength(buffer, off, buffer.getLength() - off);
            // A zero length is pre-allocated zeroed space, which ends the data.
            if (len == 0) {
                return 0;
            }
            // A length below the 34-byte header is not a packet, and a length reaching past the
            // file end is a torn or unfinished packet.
            return len >= HEADER_LENGTH && map(p, len) ? len : -1;
        }

        // delivers the packet at pos and moves past it; false when there is none
        private boolean next() throws IOException {
            final int len = packetAt(pos);
            if (len <= 0) {
                return false;
            }
            final int off = (int) (pos - bufferStart);
            // Exactly one consumer gets each packet: the checker wins over the buffer receiver,
            // which wins over the packet receiver.
            if (checker != null) {
                checker.onPacket(buffer, off, len, pos);
            } else if (bufferReceiver != null) {
                bufferReceiver.onPacket(buffer, off, len, pos);
            } else if (packetReceiver != null) {
                final PktPacket packet = PktFactory.getInstance().createPacket(buffer.getNativeAddress(), off, len);
                try {
                    final FilePosition fp = new FilePosition();
                    fp.setPosition(pos);
                    fp.setSize(len);
                    // The same tag as write() sets, so a receiver can use the packet's place for
                    // readAt or seek.
                    packet.setTag(4, fp);
                    packetReceiver.onPacket(packet);
                } finally {
                    packet.dispose();
                }
            }
            // pos moves only after delivery returns; if a consumer throws, the same packet is
            // delivered again on the next call.
            pos += len;
            return true;
        }

        // true when whole packets lead from a known packet start to target
        private boolean reaches(long target) throws IOException {
            // A target behind the current place can only be confirmed by walking from the first
            // packet: with pos=100 and target=50 the walk starts at 9.
            long p = target >= pos ? pos : PREAMBLE_LENGTH;
            while (p < target) {
                final int len = packetAt(p);
                if (len <= 0) {
                    return false;
                }
                p += len;
            }
            // False when a packet straddles target or target lies before the first packet; true at
            // the end of the data.
            return p == target;
        }

        /**
         * Back to the first packet.
         */
        public MemoryMappedReader reset() {
            pos = PREAMBLE_LENGTH;
            return this;
        }

        /**
         * Moves to the packet starting at position, or to the end of the data.
         */
        public void seek(long position) throws IOException {
            if (!reaches(position)) {
                throw new EPktLogInvalidPositionException(position);
            }
            pos = position;
        }

        /**
         * Delivers the next packet. Returns null when one was delivered, else the position at
         * which no whole packet is there (yet).
         */
        public Long readOne() {
            try {
                // The returned position is where the next call starts again, so calling after more
                // is written continues there.
                return next() ? null : Long.valueOf(pos);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        /**
         * Delivers the packet starting at position; the reader's place does not change.
         */
        public void readAt(long position) throws IOException {
            if (!isValidAt(position)) {
                throw new EPktLogInvalidPositionException(position);
            }
            // The reader's place is restored even when the receiver throws.
            final long saved = pos;
            pos = position;
            try {
                next();
            } finally {
                pos = saved;
            }
        }

        /**
         * True when a whole packet starts at position.
         */
        public boolean isValidAt(long position) throws IOException {
            return reaches(position) && packetAt(position) > 0;
        }

        /**
         * Delivers packets until the end of the data or until stop() is called.
         */
        public void read() throws IOException {
            // Cleared here so a stop meant for an earlier read cannot end this one.
            stopping = false;
            reading = true;
            try {
                while (!stopping && next()) {
                }
            } finally {
                reading = false;
            }
        }

        /**
         * Ends the running read() after the packet being delivered (from any thread).
         */
        public void stop() {
            // Only valid while read() runs; a stop requested before read() starts is rejected, not
            // queued.
            if (!reading) {
                throw new IllegalStateException("no read in progress");
            }
            stopping = true;
        }

        public void close() {
            // Packets delivered from this buffer must not be used after close.
            if (mapped != null) {
                buffer.dispose();
                UtlBuffer.releaseBuffer(mapped);
                mapped = null;
                buffer = null;
            }
            try {
                file.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    /**
     * A place in the log file, kept apart from the log (it stays usable after the log is closed).
     */
    public static final class Reader {
        /**
         * Holds only the file and a position; it opens no handle.
         */
        private final File file;
        private long position = PREAMBLE_LENGTH;

        private Reader(File file) {
            this.file = file;
        }

        /**
         * Back to the first packet.
         */
        public Reader reset() {
            position = PREAMBLE_LENGTH;
            return this;
        }
    }

    /**
     * Package-visible; every packet position is at least this.
     */
    static final int PREAMBLE_LENGTH = 9;
    private static final byte[] PREAMBLE = {'P', 'K', 'T', 'R', 'L', 'O', 'G', 0, 1};
    /**
     * The smallest valid packet length; the write buffer is never smaller.
     */
    private static final int HEADER_LENGTH = 34;
    /**
     * 64 << 20 = 67,108,864 bytes per mapped region, unless a single packet is larger.
     */
    private static final int MAP_WINDOW = 64 << 20;

    private final String dirname;
    private final File file;
    private FileOpenMode openMode = FileOpenMode.rw;
    private long initialLength;
    private boolean zeroOutInitial;
    private int pageSize = 8192;
    private int readBufferSize = 8192;
    private int writeBufferSize = 8192;
    private boolean flushUsingMappedMemory;
    private boolean flushDirectFromPacket;
    private RandomAccessFile raf;
    private FileChannel channel;
    private IOBuffer writeBuffer;
    /**
     * Volatile so other threads calling getNextWritePointer see the value set after both writes of
     * a packet.
     */
    private volatile long nextWritePointer = PREAMBLE_LENGTH;
    private boolean tailing;
    private boolean repaired;
    private boolean unflushed;

    private PktRecoveryLog(String dirname, String filename) {
        this.dirname = dirname;
        this.file = new File(dirname, filename);
    }

    public static PktRecoveryLog create(String dirname, String filename) {
        return new PktRecoveryLog(dirname, filename);
    }

    public PktRecoveryLog setOpenMode(FileOpenMode openMode) {
        this.openMode = openMode;
        return this;
    }

    /**
     * A log opened for writing is extended to at least this length (zeroed).
     */
    public PktRecoveryLog setInitialLength(long initialLength) {
        this.initialLength = initialLength;
        return this;
    }

    /**
     * The initial extension writes zero pages (of the page size) instead of just setting the length.
     */
    public PktRecoveryLog setZeroOutInitial(boolean zeroOutInitial) {
        this.zeroOutInitial = zeroOutInitial;
        return this;
    }

    public PktRecoveryLog setPageSize(int pageSize) {
        this.pageSize = pageSize;
        return this;
    }

    public PktRecoveryLog setReadBufferSize(int readBufferSize) {
        this.readBufferSize = readBufferSize;
        return this;
    }

    /**
     * The initial size of the buffer packets are serialized into.
     */
    public PktRecoveryLog setWriteBufferSize(int writeBufferSize) {
        this.writeBufferSize = writeBufferSize;
        return this;
    }

    public PktRecoveryLog setFlushUsingMappedMemory(boolean flushUsingMappedMemory) {
        this.flushUsingMappedMemory = flushUsingMappedMemory;
        return this;
    }

    public PktRecoveryLog setFlushDirectFromPacket(boolean flushDirectFromPacket) {
        this.flushDirectFromPacket = flushDirectFromPacket;
        return this;
    }

    public String getDirname() {
        return dirname;
    }

    public long getInitialLength() {
        return initialLength;
    }

    public boolean isZeroOutInitial() {
        return zeroOutInitial;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getReadBufferSize() {
        return readBufferSize;
    }

    public int getWriteBufferSize() {
        return writeBufferSize;
    }

    public boolean isFlushUsingMappedMemory() {
        return flushUsingMappedMemory;
    }

    public boolean isFlushDirectFromPacket() {
        return flushDirectFromPacket;
    }

    /**
     * True when the log was opened with flag 0x80 (read while it is written).
     */
    public boolean supportsTailing() {
        return tailing;
    }

    public void open(int flags, long lastValidatedPos) {
        open(flags, lastValidatedPos, null);
    }

    /**
     * Opens (in rw mode creating) the file, checks the expectations and scans the packets from
     * lastValidatedPos (-1, a position past the data or a new file: from the first packet)
     * through the checker; the write pointer goes after the last whole packet. A torn tail or a
     * checker's EPktLogCorruptException is rethrown, or with flag 2 (rw mode) the file is cut at
     * the end of the last whole packet (with a checker: its validatedFileLength()).
     */
    public void open(int flags, long lastValidatedPos, ILogIntegrityChecker checker) {
        // close() nulls channel, so a closed log can be opened again.
        if (channel != null) {
            throw new IllegalStateException("log '" + file + "' is already open");
        }
        // Taken before RandomAccessFile creates the file in rw mode; the expectations and the scan
        // start depend on the file as it was.
        final boolean existed = file.exists();
        if ((flags & 8) != 0 && !existed) {
            throw new EPktLogExpectationNotMetException(8, "absent", "log '" + file + "' is expected to be present");
        }
        if ((flags & 0x10) != 0 && existed) {
            throw new EPktLogExpectationNotMetException(16, "present", "log '" + file + "' is expected to be absent");
        }
        // In r mode RandomAccessFile would fail anyway; this reports the missing file unchecked,
        // before any handle is made.
        if (!existed && openMode == FileOpenMode.r) {
            throw new UncheckedIOException(new FileNotFoundException(file.getPath()));
        }
        try {
            raf = new RandomAccessFile(file, openMode.name());
            channel = raf.getChannel();
            final long size = channel.size();
            // A new file, or one with fewer than 9 bytes, gets the preamble at offset 0 in rw
            // mode; in r mode a short file fails the preamble compare.
            if (size < PREAMBLE_LENGTH && openMode == FileOpenMode.rw) {
                writeFully(ByteBuffer.wrap(PREAMBLE), 0);
            } else {
                final ByteBuffer preamble = ByteBuffer.allocate(PREAMBLE_LENGTH);
                // Positional reads until 9 bytes are in or the file ends; missing bytes stay zero
                // and fail the compare.
                while (preamble.hasRemaining() && channel.read(preamble, preamble.position()) > 0) {
                }
                if (!Arrays.equals(preamble.array(), PREAMBLE)) {
                    throw new EPktLogCorruptException("'" + file + "' is not a packet log (bad preamble)");
                }
            }
            // lastValidatedPos is used only for an existing file and only within (9, size]; it is
            // taken as a packet start without checking. For example, -1 scans from 9.
            final long start = existed && lastValidatedPos > PREAMBLE_LENGTH && lastValidatedPos <= size ? lastValidatedPos : PREAMBLE_LENGTH;
            // the scan sees the file's own end: zeros added now could complete a torn packet
            nextWritePointer = scan(flags, start, checker);
            // Packet bytes only: a log holding just the preamble gives 0.
            final long used = nextWritePointer - PREAMBLE_LENGTH;
            // Checked after the scan, so a repaired log counts only the packets kept.
            if ((flags & 4) != 0 && used > 0) {
                throw new EPktLogExpectationNotMetException(4, Long.valueOf(used), "log '" + file + "' is expected to be empty");
            }
            if ((flags & 0x20) != 0 && used == 0) {
                throw new EPktLogExpectationNotMetException(32, Long.valueOf(used), "log '" + file + "' is expected to be not empty");
            }
            tailing = (flags & 0x80) != 0;
            if (openMode == FileOpenMode.rw) {
                // Extension happens only after the scan has fixed the write pointer; only rw mode
                // gets a write buffer, so write() fails in r mode.
                preallocate();
                writeBuffer = IOBuffer.create(Math.max(writeBufferSize, HEADER_LENGTH));
            }
        } catch (IOException e) {
            close();
            throw new UncheckedIOException(e);
        } catch (RuntimeException e) {
            close();
            throw e;
        }
    }

    private void preallocate() throws IOException {
        final long size = channel.size();
        // Never shrinks a file already at or past the initial length.
        if (size >= initialLength) {
            return;
        }
        if (zeroOutInitial) {
            final ByteBuffer zeros = ByteBuffer.allocateDirect(pageSize);
            // Zero chunks of pageSize, the last one shorter: size 9, initialLength 20000, pageSize
            // 8192 writes 8192, 8192 and 3607 bytes at 9, 8201 and 16393. pageSize must be
            // positive or the loop never advances.
            for (long p = size; p < initialLength; p += zeros.limit()) {
                zeros.clear().limit((int) Math.min(pageSize, initialLength - p));
                writeFully(zeros, p);
            }
        } else {
            raf.setLength(initialLength);
        }
    }

    // returns the end of the last whole packet, repairing the file if asked to
    private long scan(int flags, long start, ILogIntegrityChecker checker) throws IOException {
        // With flag 0x100 the checker is never called and a torn tail is not an error.
        final boolean check = (flags & 0x100) == 0;
        final long cut;
        // A separate reader with its own handle; its mapping is released in finally before any
        // truncation.
        final MemoryMappedReader reader = new MemoryMappedReader(file, null, null);
        try {
            reader.pos = start;
            if (check && checker != null) {
                reader.checker = checker;
                checker.init(start);
            }
            try {
                while (reader.next()) {
                }
                // Unchecked: the write pointer goes before any torn tail, so the next write
                // overwrites it.
                if (!check) {
                    return reader.pos;
                }
                if (checker != null) {
                    // done() runs before the tail test, so a checker's rejection takes precedence
                    // over a torn tail.
                    checker.done();
                }
                // After the last whole packet the data must end cleanly (file end or zero length);
                // stray bytes, a short length or a packet past the file end are corrupt.
                if (reader.packetAt(reader.pos) == 0) {
                    return reader.pos;
                }
                throw new EPktLogCorruptException("'" + file + "' has no whole packet at file position " + reader.pos);
            } catch (EPktLogCorruptException e) {
                // Without auto-repair, or in r mode, the error reaches open, which closes the log.
                if ((flags & 2) == 0 || openMode != FileOpenMode.rw) {
                    throw e;
                }
                cut = checker != null ? checker.validatedFileLength() : reader.pos;
            }
        } finally {
            reader.close();
        }
        // The bytes after cut are dropped and the old length is set again, so the file keeps its
        // size but not the old tail.
        final long length = channel.size();
        channel.truncate(cut);
        raf.setLength(length);
        repaired = true;
        return cut;
    }

    private void writeFully(ByteBuffer bytes, long position) throws IOException {
        // channel.write may write fewer bytes than asked; bytes.position() is the buffer offset,
        // so each byte lands at position plus its offset.
        while (bytes.hasRemaining()) {
            channel.write(bytes, position + bytes.position());
        }
    }

    /**
     * Appends the packet at the write pointer and tags it (4) with its FilePosition. No write
     * flags are defined: pass 0.
     */
    public void write(PktPacket packet, int flags) {
        // Any nonzero flag is rejected.
        if (flags != 0) {
            throw new IllegalArgumentException("unknown write flags " + flags);
        }
        // Null when the log is closed or opened in r mode.
        if (writeBuffer == null) {
            throw new IllegalStateException("log '" + file + "' is not open for writing");
        }
        writeBuffer = IOBuffer.ensureCapacity(writeBuffer, packet.getSerializedLength(), false);
        final int length = packet.serialize(writeBuffer, 0);
        final long position = nextWritePointer;
        final ByteBuffer bytes = writeBuffer.getByteBuffer();
        try {
            // the length goes last: a write cut short in zeroed space leaves a zero length (the
            // end of the data), and a reader never sees a length before the bytes it covers
            writeFully(bytes.clear().limit(length).position(4), position);
            // Only the 4 length bytes, written once the rest of the packet is in the file.
            writeFully(bytes.clear().limit(4), position);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // An existing tag object is reused and overwritten.
        FilePosition fp = (FilePosition) packet.getTag(4);
        if (fp == null) {
            packet.setTag(4, fp = new FilePosition());
        }
        fp.setPosition(position);
        fp.setSize(length);
        // Set only after both writes succeed; after an IOException the next write goes to the same
        // position.
        nextWritePointer = position + length;
        unflushed = true;
    }

    /**
     * sync 1 forces the data written to disk; the written data is in the file already.
     */
    public void flush(int sync) throws IOException {
        if (channel == null) {
            throw new IllegalStateException("log '" + file + "' is not open");
        }
        if (sync == 1) {
            // force(false) forces the content, not the file metadata.
            channel.force(false);
        }
        // Cleared for any sync value, not only 1.
        unflushed = false;
    }

    /**
     * True when packets were written since the last flush.
     */
    public boolean hasBufferedDataToFlush() {
        return unflushed;
    }

    public long getNextWritePointer() {
        return nextWritePointer;
    }

    /**
     * The end of the packet data (a file offset).
     */
    public long getSize() {
        // Includes the preamble: an empty log gives 9.
        return nextWritePointer;
    }

    /**
     * The file length.
     */
    public long getAllocatedSize() {
        // Includes pre-allocated zeroed space past the packet data.
        if (channel == null) {
            throw new IllegalStateException("log '" + file + "' is not open");
        }
        try {
            return channel.size();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * True when open cut a corrupt tail off the file.
     */
    public boolean wasRepaired() {
        return repaired;
    }

    public Reader createReader() throws IOException {
        // Only checks that the file exists; the file is not opened.
        if (!file.exists()) {
            throw new FileNotFoundException(file.getPath());
        }
        return new Reader(file);
    }

    public MemoryMappedReader createMemoryMappedReader(IPacketBufferReceiver receiver) throws IOException {
        return new MemoryMappedReader(file, receiver, null);
    }

    public MemoryMappedReader createMemoryMappedReader(IPacketReceiver receiver) throws IOException {
        return new MemoryMappedReader(file, null, receiver);
    }

    public void close() {
        try {
            // Closing the RandomAccessFile also closes its channel; memory-mapped readers keep
            // their own handles.
            if (raf != null) {
                raf.close();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            // The fields are cleared even when close throws, so open can be called again.
            raf = null;
            channel = null;
            if (writeBuffer != null) {
                writeBuffer.dispose();
                writeBuffer = null;
            }
        }
    }

    public static String backup(String dir, String file, boolean rotate, boolean shrinkToSize, boolean copy) throws IOException {
        return backup(dir, file, rotate, shrinkToSize, copy, 1);
    }

    /**
     * Moves (copy: copies) dir/file to dir/file.MILLIS.bak, where MILLIS is the time of the backup
     * (made unique), cut to the end of its packets when shrinkToSize. With rotate, only the newest
     * retentionCount (at least 1) backups of the file are kept. Returns the backup's name in dir,
     * or null when there is no file to back up.
     */
    public static String backup(String dir, String file, boolean rotate, boolean shrinkToSize, boolean copy, int retentionCount) throws IOException {
        final File source = new File(dir, file);
        if (!source.exists()) {
            return null;
        }
        long stamp = System.currentTimeMillis();
        File target;
        // The name is made unique by bumping the stamp: if file.1000.bak exists, file.1001.bak is
        // tried.
        while ((target = new File(dir, file + "." + stamp + ".bak")).exists()) {
            stamp++;
        }
        if (copy) {
            // Copy leaves the source in place; move removes it.
            Files.copy(source.toPath(), target.toPath());
        } else {
            Files.move(source.toPath(), target.toPath());
        }
        if (shrinkToSize) {
            // Scans the backup, not the source, and stops at the first place without a whole
            // packet, so zeroed space and any torn tail are dropped.
            final MemoryMappedReader reader = new MemoryMappedReader(target, null, null);
            final long end;
            try {
                while (reader.next()) {
                }
                end = reader.pos;
            } finally {
                reader.close();
            }
            try (RandomAccessFile raf = new RandomAccessFile(target, "rw")) {
                // Only ever shortens the file.
                if (raf.length() > end) {
                    raf.setLength(end);
                }
            }
        }
        if (rotate) {
            final String prefix = file + ".";
            // Only names of the form file.DIGITS.bak are candidates; other files with the same
            // prefix are left alone.
            final File[] backups = new File(dir).listFiles((d, name) -> name.startsWith(prefix) && name.endsWith(".bak")
                    && name.substring(prefix.length(), name.length() - 4).matches("\\d+"));
            // Sorted oldest first by numeric stamp; string order would misplace stamps with
            // different digit counts.
            Arrays.sort(backups, Comparator.comparingLong(f -> Long.parseLong(f.getName().substring(prefix.length(), f.getName().length() - 4))));
            // Keeps the newest max(1, retentionCount), the new backup included: 5 backups with
            // retention 2 deletes the 3 oldest.
            for (int i = 0; i < backups.length - Math.max(1, retentionCount); i++) {
                Files.delete(backups[i].toPath());
            }
        }
        return target.getName();
    }
}
