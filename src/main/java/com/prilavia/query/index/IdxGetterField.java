package com.prilavia.query.index;

import com.prilavia.query.QueryException;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A field read through its type's public getter: getX(), isX() (boolean) or x(). An engine reads
 * fields of something other than the queried object (e.g. a log entry's payload) by overriding
 * target().
 */
public class IdxGetterField<T, F> implements IdxField<T, F> {
    private final Class<?> objectType;
    private final Method getter;
    private final String canonicalName;

    /**
     * @throws QueryException if the type has no getter for the name
     */
    public IdxGetterField(Class<?> objectType, String name) {
        this.objectType = objectType;
        // getMethod finds public methods only, inherited ones included.
        this.getter = findGetter(objectType, name);
        if (getter == null) {
            throw new QueryException("unknown field '" + name + "' of " + objectType.getName());
        }
        // This lets a public getter of a non-public class be invoked; a failure here is silent and
        // shows up later when the value is read.
        getter.trySetAccessible();
        // Uses the name as written, e.g. "...Order.total", not the getter's name.
        this.canonicalName = objectType.getName() + "." + name;
    }

    private static Method findGetter(Class<?> type, String name) {
        if (name.isEmpty()) {
            return null;
        }
        // Only the first character is upper-cased: "total" gives getTotal.
        String cap = Character.toUpperCase(name.charAt(0)) + name.substring(1);
        // Tried in this order, so getX wins over x when both exist.
        String[] names = {"get" + cap, "is" + cap, name};
        for (int i = 0; i < names.length; i++) {
            try {
                Method m = type.getMethod(names[i]);
                Class<?> r = m.getReturnType();
                // isX counts only with a boolean or Boolean return; a void method never counts.
                if (r != void.class && (i != 1 || r == boolean.class || r == Boolean.class)) {
                    return m;
                }
            }
            catch (NoSuchMethodException e) {
                // try the next form
            }
        }
        return null;
    }

    /**
     * Returns the type that declares the field.
     */
    public Class<?> getObjectType() {
        return objectType;
    }

    /**
     * Returns the getter's return type, primitives boxed.
     */
    public final Class<?> getValueType() {
        // For example, an int getter gives Integer.
        return MethodType.methodType(getter.getReturnType()).wrap().returnType();
    }

    @Override
    public String getCanonicalName() {
        return canonicalName;
    }

    /**
     * Returns the object whose getter is read; null or an object of another type gives the value
     * null.
     */
    protected Object target(T object) {
        return object;
    }

    @Override
    @SuppressWarnings("unchecked")
    public F getValue(T object) {
        Object target = target(object);
        // isInstance is false for null as well, so null and objects of other types give null
        // instead of failing.
        if (!objectType.isInstance(target)) {
            return null;
        }
        try {
            return (F) getter.invoke(target);
        }
        catch (ReflectiveOperationException e) {
            throw new QueryException("reading field " + canonicalName + " failed",
                    e instanceof InvocationTargetException ? e.getCause() : e);
        }
    }
}
