package com.prilavia.util;

/**
 * An element of a UtlList; extend it to make a class listable. An element is in at most one
 * list at a time.
 */
public class UtlListElement {

    /**
     * list is null exactly when the element is unlinked. UtlList sets and clears list, prev and
     * next together.
     */
    UtlList list;
    UtlListElement prev;
    UtlListElement next;

    public UtlListElement() {
    }

    /**
     * The element after this one in its list, or null.
     */
    public final UtlListElement next() {
        return next;
    }

    public final boolean isLinked() {
        return list != null;
    }

    /**
     * Removes this element from its list; does nothing when it is not linked.
     */
    public final void unlink() {
        if (list != null) {
            // Removes the element from the list it is in, whichever that is.
            list.remove(this);
        }
    }
}
