package com.prilavia.ods;

import com.prilavia.io.IOElasticBuffer;

import java.io.IOException;

/**
 * Reads the commit entries a store writer wrote.
 */
public interface IStoreReader {
    /**
     * Receives what a read delivers.
     */
    public interface ReadCallback {
        public void metadata(IOElasticBuffer metadata) throws Exception;

        /**
         * @return false to suspend the read; a later read resumes after this entry.
         */
        public boolean entry(StoreCommitEntry entry) throws Exception;

        /**
         * Called once when the read ends. A callback that holds entries until a commit's end entry
         * must drop or apply what it still holds here.
         */
        public void done(int status) throws Exception;
    }

    /**
     * Reads entries one at a time.
     */
    public interface IterativeReader {
        /**
         * Times are in milliseconds, going by recordReadLegTime.
         */
        public interface Stats {
            public long startTime();

            /**
             * Takes the duration of one read leg, in milliseconds.
             */
            public void recordReadLegTime(long timeInMillis);

            public long readTime();

            public long elapsedTime();

            public int numEntriesRead();

            public int numTransactionsRead();
        }

        public boolean open();

        public IOElasticBuffer metadata();

        public void seek(long position) throws IOException;

        /**
         * @return the next entry, or null at the end.
         */
        public StoreCommitEntry next() throws Exception;

        public Stats stats();

        public void close();
    }

    /**
     * Reads every entry into the callback.
     *
     * @return true when the read ran to its end, false when the callback suspended it.
     */
    public boolean read(ReadCallback callback) throws Exception;

    public boolean read(ReadCallback callback, int flags) throws Exception;

    public IterativeReader iterativeReader(int flags) throws Exception;
}
