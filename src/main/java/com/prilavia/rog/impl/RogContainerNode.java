package com.prilavia.rog.impl;

import com.eaio.uuid.UUID;
import com.prilavia.ods.IStoreBinding;
import com.prilavia.rog.ERogIllegalParentReferenceException;
import com.prilavia.rog.IRogNode;

/**
 * A node holding child nodes. addChild gives the child its fid and this container as parent;
 * removeChild detaches it (fid 0, no parent). While the container is in a store, each child's
 * subtree goes into the store with the child (every node through store.put) and out with it
 * (store.remove). The binding that takes a container in, or gives it up, calls onAddedToStore /
 * onRemovedFromStore, which do the same for the container's subtree (not the container itself).
 */
public abstract class RogContainerNode extends RogNode {

    private IStoreBinding store;

    protected RogContainerNode(short ofid, short vfid, short typeId, UUID id, boolean transactional) {
        super(ofid, vfid, typeId, id, transactional);
    }

    /**
     * Puts every child, and its subtree, into this container's store (addNodeToStore).
     */
    protected abstract void addChildrenToStore();

    /**
     * Removes every child, and its subtree, from this container's store (removeNodeFromStore).
     */
    protected abstract void removeChildrenFromStore();

    /**
     * The container is now in store: its subtree goes there too. Nothing is done when it is there
     * already, as when the store's put of a node of the subtree calls back.
     */
    public final void onAddedToStore(IStoreBinding store) {
        if (this.store != store) {
            // The store is set before the children go in, so a store callback during
            // addChildrenToStore finds it set and returns at once.
            this.store = store;
            addChildrenToStore();
        }
    }

    /**
     * The container has left its store: its subtree leaves too.
     */
    public final void onRemovedFromStore() {
        if (store != null) {
            // Children leave while store is still set, since removeNodeFromStore goes through it.
            removeChildrenFromStore();
            store = null;
        }
    }

    /**
     * Puts one node of the subtree (not its children) into this container's store.
     */
    protected final void addNodeToStore(long fid, RogNode node) {
        // A nested container takes the store before put, so its onAddedToStore callback finds that
        // store already set and adds nothing twice.
        if (node instanceof RogContainerNode) {
            ((RogContainerNode) node).store = store;
        }
        store.put(node);
    }

    /**
     * Removes one node of the subtree (not its children) from this container's store.
     */
    protected final void removeNodeFromStore(long fid, RogNode node) {
        // Cleared before remove; the caller has already removed the nested container's own
        // children.
        if (node instanceof RogContainerNode) {
            ((RogContainerNode) node).store = null;
        }
        store.remove(node);
    }

    /**
     * Throws when node already has another parent.
     */
    protected final void assertSingleParent(IRogNode node) {
        final IRogNode parent = node.getParent();
        if (parent != null && parent != this) {
            throw new ERogIllegalParentReferenceException("'" + node.getClass().getSimpleName() + "' already has a parent '"
                    + parent.getClass().getSimpleName() + "'; a node can only have one parent");
        }
    }

    protected final void addChild(long fid, RogNode node) {
        // The parent is not checked here; a caller that must keep one parent per node calls
        // assertSingleParent first.
        node.setFid(fid);
        node.parent = this;
        if (store != null) {
            addNodeToStore(fid, node);
            // The child goes in first and then its subtree; addNodeToStore has already given a
            // child container the store, so addChildrenToStore can put its children.
            if (node instanceof RogContainerNode) {
                ((RogContainerNode) node).addChildrenToStore();
            }
        }
    }

    protected final void removeChild(long fid, RogNode node) {
        if (store != null) {
            // This is the reverse of addChild: the subtree leaves first, while the child container
            // still holds the store.
            if (node instanceof RogContainerNode) {
                ((RogContainerNode) node).removeChildrenFromStore();
            }
            removeNodeFromStore(fid, node);
        }
        // The node is detached only after it has left the store.
        node.setFid(0);
        node.parent = null;
    }
}
