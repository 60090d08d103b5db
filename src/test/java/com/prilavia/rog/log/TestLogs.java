package com.prilavia.rog.log;

import java.io.File;
import java.util.Properties;

/** What the log tests share. */
final class TestLogs {

    private TestLogs() {
    }

    /** The properties of a log under root with a 1 MB initial length, and the given key, value pairs. */
    static Properties props(File root, String... keyValues) {
        final Properties p = new Properties();
        p.setProperty("storeRoot", root.getPath());
        p.setProperty("initialLogLength", "1m");
        // keyValues must come in pairs: an odd count fails on keyValues[i + 1]. A later pair
        // overrides the defaults.
        for (int i = 0; i < keyValues.length; i += 2) {
            p.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return p;
    }
}
