package com.prilavia.emx;

import com.prilavia.io.IOBuffer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

/**
 * A full-duplex TCP link. Writes from several threads are serialized; one reader
 * ({@link EmxNwLnkBlockingReader}) may read while others write.
 */
public final class EmxNwLnk {
    private final SocketChannel channel;
    private final String name;
    /**
     * Serializes writers so the bytes of one write call are never interleaved with another's.
     */
    private final Object writeLock = new Object();
    /**
     * Volatile because it may be set on a thread other than the writers'.
     */
    private volatile boolean blockingWrite;

    EmxNwLnk(SocketChannel channel) throws IOException {
        this.channel = channel;
        this.name = "tcp[" + channel.getLocalAddress() + "->" + channel.getRemoteAddress() + "]";
    }

    final SocketChannel channel() {
        return channel;
    }

    /**
     * When true, every write returns only once all its bytes are written; otherwise a write may
     * return a short count (when the link reads without blocking).
     */
    public void configureBlockingWrite(boolean blockingWrite) {
        this.blockingWrite = blockingWrite;
    }

    /**
     * True: writes go from the buffers' native memory to the socket without an extra copy.
     */
    public boolean usingNativeIOForWrite() {
        return true;
    }

    /**
     * Writes lens[i] bytes at offs[i] of bufs[i] for i &lt; count, in order; returns the bytes written.
     */
    public long write(IOBuffer[] bufs, int[] offs, int[] lens, int count) throws EEmxException {
        // Each view is a duplicate, so concurrent writers never share a position or limit.
        final ByteBuffer[] views = new ByteBuffer[count];
        long total = 0;
        for (int i = 0; i < count; i++) {
            views[i] = view(bufs[i], offs[i], lens[i]);
            // The sum of all lengths, used to tell when a blocking write has sent everything.
            total += lens[i];
        }
        try {
            synchronized (writeLock) {
                long written = channel.write(views);
                // A non-blocking channel may accept fewer bytes; with blockingWrite the loop
                // retries, busy, until total is reached.
                while (blockingWrite && written < total) {
                    written += channel.write(views);
                }
                return written;
            }
        } catch (IOException e) {
            throw new EEmxException("write on " + name + " failed [" + e + "]", e);
        }
    }

    /**
     * Writes len bytes at off of buf; returns the bytes written.
     */
    public long write(IOBuffer buf, int off, int len) throws EEmxException {
        final ByteBuffer view = view(buf, off, len);
        try {
            synchronized (writeLock) {
                long written = channel.write(view);
                // The view's own position tracks progress, so no separate count is needed.
                while (blockingWrite && view.hasRemaining()) {
                    written += channel.write(view);
                }
                return written;
            }
        } catch (IOException e) {
            throw new EEmxException("write on " + name + " failed [" + e + "]", e);
        }
    }

    private static ByteBuffer view(IOBuffer buf, int off, int len) {
        final ByteBuffer view = buf.getByteBuffer().duplicate();
        // Limit goes first; setting a position beyond the current limit would throw. E.g. off 10,
        // len 20 gives bytes 10 to 29.
        view.limit(off + len).position(off);
        return view;
    }

    /**
     * Closes the socket, waking a reader blocked on it. Closing again does nothing.
     */
    public void close() throws EEmxException {
        try {
            channel.close();
        } catch (IOException e) {
            throw new EEmxException("close of " + name + " failed [" + e + "]", e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
