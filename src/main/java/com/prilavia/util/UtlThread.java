package com.prilavia.util;

import com.prilavia.trace.Tracer;
import com.sun.jna.LastErrorException;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.NativeLong;

/**
 * CPU affinity of threads. A mask has bit n set for CPU n; a zero mask leaves the thread as it is.
 * The default mask is the system property nv.defaultcpuaffinitymask (decimal or 0x hex; absent =
 * no pinning). Pinning calls sched_setaffinity (Linux) through JNA.
 */
public final class UtlThread {
    private static final Tracer tracer = Tracer.get("nv.util");

    /**
     * Mirrors the libc call; failures surface as LastErrorException carrying errno.
     */
    interface CLib extends Library {
        int sched_setaffinity(int pid, NativeLong cpusetsize, long[] mask) throws LastErrorException;
    }

    // Loaded on the first non-zero mask only.
    private static final class Native_ {
        /**
         * A holder class loads libc only on first access, so zero masks never load it.
         */
        static final CLib C = Native.load("c", CLib.class);
    }

    private UtlThread() {
    }

    /** Pins the calling thread to the CPUs of the mask; a zero mask changes nothing. */
    public static void setCPUAffinityMask(long mask) {
        if (mask == 0) {
            return;
        }
        try {
            // pid 0 is the calling thread. A single long (8 bytes) covers CPUs 0 to 63; e.g. mask
            // 0x5 pins to CPUs 0 and 2.
            Native_.C.sched_setaffinity(0, new NativeLong(Long.BYTES), new long[] {mask});
        } catch (LastErrorException | UnsatisfiedLinkError e) {
            // A failure is logged, not thrown, and the thread keeps its current affinity.
            tracer.log("Failed to set CPU affinity mask 0x" + Long.toHexString(mask) + " of thread '"
                    + Thread.currentThread().getName() + "': " + e, Tracer.Level.WARNING);
        }
    }

    /** Pins the calling thread to the default mask, if one is set. */
    public static void setDefaultCPUAffinityMask() {
        setCPUAffinityMask(parseAffinityMask(getDefaultCPUAffinityMask()));
    }

    /** Parses a mask in decimal or 0x hex; null or empty gives 0. */
    public static long parseAffinityMask(String mask) {
        if (mask == null || mask.trim().isEmpty()) {
            return 0;
        }
        String s = mask.trim().toLowerCase();
        // Unsigned parsing lets bit 63 be set (e.g. "0x8000000000000000"). Lowercasing also
        // accepts "0X". Bad text throws NumberFormatException.
        return s.startsWith("0x") ? Long.parseUnsignedLong(s.substring(2), 16) : Long.parseUnsignedLong(s);
    }

    /** Returns the default mask setting, "0" when none is set. */
    public static String getDefaultCPUAffinityMask() {
        // The "0" default parses to zero, so setDefaultCPUAffinityMask then changes nothing.
        return System.getProperty("nv.defaultcpuaffinitymask", "0");
    }

    /**
     * Called when a thread started by the library has ended. No per-thread state is kept (the
     * operating system drops a thread's affinity with the thread), so there is nothing to release.
     */
    public static void deregister(Thread thread) {
    }
}
