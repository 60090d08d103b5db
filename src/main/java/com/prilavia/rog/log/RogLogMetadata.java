package com.prilavia.rog.log;

import com.eaio.uuid.UUID;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.ods.IStoreBinding;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * The persistent state of a log set, kept in root/&lt;name&gt;.metadata: the live log number, the CDC
 * log number (negative when CDC is off) and cursor (the file position in the CDC log up to which
 * changes were handed over), the CDC flag, the last validated position of the live log, the log
 * UUID, and the backup and pure message logger flags. While open, every change is written through
 * to the file. The serialized form (sent to and applied from a replica) holds the state shared by
 * the members of a store: all but the last validated position and the backup flag.
 * <p>
 * Layout (native byte order): 0 int live log number, 4 int CDC log number, 8 long CDC cursor, 16
 * byte CDC enabled, 17 byte pure message logger, 18 long UUID time, 26 long UUID clock sequence and
 * node; the file adds 34 long last validated position, 42 byte backup.
 */
public final class RogLogMetadata {

    /**
     * 4 + 4 + 8 + 1 + 1 + 8 + 8 = 34 bytes of shared state.
     */
    private static final int SERIALIZED_LENGTH = 34;
    /**
     * Adds the 8-byte last validated position and the 1-byte backup flag, 43 bytes in all.
     */
    private static final int FILE_LENGTH = SERIALIZED_LENGTH + 9;

    private File file;
    private FileChannel channel;
    private int liveLogNumber;
    /**
     * -1 means CDC is off.
     */
    private int cdcLogNumber = -1;
    private long cdcCursor;
    private boolean cdcEnabled;
    private boolean pureMessageLogger;
    private UUID logUUID;
    /**
     * -1 means no position has been validated yet.
     */
    private long lastValidatedPosition = -1;
    private boolean backup;

    RogLogMetadata(File root, String name) {
        this.file = new File(root, name + ".metadata");
    }

    private void put(ByteBuffer b, boolean all) {
        b.putInt(liveLogNumber).putInt(cdcLogNumber).putLong(cdcCursor).put((byte) (cdcEnabled ? 1 : 0)).put((byte) (pureMessageLogger ? 1 : 0));
        b.putLong(logUUID.time).putLong(logUUID.clockSeqAndNode);
        if (all) {
            b.putLong(lastValidatedPosition).put((byte) (backup ? 1 : 0));
        }
    }

    private void get(ByteBuffer b, boolean all) {
        liveLogNumber = b.getInt();
        cdcLogNumber = b.getInt();
        cdcCursor = b.getLong();
        cdcEnabled = b.get() != 0;
        pureMessageLogger = b.get() != 0;
        logUUID = new UUID(b.getLong(), b.getLong());
        if (all) {
            lastValidatedPosition = b.getLong();
            backup = b.get() != 0;
        }
    }

    private static ByteBuffer view(IOElasticBuffer buffer, int offset) {
        // A duplicate in native order, so the caller's buffer keeps its own position, limit and
        // order.
        final ByteBuffer b = buffer.getBackingBufferUnsafe().getByteBuffer().duplicate().order(ByteOrder.nativeOrder());
        // clear sets the limit to the capacity; reading or writing then starts at the elastic
        // buffer's start plus offset.
        b.clear().position(buffer.getOffset() + offset);
        return b;
    }

    // writes the state through to the file while open
    private void write() {
        // Before open and after close nothing is written; the setters change only the in-memory
        // state.
        if (channel != null) {
            final ByteBuffer b = ByteBuffer.allocate(FILE_LENGTH).order(ByteOrder.nativeOrder());
            put(b, true);
            b.flip();
            try {
                while (b.hasRemaining()) {
                    // Positional writes starting at file offset 0; the loop runs because one write
                    // may take fewer bytes than remain.
                    channel.write(b, b.position());
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public boolean isOpen() {
        return channel != null;
    }

    public boolean exists() {
        return file.exists();
    }

    public void open() throws IOException {
        open(null, 0, null);
    }

    /**
     * Opens the file, creating it (with a new log UUID) when absent or empty, and then applies the
     * serialized state received from another member, if any.
     */
    public synchronized void open(IOElasticBuffer serialized, int offset, IStoreBinding.Role role) throws IOException {
        if (channel != null) {
            throw new IllegalStateException("metadata '" + file + "' is already open");
        }
        final FileChannel ch = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.READ, StandardOpenOption.WRITE);
        try {
            final long size = ch.size();
            // An empty file, as one just created, gets fresh state: live log 0, CDC off, no
            // validated position and a new log UUID.
            if (size == 0) {
                liveLogNumber = 0;
                cdcLogNumber = -1;
                cdcCursor = 0;
                cdcEnabled = pureMessageLogger = backup = false;
                logUUID = new UUID();
                lastValidatedPosition = -1;
            } else if (size < FILE_LENGTH) {
                throw new IOException("metadata file '" + file + "' is corrupt (" + size + " bytes)");
            } else {
                final ByteBuffer b = ByteBuffer.allocate(FILE_LENGTH).order(ByteOrder.nativeOrder());
                // Reads until all 43 bytes are in or the file ends; the size check above makes all
                // 43 available.
                while (b.hasRemaining() && ch.read(b, b.position()) > 0) {
                }
                b.flip();
                get(b, true);
            }
        } catch (IOException | RuntimeException e) {
            // On failure the channel is closed and the field stays null, so a failed open holds no
            // file.
            ch.close();
            throw e;
        }
        channel = ch;
        // Without a serialized form, the file's own state stays and is written back, which gives a
        // new file its content. Otherwise deserialize applies the form and writes it.
        if (serialized != null && serialized.getLength() > offset) {
            deserialize(serialized, offset, role);
        } else {
            write();
        }
    }

    /**
     * Writes the state to the file and closes it; does nothing when not open.
     */
    public synchronized void close() {
        if (channel != null) {
            try {
                write();
                channel.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } finally {
                channel = null;
            }
        }
    }

    /**
     * Writes the shared state into the buffer from its start; its length becomes that of the
     * serialized form.
     */
    public synchronized void serialize(IOElasticBuffer buffer) {
        // The length is set first so that the 34 bytes fit where the view writes them.
        buffer.setLength(SERIALIZED_LENGTH);
        put(view(buffer, 0), false);
    }

    /**
     * Applies the shared state serialized in the buffer at offset; the backup flag follows the
     * given role.
     */
    public synchronized void deserialize(IOElasticBuffer buffer, int offset, IStoreBinding.Role role) {
        // Example: length 40 with offset 10 leaves 30 bytes, too few.
        if (buffer.getLength() - offset < SERIALIZED_LENGTH) {
            throw new IllegalArgumentException("serialized log metadata needs " + SERIALIZED_LENGTH + " bytes (" + (buffer.getLength() - offset) + " given)");
        }
        get(view(buffer, offset), false);
        // Any role other than Backup clears the flag; the last validated position is not touched.
        backup = role == IStoreBinding.Role.Backup;
        write();
    }

    /**
     * Returns the live log number held in metadata serialized at the start of the buffer.
     */
    public static int getLiveLogNumber(IOElasticBuffer buffer) {
        // The live log number is the first int of the serialized form, so it can be read without
        // the rest.
        return buffer.getBackingBufferUnsafe().getInt(buffer.getOffset());
    }

    /**
     * Renames the metadata file to the one of the given log name.
     */
    public synchronized void renameTo(String newName) throws IOException {
        final File target = new File(file.getParentFile(), newName + ".metadata");
        if (target.exists()) {
            throw new IOException("Can't rename '" + file + "' to '" + target + "', file already exists");
        }
        // An open file is written and closed before the move and reopened afterwards; a closed
        // file stays closed.
        final boolean wasOpen = channel != null;
        close();
        Files.move(file.toPath(), target.toPath());
        file = target;
        if (wasOpen) {
            // No CREATE option here, because the file exists after the move.
            channel = FileChannel.open(file.toPath(), StandardOpenOption.READ, StandardOpenOption.WRITE);
        }
    }

    public synchronized int getLiveLogNumber() {
        return liveLogNumber;
    }

    public synchronized void setLiveLogNumber(int liveLogNumber) {
        this.liveLogNumber = liveLogNumber;
        write();
    }

    public synchronized int getCdcLogNumber() {
        return cdcLogNumber;
    }

    public synchronized void setCdcLogNumber(int cdcLogNumber) {
        this.cdcLogNumber = cdcLogNumber;
        write();
    }

    public synchronized long getCdcCursor() {
        return cdcCursor;
    }

    public synchronized void setCdcCursor(long cdcCursor) {
        this.cdcCursor = cdcCursor;
        write();
    }

    public synchronized boolean isCdcEnabled() {
        return cdcEnabled;
    }

    /**
     * Turning CDC on starts it at the beginning of the live log (unless it already has a log);
     * turning it off clears the CDC log number and cursor.
     */
    public synchronized void setCdcEnabled(boolean cdcEnabled) {
        this.cdcEnabled = cdcEnabled;
        if (!cdcEnabled) {
            cdcLogNumber = -1;
            cdcCursor = 0;
        } else if (cdcLogNumber < 0) {
            cdcLogNumber = liveLogNumber;
            cdcCursor = 0;
        }
        write();
    }

    public synchronized void setIsBackup(boolean backup) {
        this.backup = backup;
        write();
    }

    public synchronized void setIsPureMessageLogger(boolean pureMessageLogger) {
        this.pureMessageLogger = pureMessageLogger;
        write();
    }

    public synchronized long getLastValidatedPosition() {
        return lastValidatedPosition;
    }

    public synchronized void setLastValidatedPosition(long lastValidatedPosition) {
        this.lastValidatedPosition = lastValidatedPosition;
        write();
    }

    public synchronized UUID getLogUUID() {
        return logUUID;
    }
}
