package com.prilavia.rog;

/**
 * A node holding a collection of elements of type V.
 */
public interface IRogCollectionNode<V extends IRogCollectionNodeElement> extends IRogNode {
}
