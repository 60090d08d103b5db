package com.prilavia.rog.log;

import com.prilavia.ods.OdsException;
import com.prilavia.query.QueryEngine;
import com.prilavia.query.QueryException;
import com.prilavia.query.QueryParseException;
import com.prilavia.query.index.IdxField;
import com.prilavia.rog.log.RogLogReader.Entry;

import java.io.File;
import java.util.Collection;
import java.util.Set;

/**
 * A query engine over transaction log entries with Long keys. The overrides narrow the return
 * types to log-specific queries, result sets, fields and repositories. A field from getField
 * records the object type that declares it. Its set of payload types can grow through
 * registerPayloadType, and the getField variant that takes payload types may be given null for
 * them. A field name has the form [TYPE.]FIELD, where the type part is optional. Each log added
 * through addTransactionLogForQuery becomes a new repository, and that repository is included in
 * getRepositories().
 */
public interface RogLogQueryEngine extends QueryEngine<Long, Entry> {

	/**
	 * I extend the IdxField interface with information specific to log objects.
	 *
	 * @param <T> the value type for the field
	 */
	interface RogLogField<T> extends IdxField<Entry, T> {

		/**
		 * Returns the field object type.
		 *
		 * @return the field object type.
		 */
		Class<?> getObjectType();

		/**
		 * Returns the field canonical name.
		 *
		 * @return the field canonical name.
		 */
		@Override
		String getCanonicalName();

		/**
		 * Register a payload type with the field.
		 * @param payloadType the payload type to register
		 */
		void registerPayloadType(Class<?> payloadType);

		/**
		 * Returns the payload types registered for this field.
		 *
		 * @return set of payload types.
		 */
		Set<Class<?>> getPayloadTypes();
	}

	/**
	 * Executes a query.
	 *
	 * @param query the query text
	 * @return Query result set.
	 */
	@Override
	RogLogQueryResultSet execute(String query);

	/**
	 * Creates query instance.
	 *
	 * @return query instance
	 */
	@Override
	RogLogQuery createQuery(String query);

	/**
	 * Creates query instance.
	 *
	 * @return query instance
	 */
	@Override
	RogLogQuery createQuery();

	/**
	 * Executes a query.
	 *
	 * @param query the query to execute
	 * @return Query result set.
	 */
	RogLogQueryResultSet execute(RogLogQuery query);

	/**
	 * Returns the field for a fully qualified field identifier
	 * in the format [TYPE.]FIELD.
	 *
	 * @param fqName the fully qualified field in the format [TYPE.]FIELD
	 *
	 * @return the field
	 */
	@Override
	<T> RogLogField<T> getField(String fqName) throws QueryException, QueryParseException;

	/**
	 * Returns the field for a given type and field name.
	 *
	 * @param type the type declaring the field
	 * @param fieldName name of the field
	 *
	 * @return the field
	 */
	@Override
	<T> RogLogField<T> getField(Class<?> type, String fieldName);

	/**
	 * Returns or creates a field.
	 *
	 * @param type filter class
	 * @param fieldName name of index field
	 * @param fieldType the type of value in the field
	 * @param payloadTypes types of payload to be expected (or null)
	 *
	 * @return the field.
	 */
	@Override
	<T> RogLogField<T> getField(Class<?> type, String fieldName, Class<T> fieldType, Class<?>... payloadTypes);

	/**
	 * Returns or creates a field.
	 *
	 * @param className name of the type declaring the field
	 * @param fieldName name of the field
	 *
	 * @return the field
	 */
	@Override
	<T> RogLogField<T> getField(String className, String fieldName);

	/**
	 * Register an ODS factory.
	 *
	 * @param odsFactory the factory class
	 */
	void registerFactory(Class<?> odsFactory);

	/**
	 * Returns the loaded repositories.
	 *
	 * @return repository list
	 */
	@Override
	Collection<RogLogQueryRepository> getRepositories();

	/**
	 * Enables/disabled type inference
	 *
	 * @param enable true to enable
	 */
	void enableTypeInference(boolean enable);

	/**
	 * Enables/disables static fields
	 *
	 * @param enable true to enable
	 */
	void enableStaticFields(boolean enable);

	/**
	 * Adds a transaction log to the engine for queries.
	 *
	 * @param logFile Transaction log file
	 * @param name Transaction log name
	 * @return the new repository
	 */
	RogLogQueryRepository addTransactionLogForQuery(File logFile, String name) throws OdsException, Exception;
}
