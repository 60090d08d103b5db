package com.prilavia.rog;

import com.prilavia.rog.log.RogLogReader;

/**
 * Receives the changes a change-data-capture processor reads from a transaction log.
 */
public interface IRogChangeDataCaptureHandler {

    /**
     * Receives one change of a committed transaction; the changes of a transaction arrive in log
     * order, after its commit was logged. A change whose handling throws is handed over again by
     * the next run, with the rest of its transaction.
     */
    void onChange(RogLogReader.Entry change) throws Exception;
}
