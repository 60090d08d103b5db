/*
 * Reads a link in a loop on the calling thread, collecting bytes in one buffer and handing all
 * unconsumed bytes to the callback after each read. The count the callback consumes is dropped by
 * compacting the rest to the front. End of stream or a closed channel leads to handleLinkClosure,
 * other I/O errors to handleLinkFailure, unless stop() came first.
 */
package com.prilavia.emx;

import com.prilavia.io.IOBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;

/**
 * The link reader: blocking reads, or with spin a busy-polling non-blocking socket. It reads into
 * one buffer that doubles when a partial packet fills it.
 */
public final class EmxNwLnkBlockingReader implements EmxNwLnkReader {
    private static final int INITIAL_CAPACITY = 64 * 1024;

    private final EmxNwLnk link;
    private final Callback callback;
    private volatile boolean stopped;

    private EmxNwLnkBlockingReader(EmxNwLnk link, Callback callback) {
        this.link = link;
        this.callback = callback;
    }

    /**
     * @param spin poll the socket without blocking (the link's writes then loop on a full socket)
     */
    public static EmxNwLnkReader create(EmxNwLnk link, Callback callback, boolean spin) throws EEmxException {
        try {
            // Non-blocking with spin: read then returns 0 when no data is there, which run answers
            // with Thread.onSpinWait and another read.
            link.channel().configureBlocking(!spin);
        } catch (IOException e) {
            throw new EEmxException("failed to configure " + link + " [" + e + "]", e);
        }
        return new EmxNwLnkBlockingReader(link, callback);
    }

    @Override
    public void run() {
        IOBuffer buf = IOBuffer.create(INITIAL_CAPACITY);
        ByteBuffer view = buf.getByteBuffer().duplicate();
        int length = 0;
        try {
            while (!stopped) {
                // Full of unconsumed bytes means a partial packet fills the buffer; its capacity
                // is doubled, e.g. 64 KiB to 128 KiB, and a new view is taken because the buffer
                // object may change.
                if (length == buf.getLength()) {
                    buf = IOBuffer.ensureCapacity(buf, buf.getLength() * 2, true);
                    view = buf.getByteBuffer().duplicate();
                }
                view.limit(buf.getLength()).position(length);
                final int read = link.channel().read(view);
                // Checked after the read, so a stop() during a blocked read leads to no further
                // callback.
                if (stopped) {
                    return;
                }
                if (read < 0) {
                    callback.handleLinkClosure(link);
                    return;
                }
                if (read == 0) {
                    Thread.onSpinWait();
                    continue;
                }
                length += read;
                final int consumed = callback.handleReadData(link, buf, length);
                if (consumed > 0) {
                    // move the unconsumed bytes to the front
                    view.limit(length).position(consumed);
                    // compact moves position..limit to index 0 of the shared memory, e.g. length
                    // 100 with consumed 60 moves 40 bytes to the front and length becomes 40.
                    view.compact();
                    length -= consumed;
                }
            }
        } catch (ClosedChannelException e) {
            if (!stopped) {
                callback.handleLinkClosure(link);
            }
        } catch (IOException e) {
            if (!stopped) {
                callback.handleLinkFailure(link, e);
            }
        } finally {
            buf.dispose();
        }
    }

    @Override
    public void stop() {
        stopped = true;
    }
}
