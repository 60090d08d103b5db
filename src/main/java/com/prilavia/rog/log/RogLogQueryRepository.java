package com.prilavia.rog.log;

import com.prilavia.query.QueryRepository;

/**
 * The entries of one transaction log, keyed by file position, as a repository for log queries.
 */
public interface RogLogQueryRepository extends QueryRepository<Long, RogLogReader.Entry> {
}
