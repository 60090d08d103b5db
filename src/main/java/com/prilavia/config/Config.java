package com.prilavia.config;

import java.io.File;

/**
 * Global settings, read from Java system properties (-Dkey=value):
 * <ul>
 * <li>nv.optimizefor: "latency" or "throughput" (tuneForLatency, tuneForThroughput);</li>
 * <li>nv.conservememory: true to release buffers after use (conserveMemory);</li>
 * <li>nv.data.directory: the folder for store logs (getDataDirectory), default "rdat" under the
 * working directory;</li>
 * <li>any other key through getValue.</li>
 * </ul>
 */
public final class Config {
    /**
     * One repository is shared by the whole process.
     */
    private static final IConfigRepository repository = new InMemoryConfigRepository();

    private Config() {
    }

    /** Returns the process-wide configuration repository. */
    public static IConfigRepository getRepository() {
        return repository;
    }

    /** Returns the system property key parsed as a boolean, or def when it is not set. */
    public static boolean getValue(String key, boolean def) {
        String value = System.getProperty(key);
        // Anything but "true" (case ignored, spaces trimmed) reads as false, e.g. "yes" gives
        // false.
        return value == null ? def : Boolean.parseBoolean(value.trim());
    }

    /**
     * Returns the absolute path of the data directory; with create, the folder is made if absent.
     */
    public static String getDataDirectory(boolean create) {
        // A relative path is resolved against the working directory at the time of the call.
        File dir = new File(System.getProperty("nv.data.directory", "rdat")).getAbsoluteFile();
        // An existing folder is not an error; a plain file at the path makes mkdirs fail and
        // throws.
        if (create && !dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("cannot create data directory " + dir);
        }
        return dir.getPath();
    }

    public static boolean tuneForLatency() {
        // If nv.optimizefor is unset or has any other value, both this and tuneForThroughput
        // return false.
        return "latency".equalsIgnoreCase(System.getProperty("nv.optimizefor", "").trim());
    }

    public static boolean tuneForThroughput() {
        return "throughput".equalsIgnoreCase(System.getProperty("nv.optimizefor", "").trim());
    }

    public static boolean conserveMemory() {
        return getValue("nv.conservememory", false);
    }
}
