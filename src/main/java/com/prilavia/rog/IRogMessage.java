package com.prilavia.rog;

import com.prilavia.ods.IStoreObject;

/**
 * A message: a node that is also a store object, and that carries a few tags (slots 0 to 7) for
 * its holders.
 */
public interface IRogMessage extends IRogNode, IStoreObject {

    /**
     * Sets the value in tag slot tag, 0 to 7; getTag reads the same slot back.
     */
    void setTag(int tag, Object value);

    Object getTag(int tag);

    /**
     * The id of the view factory that wraps this message (a reader of a message log looks it up).
     */
    short getVfid();
}
