package com.prilavia.rog.impl;

import com.eaio.uuid.UUID;
import com.prilavia.io.IOBuffer;
import com.prilavia.lang.XIterator;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.types.PktBodyData;
import com.prilavia.rog.ERogIllegalParentReferenceException;
import com.prilavia.rog.IRogCollectionNode;
import com.prilavia.rog.IRogCollectionNodeElement;
import com.prilavia.rog.IRogNode;
import com.prilavia.sma.MessageView;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * Generic collection node class designed to support sub-classes generated from a parsed model.
 *
 * @param <V>
 *        The element type of the collection. This must be a {@link IRogCollectionNodeElement}
 */
public abstract class RogCollectionNode<V extends IRogCollectionNodeElement> extends RogContainerNode
                                                                         implements IRogCollectionNode<V> {

    //
    // Element fids are allocated sequentially, starting after the last fid of this node.
    //
    private long fidOffset;
    /**
     * Both values are -1 until the first element is added, and are reset to -1 when the collection
     * is fully disposed.
     */
    private long nextAvailableFid;

    /**
     * Construct the node.
     */
    protected RogCollectionNode(short ofid, short vfid, short typeId, UUID id, boolean transactional) {
        super(ofid, vfid, typeId, id, transactional);
        // Fids start unallocated, so the first element added computes its fid offset from
        // getLastFid().
        reset();
    }

    /**
     * Get the field that comprise this node.
     * 
     * @return empty list (collections don't have fields)
     */
    public final static List<RogTransactionalField<? extends RogNode, ?>> getFields() {
        return Collections.emptyList();
    }

    private final void reset() {
        fidOffset = -1;
        nextAvailableFid = -1;
    }

    /**
     * Lazily fixes the first dynamic fid at getLastFid() + 1, so element fids never collide with
     * this node's own field fids. For example, a last fid of 5 gives elements 6, 7, 8 and so on.
     */
    private final long allocFid() {
        if (fidOffset == -1) {
            nextAvailableFid = fidOffset = (getLastFid() + 1);
        }
        // Fids are never reused; releasing one does not move the counter back.
        return nextAvailableFid++;
    }

    /**
     * Only checks that some fid was allocated; the released number is not returned to any free
     * list.
     */
    private final void releaseFid(long fid) {
        if (fidOffset == -1) {
            throw new IllegalArgumentException("fid has not been allocated");
        }
    }

    private final boolean isDynamicFid(long fid) {
        // A fid counts as dynamic only after allocation has started and only if it is at or above
        // the first element fid.
        return fidOffset > 0 && fid >= fidOffset;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void addChildrenToStore() {
        for (XIterator<V> i = reusableChildIterator(); i.hasNext();) {
            V entitiesElement = i.next();
            // Each element is registered with the store before its own children.
            addNodeToStore(entitiesElement.getFid(), (RogNode) entitiesElement);
            if (entitiesElement instanceof RogContainerNode) {
                ((RogContainerNode) entitiesElement).addChildrenToStore();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected final void removeChildrenFromStore() {
        for (XIterator<V> i = reusableChildIterator(); i.hasNext();) {
            V entitiesElement = i.next();
            // Children go out of the store before their parent, the reverse of the add order.
            if (entitiesElement instanceof RogContainerNode) {
                ((RogContainerNode) entitiesElement).removeChildrenFromStore();
            }
            removeNodeFromStore(entitiesElement.getFid(), (RogNode) entitiesElement);
        }
    }

    /**
     * {@inheritDoc}
     */
    protected final void addChild(V node) {
        // A fid of 0 marks an element that is not yet in any collection; any other fid means it is
        // already placed, here or elsewhere.
        assertSingleParent(node);
        if (node.getFid() == 0) {
            node.setFid(allocFid());
        } else if (node.getParent() == this) {
            throw new ERogIllegalParentReferenceException("'" + node.getClass().getSimpleName() + "' cannot be added to this '"+ getClass().getSimpleName()+"' collection it is already an element of this collection and can only be added once.");
        } else {
            throw new IllegalArgumentException("Node already has a fid!");
        }
        addChild(node.getFid(), (RogNode) node);
    }

    /**
     * {@inheritDoc}
     */
    protected final void removeChild(V node) {
        if (node.getFid() != 0) {
            long fid = node.getFid();
            // The fid is cleared before removal so the node reads as detached again and can be
            // added to a collection later.
            node.setFid(0);
            removeChild(fid, (RogNode) node);
            releaseFid(fid);
        } else {
            throw new IllegalArgumentException("node does not have a fid");
        }
    }

    /**
     * {@inheritDoc}
     */
    protected abstract XIterator<V> reusableChildIterator();

    /**
     * {@inheritDoc}
     */
    protected abstract PktPacket getStoreCommitPacket();

    /**
     * {@inheritDoc}
     */
    protected PktPacket serializeForStoreCommit() {
        PktPacket pkt = getStoreCommitPacket();
        // Set the buffer length to 0 since we don't want to serialize
        // entries just the meta data
        ((PktBodyData) pkt.getBody()).setBufferLength(0);
        return pkt;
    }

    /**
     * {@inheritDoc}
     */
    protected void deserializeFromStoreReplicationOrInit(PktPacket pkt) {
        // Collections restore nothing from the packet, but it is still disposed so it is released.
        pkt.dispose();
    }

    /**
     * {@inheritDoc}
     */
    public String serializeToJson() {
        // Stub; not supported for collections.
        throw new UnsupportedOperationException();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public IRogNode deserializeFromJson(String json) {
        // Stub; not supported for collections.
        throw new UnsupportedOperationException();
    }

    @Override
    public final void dump(StringBuilder sb, String leader, String levelIndent) {
        super.dump(sb, leader, levelIndent);
        for (XIterator<V> i = reusableChildIterator(); i.hasNext();) {
            final V entryEntity = i.next();
            entryEntity.dump(sb, leader + levelIndent, levelIndent);
        }        
    }

    @Override
    public int dispose() {
        int disposeCount = super.dispose();
        // Elements are removed and fids reset only when the last reference is disposed, which is a
        // count of 0.
        if (disposeCount == 0) {
            for (XIterator<V> i = reusableChildIterator(); i.hasNext();) {
                removeChild(i.next());
            }
            reset();
        }
        return disposeCount;
    }

    // Some methods we don't support below here
    // ----------------------------------------

    public byte[] serializeToByteArray() {
        // Stub; not supported for collections.
        throw new UnsupportedOperationException();
    }

    public ByteBuffer serializeToByteBuffer() {
        // Stub; not supported for collections.
        throw new UnsupportedOperationException();
    }

    public IOBuffer serializeToIOBuffer(boolean isNative) {
        // Stub; not supported for collections.
        throw new UnsupportedOperationException();
    }

    public PktPacket serializeToPacket() {
        // Stub; not supported for collections.
        throw new UnsupportedOperationException();
    }

    @Override
    public MessageView deserializeFromByteArray(byte[] bytes) {
        // Stub; not supported for collections.
        throw new UnsupportedOperationException();
    }

    @Override
    public MessageView deserializeFromByteBuffer(ByteBuffer bytes) {
        // Stub; not supported for collections.
        throw new UnsupportedOperationException();
    }

    @Override
    public MessageView deserializeFromPacket(PktPacket packet) {
        // Stub; not supported for collections.
        throw new UnsupportedOperationException();
    }

    public void sync() {
        // Stub; not supported for collections.
        throw new UnsupportedOperationException();
    }
}
