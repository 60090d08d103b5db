package com.prilavia.io;

import java.lang.reflect.Field;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import sun.misc.Unsafe;

/**
 * Native memory: a direct ByteBuffer and its address. Reads, writes and copies go by address
 * through sun.misc.Unsafe, in the machine's native byte order.
 * <p>
 * A buffer made by create() owns its memory (the GC frees it once the buffer is disposed and
 * unreferenced); a wrap()ped view does not. After dispose() the buffer has length 0 and address 0.
 */
public final class IOBuffer {

    /**
     * Obtained by reflection on theUnsafe because Unsafe.getUnsafe() refuses application callers.
     */
    private static final Unsafe UNSAFE;
    private static final long ADDRESS_OFFSET;
    private static final long BYTE_ARRAY_OFFSET;

    static {
        try {
            final Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            UNSAFE = (Unsafe) f.get(null);
            // Offset of Buffer.address, read to get a direct buffer's native base address without
            // JNI.
            ADDRESS_OFFSET = UNSAFE.objectFieldOffset(Buffer.class.getDeclaredField("address"));
            // Base offset of the data in a byte[], used as the array-side offset in copyMemory.
            BYTE_ARRAY_OFFSET = UNSAFE.arrayBaseOffset(byte[].class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private ByteBuffer buffer;
    private long address;
    private int length;

    private IOBuffer(ByteBuffer buffer) {
        // A heap buffer has no fixed native address, so only direct buffers are accepted.
        if (!buffer.isDirect()) {
            throw new IllegalArgumentException("buffer is not direct");
        }
        // order() changes the passed buffer and returns it, so a wrapped buffer becomes native
        // order for its owner too.
        this.buffer = buffer.order(ByteOrder.nativeOrder());
        this.address = UNSAFE.getLong(buffer, ADDRESS_OFFSET);
        // Bounds cover the whole capacity; position and limit are ignored.
        this.length = buffer.capacity();
    }

    /**
     * A new zeroed buffer of capacity bytes.
     */
    public static IOBuffer create(int capacity) {
        return new IOBuffer(ByteBuffer.allocateDirect(capacity));
    }

    /**
     * A view of a direct buffer (for example a MappedByteBuffer); its order is set to native.
     */
    public static IOBuffer wrap(ByteBuffer direct) {
        return new IOBuffer(direct);
    }

    /**
     * Returns buf when it holds at least capacity bytes, else a new buffer (buf is disposed; its
     * content copied when preserve is set).
     */
    public static IOBuffer ensureCapacity(IOBuffer buf, int capacity, boolean preserve) {
        // Equal size is enough. A null buf always gets a new buffer.
        if (buf != null && buf.length >= capacity) {
            return buf;
        }
        final IOBuffer ret = create(capacity);
        if (buf != null) {
            if (preserve) {
                // Copies all of buf to offset 0; the new buffer is larger, so it fits.
                buf.getTo(0, ret, 0, buf.length);
            }
            // Disposed even without preserve, so callers must use only the returned buffer.
            buf.dispose();
        }
        return ret;
    }

    /**
     * A direct (native true) or heap ByteBuffer of len bytes in native order.
     */
    public static ByteBuffer allocateByteBuffer(int len, boolean native_) {
        return (native_ ? ByteBuffer.allocateDirect(len) : ByteBuffer.allocate(len)).order(ByteOrder.nativeOrder());
    }

    public static ByteBuffer wrapByteBuffer(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.nativeOrder());
    }

    /**
     * Position offset, limit offset + length.
     */
    public static ByteBuffer wrapByteBuffer(byte[] bytes, int offset, int length) {
        return ByteBuffer.wrap(bytes, offset, length).order(ByteOrder.nativeOrder());
    }

    public long getNativeAddress() {
        return address;
    }

    public int getLength() {
        return length;
    }

    public ByteBuffer getByteBuffer() {
        return buffer;
    }

    private long at(int off, int len) {
        // Tests off > length - len rather than off + len > length, which could overflow. With
        // length 16 and len 4, off may be 0 to 12.
        if (off < 0 || len < 0 || off > length - len) {
            throw new IndexOutOfBoundsException("[offset=" + off + ", length=" + len + "] outside buffer of " + length + " bytes");
        }
        return address + off;
    }

    public byte getByte(int off) {
        return UNSAFE.getByte(at(off, 1));
    }

    public void putByte(int off, byte v) {
        UNSAFE.putByte(at(off, 1), v);
    }

    public short getShort(int off) {
        return UNSAFE.getShort(at(off, 2));
    }

    public void putShort(int off, short v) {
        UNSAFE.putShort(at(off, 2), v);
    }

    public int getInt(int off) {
        return UNSAFE.getInt(at(off, 4));
    }

    public void putInt(int off, int v) {
        UNSAFE.putInt(at(off, 4), v);
    }

    public long getLong(int off) {
        return UNSAFE.getLong(at(off, 8));
    }

    public void putLong(int off, long v) {
        UNSAFE.putLong(at(off, 8), v);
    }

    public void getBytes(int off, byte[] dst, int dstOff, int len) {
        // The same overflow-safe check, applied to the array range.
        if (dstOff < 0 || len < 0 || dstOff > dst.length - len) {
            throw new IndexOutOfBoundsException("[offset=" + dstOff + ", length=" + len + "] outside array of " + dst.length + " bytes");
        }
        UNSAFE.copyMemory(null, at(off, len), dst, BYTE_ARRAY_OFFSET + dstOff, len);
    }

    public void putBytes(int off, byte[] src, int srcOff, int len) {
        if (srcOff < 0 || len < 0 || srcOff > src.length - len) {
            throw new IndexOutOfBoundsException("[offset=" + srcOff + ", length=" + len + "] outside array of " + src.length + " bytes");
        }
        UNSAFE.copyMemory(src, BYTE_ARRAY_OFFSET + srcOff, null, at(off, len), len);
    }

    /**
     * Copies length bytes from srcOffset here to destOffset in dest.
     */
    public void getTo(int srcOffset, IOBuffer dest, int destOffset, int length) {
        // Both ranges are checked against their own buffer before any byte moves.
        UNSAFE.copyMemory(at(srcOffset, length), dest.at(destOffset, length), length);
    }

    /**
     * The static accessors check nothing, so addr must point at live memory of the size read or
     * written.
     */
    public static byte readByte(long addr) {
        return UNSAFE.getByte(addr);
    }

    public static void writeByte(long addr, byte v) {
        UNSAFE.putByte(addr, v);
    }

    public static short readShort(long addr) {
        return UNSAFE.getShort(addr);
    }

    public static void writeShort(long addr, short v) {
        UNSAFE.putShort(addr, v);
    }

    public static int readInt(long addr) {
        return UNSAFE.getInt(addr);
    }

    public static void writeInt(long addr, int v) {
        UNSAFE.putInt(addr, v);
    }

    public static void writeLong(long addr, long v) {
        UNSAFE.putLong(addr, v);
    }

    /**
     * Copies len bytes from srcAddr + srcOff to dstAddr + dstOff.
     */
    public static void copy(long srcAddr, int srcOff, long dstAddr, int dstOff, int len) {
        // No bounds checks here; the offsets are only added to the addresses.
        UNSAFE.copyMemory(srcAddr + srcOff, dstAddr + dstOff, len);
    }

    /**
     * Drops the reference to the memory. A created buffer's memory is then freed by the GC; a
     * wrapped one is left as it is (unmapping is the owner's job).
     */
    public void dispose() {
        // With length 0, every checked access of one byte or more now throws
        // IndexOutOfBoundsException.
        buffer = null;
        address = 0;
        length = 0;
    }
}
