package com.prilavia.util;

import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Byte sizes and durations: parsing and human-readable forms (binary multiples: 1k = 1024 bytes).
 */
public final class UtlUnit {
    public enum ByteUnit {
        /**
         * Each unit holds its size in bytes, in binary multiples.
         */
        Bytes(1L), Kilobytes(1L << 10), Megabytes(1L << 20), Gigabytes(1L << 30);

        private final long bytes;

        ByteUnit(long bytes) {
            this.bytes = bytes;
        }
    }

    /**
     * A number with an optional fraction, then optional letters. "1.5 GB" and ".5k" match; signs,
     * exponents and "1." do not.
     */
    private static final Pattern SIZE = Pattern.compile("([0-9]*\\.?[0-9]+)\\s*([a-zA-Z]*)");
    private static final String[] BYTE_SUFFIXES = {"B", "KB", "MB", "GB", "TB"};
    private static final TimeUnit[] TIME_UNITS = {TimeUnit.DAYS, TimeUnit.HOURS, TimeUnit.MINUTES, TimeUnit.SECONDS,
            TimeUnit.MILLISECONDS, TimeUnit.MICROSECONDS};
    private static final String[] TIME_SUFFIXES = {"d", "h", "m", "s", "ms", "us"};

    private UtlUnit() {
    }

    /**
     * Parses a size such as "8k", "1.5 GB" or "100" (a number without a suffix is in defaultUnit;
     * suffixes b, k/kb, m/mb, g/gb, any case) and returns it in targetUnit.
     */
    public static double parseBytes(String value, ByteUnit defaultUnit, ByteUnit targetUnit) {
        Matcher m = value == null ? null : SIZE.matcher(value.trim());
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("invalid byte size '" + value + "'");
        }
        ByteUnit unit;
        switch (m.group(2).toLowerCase(Locale.ROOT)) {
            case "": unit = defaultUnit; break;
            case "b": unit = ByteUnit.Bytes; break;
            case "k": case "kb": unit = ByteUnit.Kilobytes; break;
            case "m": case "mb": unit = ByteUnit.Megabytes; break;
            case "g": case "gb": unit = ByteUnit.Gigabytes; break;
            default: throw new IllegalArgumentException("invalid byte size unit in '" + value + "'");
        }
        // Example: parseBytes("1.5 GB", Bytes, Megabytes) = 1.5 * 2^30 / 2^20 = 1536.
        return Double.parseDouble(m.group(1)) * unit.bytes / targetUnit.bytes;
    }

    /** Returns e.g. "512 B", "1.5 KB", "2 GB" (at most 2 decimals). */
    public static String readableBytesSize(long bytes) {
        int i = 0;
        double value = bytes;
        // Stops at TB. Math.abs lets negative sizes scale too. Example: 1536 gives 1.5 KB.
        while (Math.abs(value) >= 1024 && i < BYTE_SUFFIXES.length - 1) {
            value /= 1024;
            i++;
        }
        return format(value, 2) + " " + BYTE_SUFFIXES[i];
    }

    /** Returns the duration in its largest whole unit with 2 decimals, e.g. "1.25 ms". */
    public static String formatDuration(long duration, TimeUnit unit) {
        return formatDuration(duration, unit, 2);
    }

    /**
     * Returns the duration in its largest whole unit (days down to nanoseconds) with at most the
     * given number of decimals, e.g. "3 s" or "1.25 ms".
     */
    public static String formatDuration(long duration, TimeUnit unit, int decimals) {
        long nanos = unit.toNanos(duration);
        for (int i = 0; i < TIME_UNITS.length; i++) {
            long unitNanos = TIME_UNITS[i].toNanos(1);
            // Picks the largest unit the duration reaches; below 1 µs it prints whole nanoseconds.
            // Example: 1,250,000 ns gives "1.25 ms".
            if (Math.abs(nanos) >= unitNanos) {
                return format((double) nanos / unitNanos, decimals) + " " + TIME_SUFFIXES[i];
            }
        }
        return nanos + " ns";
    }

    private static String format(double value, int decimals) {
        // Rounds half up and strips trailing zeros: 2.0 gives "2" and 1.255 gives "1.26".
        // toPlainString keeps 1000 from printing as "1E+3". Negative decimals act as 0.
        return java.math.BigDecimal.valueOf(value).setScale(Math.max(0, decimals), java.math.RoundingMode.HALF_UP)
                .stripTrailingZeros().toPlainString();
    }
}
