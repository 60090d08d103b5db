package com.prilavia.util;

import java.lang.reflect.Field;
import java.nio.MappedByteBuffer;

import sun.misc.Unsafe;

/**
 * Buffer utilities.
 */
public final class UtlBuffer {

    private static final Unsafe UNSAFE;

    static {
        try {
            // theUnsafe is private, so setAccessible is needed before reading it.
            final Field f = Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            UNSAFE = (Unsafe) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private UtlBuffer() {
    }

    /**
     * Unmaps the buffer now instead of when it is collected; it must not be used afterwards, nor
     * be a slice or duplicate.
     */
    public static void releaseBuffer(MappedByteBuffer buffer) {
        // invokeCleaner throws IllegalArgumentException for a slice or duplicate. The memory is
        // gone afterwards, so any later access may crash the JVM.
        UNSAFE.invokeCleaner(buffer);
    }
}
