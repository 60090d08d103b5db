package com.prilavia.emx;

import com.prilavia.io.IOBuffer;

/**
 * Reads a link on the thread that calls run() and hands the data to a callback.
 */
public interface EmxNwLnkReader {
    /**
     * All callbacks run on the thread in run().
     */
    interface Callback {
        /**
         * iobuf holds, from offset 0, the numBytes bytes not yet consumed (the rest of earlier
         * reads, then the new bytes). Returns how many leading bytes were consumed; the others are
         * passed again with the next data.
         */
        int handleReadData(EmxNwLnk link, IOBuffer iobuf, int numBytes);

        /** The peer closed the link, or it was closed here without stop(). */
        void handleLinkClosure(EmxNwLnk link);

        /**
         * Reading failed with an I/O error other than closure; run() returns after this call.
         */
        void handleLinkFailure(EmxNwLnk link, Throwable cause);
    }

    /**
     * Reads until end of stream, an error, or stop(); returns after the closure or failure callback.
     */
    void run();

    /**
     * Makes run() return without further callbacks, once its current call returns or (for a read
     * blocked on another thread) once the link is closed.
     */
    void stop();
}
