/*
 * Re-declares each Query builder method to return RogLogQuery, so chained select, from, where,
 * order, group and limit calls over log entries keep the log-specific type and can be passed to
 * the log query engine's execute without a cast.
 */
package com.prilavia.rog.log;

import com.prilavia.query.Query;
import com.prilavia.query.QueryRepository;
import com.prilavia.query.index.IdxField;
import com.prilavia.query.predicates.Predicate;
import com.prilavia.rog.log.RogLogReader.Entry;

/**
 * I provide transaction log specific query capabilities
 */
public interface RogLogQuery extends Query<Entry> {

	@Override
	<T> RogLogQuery select(IdxField<Entry, T> field);

	@Override
	RogLogQuery from(String name);

	@Override
	RogLogQuery from(QueryRepository<?, Entry> repository);

	@Override
	RogLogQuery where(Predicate<Entry> predicate);

	@Override
	<T> RogLogQuery orderBy(IdxField<Entry, T> field, SortOrder sortOrder);

	@Override
	<T> RogLogQuery orderBy(IdxField<Entry, T> field);

	@Override
	<T> RogLogQuery groupBy(IdxField<Entry, T> field);

	@Override
	RogLogQuery having(Predicate<Entry> predicate);

	@Override
	RogLogQuery limit(int count);

	@Override
	RogLogQuery limit(int skipCount, int returnCount);
}
