package com.prilavia.rog.log;

import com.prilavia.query.QueryResultSet;

/**
 * The rows of a log query.
 */
public interface RogLogQueryResultSet extends QueryResultSet<RogLogReader.Entry> {
}
