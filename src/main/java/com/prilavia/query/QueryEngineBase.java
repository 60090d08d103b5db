package com.prilavia.query;

import com.prilavia.query.index.IdxField;
import com.prilavia.query.index.IdxGetterField;
import com.prilavia.query.predicates.Comparison;

import java.lang.invoke.MethodType;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The engine the store and log query engines extend. It parses query text into the engine's query
 * class, resolves and caches fields, and evaluates text and built queries alike over the objects
 * of the repository named in FROM: filter (WHERE), GROUP BY (one row per value, the group's first
 * object), HAVING, ORDER BY (stable, null first when ascending), LIMIT.
 *
 * A subclass supplies newQuery() and newResultSet(rows), getRepositories(), and an
 * execute(ItsQuery) that calls evaluate(query); it narrows getField's return type by overriding
 * with a cast of super.getField(...). Fields are resolved by resolveField(type, name), by default
 * to the getter of the type (of the engine's object type for a name without TYPE); resolveType
 * maps the TYPE part to a class (default Class.forName). Both are hooks a subclass may override.
 *
 * @param <K> the type of the objects' keys
 * @param <T> the type of the queried objects
 * @param <Q> the engine's query class
 * @param <R> the engine's result set type
 */
public abstract class QueryEngineBase<K, T, Q extends QueryBase<T, Q>, R extends QueryResultSet<T>>
        implements QueryEngine<K, T> {
    private final Class<T> objectType;
    /**
     * The cache key is TYPE.FIELD with the class's binary name, or the bare name for the engine's
     * object type. A bare name and its TYPE.FIELD form are therefore cached separately.
     */
    private final Map<String, IdxField<T, ?>> fields = new ConcurrentHashMap<>();

    protected QueryEngineBase(Class<T> objectType) {
        this.objectType = objectType;
    }

    /**
     * Returns a new empty query of the engine's query class.
     */
    protected abstract Q newQuery();

    /**
     * Wraps the rows of an evaluated query into the engine's result set.
     */
    protected abstract R newResultSet(List<QueryResultSet.Row<T>> rows);

    /**
     * Resolves a field; type is null for a name without TYPE.
     *
     * @throws QueryException if there is no such field
     */
    protected IdxField<T, ?> resolveField(Class<?> type, String name) {
        // Throws QueryException when the type has no matching public getter; a failed resolution
        // caches nothing.
        return new IdxGetterField<T, Object>(type == null ? objectType : type, name);
    }

    /**
     * Maps the TYPE part of a field name to a class.
     *
     * @throws QueryException if there is no such type
     */
    protected Class<?> resolveType(String className) {
        try {
            // Class.forName needs the binary name, so a nested class is written Outer$Inner, which
            // NAME allows.
            return Class.forName(className);
        }
        catch (ClassNotFoundException e) {
            throw new QueryException("unknown type '" + className + "'", e);
        }
    }

    /**
     * Returns the repository named in a FROM clause (default: the one of getRepositories() with
     * that name).
     *
     * @throws QueryException if there is none
     */
    protected QueryRepository<?, T> findRepository(String name) {
        // The first repository with the name wins. The lookup runs on every evaluation, so it sees
        // the current repositories.
        for (QueryRepository<K, T> repository : getRepositories()) {
            if (repository.getName().equals(name)) {
                return repository;
            }
        }
        throw new QueryException("unknown repository '" + name + "'");
    }

    @Override
    public R execute(String query) {
        return evaluate(createQuery(query));
    }

    @Override
    public Q createQuery(String query) {
        return new QueryParser<>(this, query).parse(newQuery());
    }

    @Override
    public Q createQuery() {
        return newQuery();
    }

    @Override
    public <F> IdxField<T, F> getField(String fqName) throws QueryException, QueryParseException {
        // The name is checked before splitting, so a name such as "a..b" or ".x" is a parse error
        // rather than a reflection failure.
        if (!QueryParser.NAME.matcher(fqName).matches()) {
            throw new QueryParseException("not a [TYPE.]FIELD name: '" + fqName + "'");
        }
        // The name is split at the last dot: "com.x.Order.total" gives type "com.x.Order" and
        // field "total".
        int dot = fqName.lastIndexOf('.');
        return dot < 0 ? getField((Class<?>) null, fqName) : getField(fqName.substring(0, dot), fqName.substring(dot + 1));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <F> IdxField<T, F> getField(Class<?> type, String fieldName) {
        String key = (type == null ? "" : type.getName() + ".") + fieldName;
        IdxField<T, ?> field = fields.get(key);
        if (field == null) {
            // Two racing callers may both resolve the field, but putIfAbsent keeps the first one
            // stored, so all callers share one instance.
            IdxField<T, ?> known = fields.putIfAbsent(key, field = resolveField(type, fieldName));
            field = known != null ? known : field;
        }
        return (IdxField<T, F>) field;
    }

    @Override
    public <F> IdxField<T, F> getField(Class<?> type, String fieldName, Class<F> fieldType, Class<?>... types) {
        IdxField<T, F> field = getField(type, fieldName);
        // Only getter fields are type-checked; other IdxField kinds are returned unchecked.
        if (field instanceof IdxGetterField) {
            Class<?> valueType = ((IdxGetterField<?, ?>) field).getValueType();
            // Both sides are boxed, so asking for int accepts a getter returning int, and asking
            // for Number accepts one returning long.
            if (!MethodType.methodType(fieldType).wrap().returnType().isAssignableFrom(valueType)) {
                throw new QueryException("field " + field.getCanonicalName() + " holds " + valueType.getName()
                        + ", not " + fieldType.getName());
            }
        }
        return field;
    }

    @Override
    public <F> IdxField<T, F> getField(String className, String fieldName) {
        return getField(resolveType(className), fieldName);
    }

    /**
     * Runs a query made by this engine's createQuery.
     *
     * @throws QueryException if it is another kind of query, its repository is unknown or missing,
     *         it has HAVING without GROUP BY, or a field cannot be read or compared
     */
    protected final R evaluate(Query<T> query) {
        // Only QueryBase subclasses carry the recorded parts that are read below.
        if (!(query instanceof QueryBase)) {
            throw new QueryException("not a query of this engine: " + query);
        }
        QueryBase<T, ?> q = (QueryBase<T, ?>) query;
        // A built query bypasses the parser's check, so the rule is enforced here again.
        if (q.having != null && q.groupBy == null) {
            throw new QueryException("HAVING without GROUP BY");
        }
        if (q.repository == null && q.repositoryName == null) {
            throw new QueryException("query has no FROM");
        }
        List<T> objects = new ArrayList<>();
        // A repository given directly takes precedence over a name.
        for (T object : q.repository != null ? q.repository : findRepository(q.repositoryName)) {
            if (q.where == null || q.where.test(object)) {
                objects.add(object);
            }
        }
        if (q.groupBy != null) {
            // LinkedHashMap keeps the groups in order of first appearance, and null forms its own
            // group. Keys are compared with equals, so Integer 1 and Long 1 form separate groups.
            Map<Object, T> groups = new LinkedHashMap<>();
            for (T object : objects) {
                groups.putIfAbsent(q.groupBy.getValue(object), object);
            }
            objects = new ArrayList<>(groups.values());
            if (q.having != null) {
                // HAVING is tested only on each group's first object.
                objects.removeIf(object -> !q.having.test(object));
            }
        }
        if (q.orderBy != null) {
            // Values are read on every comparison. Values that cannot be compared throw
            // QueryException during the sort.
            Comparator<T> order = (a, b) -> Comparison.compareValues(q.orderBy.getValue(a), q.orderBy.getValue(b));
            // List.sort is stable, so equal keys keep their filtered or grouped order. reversed()
            // puts null last for DESC.
            objects.sort(q.sortOrder == Query.SortOrder.DESC ? order.reversed() : order);
        }
        // Skip is clamped so subList never fails: a skip of 10 over 3 objects gives from = to = 3
        // and no rows.
        int from = Math.min(q.skip, objects.size());
        // The sum is done in long so that skip + count cannot overflow, e.g. skip 5 with count
        // Integer.MAX_VALUE.
        int to = q.count < 0 ? objects.size() : (int) Math.min(objects.size(), (long) from + q.count);
        List<QueryResultSet.Row<T>> rows = new ArrayList<>(to - from);
        for (T object : objects.subList(from, to)) {
            // SELECT * leaves selected empty, so each row gets an empty value list.
            List<Object> values = new ArrayList<>(q.selected.size());
            for (IdxField<T, ?> field : q.selected) {
                values.add(field.getValue(object));
            }
            rows.add(new QueryResultSet.Row<>(object, values));
        }
        return newResultSet(rows);
    }
}
