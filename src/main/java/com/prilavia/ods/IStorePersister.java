/*
 * Adds lifecycle, startup checks, error and event handlers, and metadata transfer to the
 * transaction-log and writer contracts. Startup expectations and handlers are set through setters.
 * open has four overloads; the fullest one takes serialized metadata at an offset, whether to
 * truncate the live log, and whether reads and writes may run concurrently.
 */
package com.prilavia.ods;

import com.prilavia.event.IEventHandler;
import com.prilavia.io.IOElasticBuffer;

/**
 * Persists a store's commit entries and reads them back at recovery.
 */
public interface IStorePersister extends IStoreTransactionLog, IStoreWriter {
    public enum StartupExpectation {
        LogPresence,
        LogEmptiness
    }

    public enum LogPresenceExpectation {
        None,
        Present,
        Absent
    }

    public enum LogEmptinessExpectation {
        None,
        Empty,
        NotEmpty
    }

    /**
     * Receives the failures of the persister.
     */
    public interface ErrorHandler {
        public void onError(Exception e);
    }

    /**
     * value is typed Enum<?>, so this one setter accepts values of either LogPresenceExpectation
     * or LogEmptinessExpectation.
     */
    public void setStartupExpectation(StartupExpectation expectation, Enum<?> value);

    public void open(IOElasticBuffer serializedMetadata, int serializedMetadataOffset, boolean truncateLive,
            boolean concurrentReadWrite) throws Exception;

    public void open(IOElasticBuffer serializedMetadata, int serializedMetadataOffset, boolean truncateLive)
            throws Exception;

    /**
     * The shortest overloads take no metadata buffer and no truncation flag.
     */
    public void open(boolean concurrentReadWrite) throws Exception;

    public void open() throws Exception;

    public boolean isOpen();

    public String getName();

    public StorePersisterDescriptor getDescriptor();

    public void setErrorHandler(ErrorHandler errorHandler);

    public ErrorHandler getErrorHandler();

    public void setEventHandler(IEventHandler eventHandler);

    public IEventHandler getEventHandler();

    public IStorePersisterStats getStats();

    public boolean wasRepaired();

    /**
     * Serializes the persister's metadata into the buffer, for a member being initialized.
     */
    public void readMetadata(IOElasticBuffer buffer);

    public void fail(Exception cause);

    public void fail();

    public void close();
}
