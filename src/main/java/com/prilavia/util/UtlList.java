/*
 * Keeps an append-ordered doubly linked list whose links live in the elements themselves: append
 * sets an element's list, prev and next fields, and remove, reached through an element's unlink,
 * splices it out and resets them. Head, tail and count change together, so an element's list field
 * tells whether it is linked and where.
 */
package com.prilavia.util;

/**
 * An intrusive doubly linked list of UtlListElements, in append order.
 */
public final class UtlList {

    private UtlListElement head;
    private UtlListElement tail;
    private int count;

    private UtlList() {
    }

    public static UtlList create() {
        return new UtlList();
    }

    /**
     * Links element at the end; it must not be linked already.
     */
    public void append(UtlListElement element) {
        // This also rejects an element already in this list, since relinking it would break the
        // neighbours' prev and next pointers.
        if (element.list != null) {
            throw new IllegalStateException("element is already linked");
        }
        element.list = this;
        element.prev = tail;
        element.next = null;
        if (tail == null) {
            head = element;
        } else {
            tail.next = element;
        }
        tail = element;
        count++;
    }

    /**
     * The first element, or null when empty.
     */
    public UtlListElement first() {
        return head;
    }

    public int count() {
        return count;
    }

    /**
     * Unlinks every element.
     */
    public void clear() {
        for (UtlListElement e = head; e != null;) {
            // Next is saved before the element's links are cleared, or the walk would stop after
            // the first element.
            final UtlListElement next = e.next;
            e.list = null;
            e.prev = e.next = null;
            e = next;
        }
        head = tail = null;
        count = 0;
    }

    /**
     * The element must belong to this list; count drops by one regardless.
     */
    final void remove(UtlListElement element) {
        if (element.prev == null) {
            head = element.next;
        } else {
            element.prev.next = element.next;
        }
        if (element.next == null) {
            tail = element.prev;
        } else {
            element.next.prev = element.prev;
        }
        element.list = null;
        element.prev = element.next = null;
        count--;
    }
}
