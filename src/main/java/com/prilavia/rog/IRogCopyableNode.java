package com.prilavia.rog;

import com.prilavia.sma.CopyableMessageView;

/**
 * Interface describing an entity node that supports copying.
 *
 * @param <T>
 *        The type of the node. Typically the same as the sub-class.
 */
public interface IRogCopyableNode<T extends IRogNode> extends CopyableMessageView<T>, IRogNode {

    /**
     * Create a copy of this object.
     *
     * @return The copied instance
     */
    public abstract T copy();

}
