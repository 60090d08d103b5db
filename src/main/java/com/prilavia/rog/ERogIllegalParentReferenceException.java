package com.prilavia.rog;

/**
 * Thrown when a node would get a second parent, or be added twice to the same container.
 */
public class ERogIllegalParentReferenceException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Unchecked, so methods that add nodes need not declare it.
     */
    public ERogIllegalParentReferenceException(String message) {
        super(message);
    }
}
