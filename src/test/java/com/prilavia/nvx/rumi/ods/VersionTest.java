/*
 * Tests Version.main by capturing System.out in a buffer. run restores the original stream in
 * finally even when main throws, and it drops carriage returns so output compares with "\n" line
 * ends. Without arguments it prints the component string, "-forbuild" prints build properties, and
 * a repeated or unknown flag throws.
 */
package com.prilavia.nvx.rumi.ods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class VersionTest {
    private static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // Autoflush makes sure each printed line reaches the buffer before it is read.
        System.setOut(new PrintStream(buf, true));
        try {
            Version.main(args);
        } finally {
            System.setOut(out);
        }
        return buf.toString().replace("\r", "");
    }

    @Test
    public void printsComponentOrBuildLinesAndRejectsBadUsage() {
        assertEquals(new Version().getComponentString() + "\n", run());
        assertEquals("nvx-rumi-ods v4.0 (build 579)\n", run());
        assertEquals("build.version=4.0.579\nbuild.releaseversion=4.0\n", run("-forbuild"));
        assertThrows(RuntimeException.class, () -> run("-forbuild", "-forbuild"));
        assertThrows(RuntimeException.class, () -> run("-other"));
    }
}
