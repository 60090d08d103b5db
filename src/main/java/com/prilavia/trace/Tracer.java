package com.prilavia.trace;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A named tracer writing timestamped lines to standard output for messages at or above its level.
 * The level defaults to INFO; the system property "&lt;name&gt;.trace" sets it for the tracer of that
 * name (e.g. -Dnv.ods.trace=debug). The public flags tell whether a level is enabled.
 */
public final class Tracer {
    /** Levels from the most to the least severe. */
    public enum Level {
        /**
         * Order matters: isEnabled compares ordinals, so a new level must go in its place by
         * severity.
         */
        SEVERE, WARNING, INFO, CONFIG, DEBUG, VERBOSE, FINE
    }

    private static final ConcurrentHashMap<String, Tracer> tracers = new ConcurrentHashMap<>();
    private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");

    private final String name;
    private volatile Level level;
    public volatile boolean verbose;
    public volatile boolean debug;
    public volatile boolean fine;

    private Tracer(String name) {
        this.name = name;
        String value = System.getProperty(name + ".trace");
        // A property value that names no level makes valueOf throw IllegalArgumentException, so
        // get() fails for that tracer name.
        setLevel(value == null ? Level.INFO : Level.valueOf(value.trim().toUpperCase(Locale.ROOT)));
    }

    /** Returns the tracer of the given name, creating it on first use. */
    public static Tracer get(String name) {
        return tracers.computeIfAbsent(name, Tracer::new);
    }

    public void setLevel(Level level) {
        // The level is stored before the flags are computed, because isEnabled reads this.level.
        // The flags are a snapshot that only setLevel refreshes.
        this.level = level;
        this.verbose = isEnabled(Level.VERBOSE);
        this.debug = isEnabled(Level.DEBUG);
        this.fine = isEnabled(Level.FINE);
    }

    public boolean isEnabled(Level level) {
        // Example: at DEBUG (ordinal 4), WARNING (1) is enabled and VERBOSE (5) is not.
        return level.ordinal() <= this.level.ordinal();
    }

    public void log(String msg, Level level) {
        if (isEnabled(level)) {
            System.out.println(LocalDateTime.now().format(TIMESTAMP) + " " + level + " [" + name + "] " + msg);
        }
    }
}
