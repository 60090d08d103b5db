package com.prilavia.ods.impl;

import com.eaio.uuid.UUID;
import com.prilavia.ods.IStoreField;
import com.prilavia.ods.IStoreIndex;
import com.prilavia.ods.IStoreNonUniqueIndex;
import com.prilavia.ods.IStoreObject;
import com.prilavia.ods.IStoreQuery;
import com.prilavia.ods.IStoreQueryEngine;
import com.prilavia.ods.IStoreQueryRepository;
import com.prilavia.ods.IStoreQueryResultSet;
import com.prilavia.ods.IStoreUniqueIndex;
import com.prilavia.query.IQueryAPICallerContext;
import com.prilavia.query.QueryBase;
import com.prilavia.query.QueryEngineBase;
import com.prilavia.query.QueryException;
import com.prilavia.query.QueryParseException;
import com.prilavia.query.QueryResultSet;
import com.prilavia.query.index.IdxGetterField;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A binding's query engine and indexes. Queries run over one repository, named after the store,
 * holding the binding's objects (as they are when a query starts); a field without TYPE is a getter
 * of IStoreObject, TYPE.FIELD a getter of TYPE (null for objects of other types). The binding keeps
 * the indexes right through index, unindex and fieldUpdated, called while it holds its lock (the
 * lock given here, which also guards the object map).
 */
final class StoreQueryEngine extends QueryEngineBase<UUID, IStoreObject, StoreQueryEngine.StoreQuery, IStoreQueryResultSet>
        implements IStoreQueryEngine {

    static final class StoreQuery extends QueryBase<IStoreObject, StoreQuery> implements IStoreQuery {
    }

    static final class StoreField<F> extends IdxGetterField<IStoreObject, F> implements IStoreField<F> {
        StoreField(Class<?> type, String name) {
            super(type, name);
        }
    }

    private final class Repository implements IStoreQueryRepository {
        @Override
        public String getName() {
            return storeName;
        }

        @Override
        public Iterator<IStoreObject> iterator() {
            synchronized (lock) {
                // The objects are copied under the lock, so a query walks a snapshot. Later adds
                // and removes neither show up nor throw ConcurrentModificationException.
                return new ArrayList<IStoreObject>(objects.values()).iterator();
            }
        }
    }

    private final String storeName;
    private final boolean queryable;
    private final Object lock;
    private final Map<UUID, IStoreObject> objects;
    private final Repository repository = new Repository();
    private final List<StoreIndex<?, ?>> indexes = new ArrayList<StoreIndex<?, ?>>();
    private volatile IQueryAPICallerContext callerContext;

    StoreQueryEngine(String storeName, boolean queryable, Object lock, Map<UUID, IStoreObject> objects) {
        super(IStoreObject.class);
        this.storeName = storeName;
        this.queryable = queryable;
        this.lock = lock;
        this.objects = objects;
    }

    /**
     * Returns this engine for a call of the binding's query and index API.
     *
     * @throws IllegalStateException if the store is not queryable
     */
    StoreQueryEngine api() {
        if (!queryable) {
            throw new IllegalStateException("store '" + storeName + "' is not queryable");
        }
        return this;
    }

    @Override
    protected StoreQuery newQuery() {
        return new StoreQuery();
    }

    @Override
    protected IStoreQueryResultSet newResultSet(List<QueryResultSet.Row<IStoreObject>> rows) {
        // The result set wraps the rows list as given, without copying it.
        return () -> rows;
    }

    @Override
    protected StoreField<?> resolveField(Class<?> type, String name) {
        // A null type resolves the field as a getter of IStoreObject itself.
        return new StoreField<Object>(type == null ? IStoreObject.class : type, name);
    }

    @Override
    public Collection<IStoreQueryRepository> getRepositories() {
        // The list is immutable and always holds this binding's single repository.
        return List.of(repository);
    }

    @Override
    public IStoreQueryResultSet execute(IStoreQuery query) {
        return evaluate(query);
    }

    @Override
    public <T> IStoreField<T> getField(String fieldName) throws QueryException, QueryParseException {
        return (IStoreField<T>) super.<T>getField(fieldName);
    }

    @Override
    public <T> IStoreField<T> getField(String type, String fieldName) {
        return (IStoreField<T>) super.<T>getField(type, fieldName);
    }

    @Override
    public <T> IStoreField<T> getField(Class<?> type, String fieldName) {
        return (IStoreField<T>) super.<T>getField(type, fieldName);
    }

    @Override
    public <T> IStoreField<T> getField(Class<?> type, String fieldName, Class<T> fieldType, Class<?>... parameterTypes) {
        return (IStoreField<T>) super.getField(type, fieldName, fieldType, parameterTypes);
    }

    IStoreQueryRepository asQueryRepository() {
        return repository;
    }

    void setQueryAPICallerContext(IQueryAPICallerContext callerContext) {
        this.callerContext = callerContext;
    }

    /*---- indexes ----*/

    @SuppressWarnings("unchecked")
    <K, T extends IStoreObject> IStoreUniqueIndex<K, T> createUniqueIndex(String fieldPath, String name) {
        // A bad field path fails in getField before any lock is taken or index built.
        return (IStoreUniqueIndex<K, T>) addIndex(new StoreIndex.Unique<K, T>(name, getField(fieldPath), lock));
    }

    @SuppressWarnings("unchecked")
    <K, T extends IStoreObject> IStoreNonUniqueIndex<K, T> createNonUniqueIndex(String fieldPath, String name) {
        return (IStoreNonUniqueIndex<K, T>) addIndex(new StoreIndex.NonUnique<K, T>(name, getField(fieldPath), lock));
    }

    // indexes the objects held, then adds the index (one per field and per name)
    private StoreIndex<?, ?> addIndex(StoreIndex<?, ?> index) {
        synchronized (lock) {
            for (StoreIndex<?, ?> other : indexes) {
                // A second index on the same field is rejected even under another name. Fields
                // compare by canonical name, so different spellings of one field still clash.
                if (other.name.equals(index.name) || other.field.getCanonicalName().equals(index.field.getCanonicalName())) {
                    throw new IllegalArgumentException(index + ": there is already " + other);
                }
            }
            for (IStoreObject object : objects.values()) {
                final Object key = index.field.getValue(object);
                // A unique clash here throws before indexes.add. The partly filled index is then
                // discarded and the engine is left unchanged.
                index.check(object, key);
                index.put(object, key);
            }
            indexes.add(index);
            return index;
        }
    }

    private StoreIndex<?, ?> findIndex(String fieldPath) {
        // The field is resolved outside the lock, since only the index list needs guarding.
        final String field = getField(fieldPath).getCanonicalName();
        synchronized (lock) {
            for (StoreIndex<?, ?> index : indexes) {
                if (index.field.getCanonicalName().equals(field)) {
                    return index;
                }
            }
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    <K, T extends IStoreObject> IStoreUniqueIndex<K, T> getUniqueIndex(String fieldPath) {
        final StoreIndex<?, ?> index = findIndex(fieldPath);
        // This returns null when the field has no index or its index is non-unique.
        return index instanceof StoreIndex.Unique ? (IStoreUniqueIndex<K, T>) index : null;
    }

    @SuppressWarnings("unchecked")
    <K, T extends IStoreObject> IStoreNonUniqueIndex<K, T> getNonUniqueIndex(String fieldPath) {
        final StoreIndex<?, ?> index = findIndex(fieldPath);
        // This returns null when the field has no index or its index is unique.
        return index instanceof StoreIndex.NonUnique ? (IStoreNonUniqueIndex<K, T>) index : null;
    }

    boolean dropIndexByName(String name) {
        synchronized (lock) {
            // Names are unique across indexes, so at most one index is removed.
            return indexes.removeIf(index -> index.name.equals(name));
        }
    }

    boolean dropIndex(String fieldPath) {
        final StoreIndex<?, ?> index = findIndex(fieldPath);
        return index != null && dropIndex(index);
    }

    boolean dropIndex(IStoreIndex<?, ?> index) {
        synchronized (lock) {
            // Only an index held by this engine is removed. Any other index returns false.
            return indexes.remove(index);
        }
    }

    /*---- upkeep, under the binding's lock ----*/

    /**
     * (Re)indexes an object the binding is about to hold.
     *
     * @throws IllegalArgumentException (with no index changed) if a unique index holds another
     *         object under the object's key
     */
    void index(IStoreObject object) {
        // There are two passes. Every index checks first, so a clash in a later index leaves the
        // earlier ones untouched.
        final Object[] keys = new Object[indexes.size()];
        for (int i = 0; i < keys.length; i++) {
            // Each key is computed once and reused by the put pass, so the getter runs once per
            // index.
            indexes.get(i).check(object, keys[i] = indexes.get(i).field.getValue(object));
        }
        for (int i = 0; i < keys.length; i++) {
            indexes.get(i).put(object, keys[i]);
        }
    }

    void unindex(IStoreObject object) {
        for (StoreIndex<?, ?> index : indexes) {
            // Removal is by oid, so the object's current field values do not matter.
            index.remove(object.getOid());
        }
    }

    /**
     * Re-keys a held object in the indexes on the field after an in-place update.
     *
     * @throws IllegalArgumentException (with no index changed) if a unique index holds another
     *         object under the new value
     */
    <T> void fieldUpdated(IStoreObject object, IStoreField<T> field, T newValue) {
        synchronized (lock) {
            // The indexes are left alone when the object is not held, or when a different instance
            // under the same oid is.
            if (objects.get(object.getOid()) != object) {
                return;
            }
            for (StoreIndex<?, ?> index : indexes) {
                if (index.field.getCanonicalName().equals(field.getCanonicalName())) {
                    // At most one index matches, since there is one per field. A check that throws
                    // therefore leaves every index unchanged.
                    index.check(object, newValue);
                    index.put(object, newValue);
                }
            }
        }
    }
}
