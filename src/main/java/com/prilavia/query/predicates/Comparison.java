package com.prilavia.query.predicates;

import com.prilavia.query.QueryException;
import com.prilavia.query.QueryParseException;
import com.prilavia.query.index.IdxField;

import java.util.List;

/**
 * Compares a field's value with a literal: = != &lt; &lt;= &gt; &gt;=. "= null" tests for null and
 * "!= null" for not null; the other operators are false when either side is null.
 */
public final class Comparison<T> implements Predicate<T> {
    /** The operators, in the order of the op codes. */
    public static final List<String> OPERATORS = List.of("=", "!=", "<", "<=", ">", ">=");

    private final IdxField<T, ?> field;
    private final int op;
    private final Object literal;

    /**
     * @throws QueryParseException if the operator is not one of OPERATORS
     */
    public Comparison(IdxField<T, ?> field, String operator, Object literal) {
        this.field = field;
        // op is the index into OPERATORS; the switch in test() depends on that order, from 0 "="
        // to 5 ">=".
        this.op = OPERATORS.indexOf(operator);
        this.literal = literal;
        if (op < 0) {
            throw new QueryParseException("unknown comparison operator '" + operator + "'");
        }
    }

    @Override
    public boolean test(T object) {
        Object value = field.getValue(object);
        if (value == null || literal == null) {
            // Both null counts as the same, so "= null" is true only for a null value and every
            // other operator except != is false.
            boolean same = value == literal;
            return op == 0 ? same : op == 1 && !same;
        }
        int c = compareValues(value, literal);
        switch (op) {
            case 0: return c == 0;
            case 1: return c != 0;
            case 2: return c < 0;
            case 3: return c <= 0;
            case 4: return c > 0;
            default: return c >= 0;
        }
    }

    /**
     * Orders two values: null first; numbers of any boxed type by value; booleans; text with text,
     * characters or enum constants (by name); otherwise values of one Comparable class.
     *
     * @throws QueryException if the values cannot be compared
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compareValues(Object a, Object b) {
        if (a == null || b == null) {
            // Null sorts first.
            return a == b ? 0 : a == null ? -1 : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            Number x = (Number) a, y = (Number) b;
            // Integral types compare as long, so Integer 3 equals Long 3. Other Number types, such
            // as BigInteger, go through double.
            if (integral(x) && integral(y)) {
                return Long.compare(x.longValue(), y.longValue());
            }
            // If either side is Float, both compare as float: 0.1f and Double 0.1 are equal.
            if (a instanceof Float || b instanceof Float) {
                return Float.compare(x.floatValue(), y.floatValue());
            }
            // Double.compare puts NaN above every value and -0.0 below 0.0.
            return Double.compare(x.doubleValue(), y.doubleValue());
        }
        if (a instanceof Boolean && b instanceof Boolean) {
            return Boolean.compare((Boolean) a, (Boolean) b);
        }
        // At least one side must be a String, and enums compare by name. Two enums of the same
        // class fall through and compare by ordinal.
        if ((a instanceof String || b instanceof String) && text(a) && text(b)) {
            return name(a).compareTo(name(b));
        }
        // Only the same class counts; two different Comparable classes throw.
        if (a.getClass() == b.getClass() && a instanceof Comparable) {
            return ((Comparable) a).compareTo(b);
        }
        throw new QueryException("cannot compare " + a.getClass().getName() + " '" + a + "' with "
                + b.getClass().getName() + " '" + b + "'");
    }

    private static boolean integral(Number n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }

    private static boolean text(Object o) {
        return o instanceof String || o instanceof Character || o instanceof Enum;
    }

    private static String name(Object o) {
        return o instanceof Enum ? ((Enum<?>) o).name() : o.toString();
    }
}
