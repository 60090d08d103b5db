package com.prilavia.query.predicates;

/**
 * A condition on a queried object. Conditions use two-valued logic: a comparison that involves
 * null and is not = or != is false, and NOT of it is true.
 *
 * @param <T> the type of the objects
 */
@FunctionalInterface
public interface Predicate<T> {

    boolean test(T object);

    default Predicate<T> and(Predicate<T> other) {
        // Short-circuits: the right side is not evaluated, and so cannot throw, once the left side
        // decides.
        return o -> test(o) && other.test(o);
    }

    default Predicate<T> or(Predicate<T> other) {
        return o -> test(o) || other.test(o);
    }

    default Predicate<T> negate() {
        return o -> !test(o);
    }
}
