package com.prilavia.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Throwable helpers.
 */
public final class UtlThrowable {
    private UtlThrowable() {
    }

    /** Returns the throwable's stack trace (with its causes) as text. */
    public static String prepareStackTrace(Throwable t) {
        StringWriter sw = new StringWriter();
        // printStackTrace writes causes and suppressed exceptions too.
        t.printStackTrace(new PrintWriter(sw, true));
        return sw.toString();
    }
}
