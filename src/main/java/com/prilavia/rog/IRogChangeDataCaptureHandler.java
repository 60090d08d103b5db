package com.prilavia.rog;

import com.prilavia.rog.log.RogLogReader;

/**
 * Receives the changes a change-data-capture processor reads from a transaction log.
 */
public interface IRogChangeDataCaptureHandler {

    /**
     * Receives one change of a committed transaction; the changes of a transaction arrive in log
     * order, after its commit was logged. When this throws, the run ends and the next run hands
     * that transaction over again from its first change.
     */
    void onChange(RogLogReader.Entry change) throws Exception;
}
