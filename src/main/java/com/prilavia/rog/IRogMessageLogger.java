/*
 * Declares a named log of IRogMessage entries that is opened, written with log and flush, read
 * back by offset or through a receiver callback, then closed or deleted. Batch flags and the flush
 * argument on the log overloads mark commit and flush points. A nested Stats view exposes
 * counters, queue figures and file sizes, and errors are reported through a settable ErrorHandler.
 */
package com.prilavia.rog;

import com.prilavia.stats.IStats;

import java.io.IOException;

public interface IRogMessageLogger {

    /**
     * The counts separate commits from flushes, and implicit flushes from explicit ones, alongside
     * queue capacity and file usage.
     */
    interface Stats extends IStats {

        public long getNumMessagesLogged();

        public long getNumCommits();

        public long getNumFlushesImplicit();

        public long getNumFlushesExplicit();

        public boolean isDetached();

        public int getDisruptorCapacity();

        public int getDisruptorRemaining();

        public String getDisruptorClaimStrategy();

        public String getDisruptorWaitStrategy();

        public IStats.Latencies getOfferToPollLatencies();

        public long getFileSize();

        public long getFileSizeUsed();

    }

    /**
     * Callback type taken by read and readFrom.
     */
    interface IMessageReceiver {
        void handleMessage(IRogMessage msg);
    }

    interface ErrorHandler {
        void onError(Throwable thr);
    }

    String getName();

    void setErrorHandler(ErrorHandler errorHandler);

    ErrorHandler getErrorHandler();

    void open() throws Exception;

    boolean isOpen();

    boolean wasRepaired();

    Stats getStats();

    boolean isReadInProgress();

    IRogMessage readAt(long offset);

    IRogMessage readOne();

    void readFrom(long offset, IMessageReceiver receiver);

    void read(IMessageReceiver receiver);

    void stopRead();

    long getPositionInLog(IRogMessage msg);

    int getSizeInLog(IRogMessage msg);

    /**
     * batchStart and batchEnd mark the first and last message of a batch; a batch end counts as a
     * commit.
     */
    void log(IRogMessage msg, boolean batchStart, boolean batchEnd);

    void log(IRogMessage msg);

    /**
     * Adds a flush flag to the batch-marking form.
     */
    void log(IRogMessage msg, boolean batchStart, boolean batchEnd, boolean flush);

    /**
     * An explicit flush; passing sync also forces the written entries to disk.
     */
    void flush(boolean sync);

    void delete() throws IOException;

    void close();

}
