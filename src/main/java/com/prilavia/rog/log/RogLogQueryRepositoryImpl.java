package com.prilavia.rog.log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * One log as a query repository: named after the log, iterating over the entries of its live log
 * file (read when iteration starts; the log must be open).
 */
final class RogLogQueryRepositoryImpl implements RogLogQueryRepository {

    private final RogLog log;

    RogLogQueryRepositoryImpl(RogLog log) {
        this.log = log;
    }

    @Override
    public String getName() {
        return log.getName();
    }

    @Override
    public Iterator<RogLogReader.Entry> iterator() {
        // All entries are read into memory before iteration starts, so the reader is closed before
        // the caller sees any entry, and each iterator() call rereads the log.
        final List<RogLogReader.Entry> entries = new ArrayList<RogLogReader.Entry>();
        try {
            final RogLogReader reader = log.createReader();
            try {
                for (RogLogReader.Entry entry; (entry = reader.next()) != null;) {
                    entries.add(entry);
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // iterator() cannot throw checked exceptions, so open and read failures surface
            // unchecked.
            throw new IllegalStateException("failed to read the entries of log '" + log.getName() + "'", e);
        }
        return entries.iterator();
    }
}
