package com.prilavia.rog.log;

import com.prilavia.ods.IStoreObjectFactory;
import com.prilavia.ods.OdsException;
import com.prilavia.ods.StoreObjectFactoryRegistry;
import com.prilavia.query.QueryBase;
import com.prilavia.query.QueryEngineBase;
import com.prilavia.query.QueryException;
import com.prilavia.query.QueryParseException;
import com.prilavia.query.QueryResultSet;
import com.prilavia.query.index.IdxGetterField;
import com.prilavia.rog.log.RogLogReader.Entry;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs queries over the entries of transaction logs, each log added by addTransactionLogForQuery
 * (opened read only) being a repository named after the log.
 *
 * Fields: a field of Entry ([RogLogReader$Entry.]operation, transactionId, ...) is one of the
 * static fields, known for every entry; TYPE.FIELD with another TYPE reads the entry's object when
 * it is a TYPE (and, once payload types are registered, one of them), the object being rebuilt
 * through the factory registered for the entry (see registerFactory). A FIELD without TYPE is the
 * entry's own when static fields are enabled (the default) and Entry has it; otherwise, with type
 * inference enabled (off by default), it is read from each entry's object by the getter of the
 * object's own class (null when it has none); otherwise it is unknown.
 */
public final class RogLogQueryEngineImpl extends QueryEngineBase<Long, Entry, RogLogQueryEngineImpl.LogQuery, RogLogQueryResultSet>
        implements RogLogQueryEngine {

    static final class LogQuery extends QueryBase<Entry, LogQuery> implements RogLogQuery {
    }

    // a field of the entry (declared by Entry) or of the entry's object (declared by another type)
    private static final class LogField<F> extends IdxGetterField<Entry, F> implements RogLogField<F> {
        /**
         * Empty means objects of any type qualify (see payload).
         */
        private final Set<Class<?>> payloadTypes = ConcurrentHashMap.newKeySet();

        LogField(Class<?> type, String name) {
            super(type, name);
        }

        @Override
        protected Object target(Entry entry) {
            // Entry fields read the entry itself. A field of any other declared type reads the
            // entry's object, or has no target when the object is of none of the registered
            // payload types.
            return getObjectType() == Entry.class ? entry : payload(entry, payloadTypes);
        }

        @Override
        public void registerPayloadType(Class<?> payloadType) {
            payloadTypes.add(payloadType);
        }

        @Override
        public Set<Class<?>> getPayloadTypes() {
            return Collections.unmodifiableSet(payloadTypes);
        }
    }

    // a field of the entry's object, read by the getter of the object's class (type inference)
    private static final class InferredField<F> implements RogLogField<F> {
        private final String name;
        private final Set<Class<?>> payloadTypes = ConcurrentHashMap.newKeySet();
        /**
         * Kept per object class. An empty Optional records that the class has no such getter, so
         * the lookup is not retried; a ConcurrentHashMap cannot hold null values.
         */
        private final Map<Class<?>, Optional<IdxGetterField<Object, F>>> getters = new ConcurrentHashMap<>();

        InferredField(String name) {
            this.name = name;
        }

        @Override
        public F getValue(Entry entry) {
            final Object object = payload(entry, payloadTypes);
            if (object == null) {
                return null;
            }
            final Optional<IdxGetterField<Object, F>> getter = getters.computeIfAbsent(object.getClass(), type -> {
                try {
                    return Optional.of(new IdxGetterField<Object, F>(type, name));
                } catch (QueryException e) {
                    return Optional.empty(); // objects of this type do not have the field
                }
            });
            // Null when the object's class has no getter for the field.
            return getter.isPresent() ? getter.get().getValue(object) : null;
        }

        @Override
        public Class<?> getObjectType() {
            return Object.class;
        }

        @Override
        public String getCanonicalName() {
            // Example: a field named size is called "java.lang.Object.size".
            return Object.class.getName() + "." + name;
        }

        @Override
        public void registerPayloadType(Class<?> payloadType) {
            payloadTypes.add(payloadType);
        }

        @Override
        public Set<Class<?>> getPayloadTypes() {
            return Collections.unmodifiableSet(payloadTypes);
        }
    }

    /**
     * Keeps insertion order, so getRepositories lists logs in the order they were added.
     */
    private final Map<String, RogLogQueryRepository> repositories = new LinkedHashMap<>();
    /**
     * One inferred field per name, shared by every query that asks for it.
     */
    private final Map<String, InferredField<?>> inferredFields = new ConcurrentHashMap<>();
    private volatile boolean typeInference;
    private volatile boolean staticFields = true;

    public RogLogQueryEngineImpl() {
        super(Entry.class);
    }

    // the entry's object when it is of one of the payload types (any, when none is registered)
    private static Object payload(Entry entry, Set<Class<?>> payloadTypes) {
        final Object object;
        try {
            // Rebuilding the object needs the factory registered for the entry; without it this
            // throws.
            object = entry.getObject();
        } catch (OdsException e) {
            throw new QueryException("cannot read the object of the entry at " + entry.getFilePosition() + " (register its factory)", e);
        }
        // With no payload type registered, any object qualifies.
        if (payloadTypes.isEmpty()) {
            return object;
        }
        for (Class<?> type : payloadTypes) {
            if (type.isInstance(object)) {
                return object;
            }
        }
        // The object matches none of the registered types.
        return null;
    }

    @Override
    protected LogQuery newQuery() {
        return new LogQuery();
    }

    @Override
    protected RogLogQueryResultSet newResultSet(List<QueryResultSet.Row<Entry>> rows) {
        // The result set only wraps the evaluated rows.
        return () -> rows;
    }

    @Override
    protected LogField<?> resolveField(Class<?> type, String name) {
        return new LogField<Object>(type, name);
    }

    @Override
    public RogLogQueryResultSet execute(RogLogQuery query) {
        return evaluate(query);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RogLogField<T> getField(String fqName) throws QueryException, QueryParseException {
        return (RogLogField<T>) super.getField(fqName);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RogLogField<T> getField(Class<?> type, String fieldName) {
        // A field qualified by Entry is refused while static fields are off.
        if (type == Entry.class && !staticFields) {
            throw new QueryException("static fields are disabled: " + fieldName);
        }
        // A null type means an unqualified field name.
        if (type == null) {
            if (staticFields) {
                try {
                    return (RogLogField<T>) super.getField(Entry.class, fieldName);
                } catch (QueryException e) {
                    // Without type inference, the entry's lookup error stands.
                    if (!typeInference) {
                        throw e;
                    }
                    // not a field of the entry: inferred from its object
                }
            } else if (!typeInference) {
                throw new QueryException("unknown field '" + fieldName + "' (static fields and type inference are disabled)");
            }
            // Reached only with type inference on.
            return (RogLogField<T>) inferredFields.computeIfAbsent(fieldName, InferredField::new);
        }
        return (RogLogField<T>) super.getField(type, fieldName);
    }

    @Override
    public <T> RogLogField<T> getField(Class<?> type, String fieldName, Class<T> fieldType, Class<?>... payloadTypes) {
        final RogLogField<T> field = (RogLogField<T>) super.getField(type, fieldName, fieldType, payloadTypes);
        // The varargs array itself can be null.
        if (payloadTypes != null) {
            for (Class<?> payloadType : payloadTypes) {
                field.registerPayloadType(payloadType);
            }
        }
        return field;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> RogLogField<T> getField(String className, String fieldName) {
        return (RogLogField<T>) super.getField(className, fieldName);
    }

    /**
     * Registers a store object factory class (made by its public static create(Properties), else
     * its public no-argument constructor) so that the objects of the entries it made can be read.
     */
    @Override
    public void registerFactory(Class<?> odsFactory) {
        if (!IStoreObjectFactory.class.isAssignableFrom(odsFactory)) {
            throw new IllegalArgumentException(odsFactory.getName() + " is not an " + IStoreObjectFactory.class.getSimpleName());
        }
        Object factory;
        try {
            try {
                // getMethod finds only public methods, so a non-public create falls back to the
                // constructor just like a missing one.
                final Method create = odsFactory.getMethod("create", Properties.class);
                if (!Modifier.isStatic(create.getModifiers())) {
                    // An instance method named create counts as missing.
                    throw new NoSuchMethodException();
                }
                // The cast passes null as the single Properties argument instead of as the varargs
                // array.
                factory = create.invoke(null, (Properties) null);
            } catch (NoSuchMethodException e) {
                // Needs a public no-argument constructor.
                factory = odsFactory.getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            // Also covers a create or constructor that throws (InvocationTargetException).
            throw new IllegalArgumentException("cannot create factory " + odsFactory.getName(), e);
        }
        StoreObjectFactoryRegistry.getInstance().registerObjectFactory((IStoreObjectFactory) factory);
    }

    @Override
    public synchronized Collection<RogLogQueryRepository> getRepositories() {
        // A copy, taken under the lock, so callers can iterate it while logs are added.
        return new ArrayList<>(repositories.values());
    }

    @Override
    public void enableTypeInference(boolean enable) {
        typeInference = enable;
    }

    @Override
    public void enableStaticFields(boolean enable) {
        staticFields = enable;
    }

    /**
     * Opens the log (name.log, or the numbered live log, in the file's folder) read only.
     *
     * @throws OdsException if the file is not that log's live log or the name is taken
     */
    @Override
    public synchronized RogLogQueryRepository addTransactionLogForQuery(File logFile, String name) throws OdsException, Exception {
        if (repositories.containsKey(name)) {
            throw new OdsException("a log named '" + name + "' is already queried");
        }
        final Properties props = new Properties();
        // The log set's root is the folder holding the given file.
        props.setProperty(RogLog.PROP_STORE_ROOT, logFile.getAbsoluteFile().getParent());
        props.setProperty(RogLog.PROP_LOG_MODE, "r");
        // Read only and never scavenged, so querying cannot alter or delete the log.
        props.setProperty(RogLog.PROP_LOG_SCAVENGE_POLICY, "Disabled");
        final RogLog log = RogLog.create(name, props);
        try {
            log.open();
            // Canonical paths are compared, so relative paths and links to the same file match.
            if (!log.getLogFile().getCanonicalFile().equals(logFile.getCanonicalFile())) {
                throw new OdsException("'" + logFile + "' is not the live log of '" + name + "' (" + log.getLogFile() + ")");
            }
        } catch (Exception e) {
            // A log that failed to open or did not match the file is closed and never registered
            // under the name.
            log.close();
            throw e;
        }
        final RogLogQueryRepository repository = log.asRepository();
        // The repository is registered only once the log is open and checked.
        repositories.put(name, repository);
        return repository;
    }
}
