package com.prilavia.util;

/**
 * Holds the contract of reference-counted objects.
 */
public final class UtlReferenceTracker {

    /**
     * Never instantiated; the class only holds the nested interface.
     */
    private UtlReferenceTracker() {
    }

    /**
     * An object whose owners each hold a reference.
     */
    public interface HasReferenceTracker {
        /**
         * Releases one reference and returns the count left.
         */
        int dispose();
    }
}
