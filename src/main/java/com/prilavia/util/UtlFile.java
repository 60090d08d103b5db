package com.prilavia.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public final class UtlFile {
    private UtlFile() {
    }

    /** Copies src to dst, replacing dst if it exists. */
    public static void copyFile(File src, File dst) throws IOException {
        // Without REPLACE_EXISTING an existing dst would raise FileAlreadyExistsException.
        Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** Returns a file size in readable form, e.g. "1.5 MB". */
    public static String readableFileSize(long size) {
        // Uses binary multiples, e.g. 1536 gives "1.5 KB".
        return UtlUnit.readableBytesSize(size);
    }
}
