package com.prilavia.io;

/**
 * A growable native buffer. Its bytes live in getBackingBufferUnsafe() from getOffset() (always 0).
 * Growing replaces the backing buffer, so callers re-fetch it after any call that may grow.
 */
public final class IOElasticBuffer {

    /**
     * The size reset() shrinks back to.
     */
    private final int initialCapacity;
    private IOBuffer buffer;
    private int length;

    private IOElasticBuffer(int initialCapacity) {
        this.initialCapacity = initialCapacity;
        this.buffer = IOBuffer.create(initialCapacity);
    }

    public static IOElasticBuffer create(int initialCapacity) {
        return new IOElasticBuffer(initialCapacity);
    }

    public int getLength() {
        return length;
    }

    /**
     * Sets the length, growing the buffer (content kept) when needed.
     */
    public void setLength(int length) {
        // A larger length grows the buffer and keeps its content; a smaller one keeps the
        // capacity.
        ensureCapacity(length);
        this.length = length;
    }

    /**
     * Sets the length to 0 and gives back memory grown beyond the initial capacity.
     */
    public void reset() {
        length = 0;
        // Only a grown buffer is replaced, so repeated resets at the initial size allocate
        // nothing.
        if (buffer.getLength() > initialCapacity) {
            buffer.dispose();
            buffer = IOBuffer.create(initialCapacity);
        }
    }

    /**
     * Grows (at least doubling) to hold capacity bytes, keeping the content.
     */
    public void ensureCapacity(int capacity) {
        if (capacity > buffer.getLength()) {
            // Doubles, with the doubling done in long and capped at Integer.MAX_VALUE, but never
            // to less than capacity. A 64-byte buffer asked for 100 becomes 128; asked for 300, it
            // becomes 300.
            buffer = IOBuffer.ensureCapacity(buffer, (int) Math.max(capacity, Math.min(2L * buffer.getLength(), Integer.MAX_VALUE)), true);
        }
    }

    public IOBuffer getBackingBufferUnsafe() {
        return buffer;
    }

    public int getOffset() {
        return 0;
    }

    /**
     * Copies len bytes from srcOff in src to dstPos here, growing as needed; the length becomes
     * dstPos + len.
     */
    public void putFrom(int dstPos, IOElasticBuffer src, int srcOff, int len) {
        // Growing may replace buffer, so buffer is read only after this call. When src is this
        // buffer, the growth has kept its content.
        ensureCapacity(dstPos + len);
        src.buffer.getTo(src.getOffset() + srcOff, buffer, dstPos, len);
        // The length is set, not grown, so a put that ends before the old end shortens it.
        length = dstPos + len;
    }

    /**
     * A hex dump of length bytes from offset, 16 bytes a line, after prefix.
     */
    public String dump(String prefix, int offset, int length) {
        final StringBuilder sb = new StringBuilder(prefix).append("[offset=").append(offset).append(", length=").append(length).append(']');
        for (int i = 0; i < length; i++) {
            if (i % 16 == 0) {
                sb.append('\n').append(String.format("%08x:", offset + i));
            }
            // Checked against the backing capacity, not the length, so bytes past the length can
            // be dumped too.
            final byte b = buffer.getByte(offset + i);
            // Masking after the shift removes the sign extension, so byte -100 prints as 9c.
            sb.append(' ').append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return sb.toString();
    }
}
