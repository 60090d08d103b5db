package com.prilavia.rog;

/**
 * A node that may be an element of a collection node.
 */
public interface IRogCollectionNodeElement extends IRogNode {
}
