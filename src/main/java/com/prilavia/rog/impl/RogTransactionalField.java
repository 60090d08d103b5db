package com.prilavia.rog.impl;

/**
 * A field of a node type N holding values of type V, as generated node types list their fields
 * (a collection node has none).
 */
public abstract class RogTransactionalField<N extends RogNode, V> {
}
