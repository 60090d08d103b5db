package com.prilavia.rog;

import com.prilavia.sma.MessageView;

/**
 * A node of the object model. A node placed in a container has a non-zero fid (its field id in
 * that container) and that container as its parent; a detached node has fid 0 and no parent.
 */
public interface IRogNode extends MessageView {

    /**
     * Non-zero only while the node sits in a container; 0 marks a detached node.
     */
    long getFid();

    /**
     * The container sets the field id when adding the node and sets 0 when removing it.
     */
    void setFid(long fid);

    /**
     * The container holding this node, or null.
     */
    IRogNode getParent();

    /**
     * Appends a description of the node, each line starting with leader; nested nodes are
     * indented by a further levelIndent.
     */
    void dump(StringBuilder sb, String leader, String levelIndent);
}
