package com.prilavia.sma;

/**
 * Makes the message views of one view factory id (vfid).
 */
public interface MessageViewFactory {

    /**
     * The key the registry files this factory under; a later factory with the same vfid replaces
     * it.
     */
    short getVfid();

    /**
     * A new empty view of the view type.
     */
    MessageView create(short viewId);

    /**
     * A view of the view type filled from a serialized message (an IONativePacket, IOBufferPacket,
     * byte[], ByteBuffer or PktPacket) in the given encoding (IStoreObject.EncodingType wire code).
     */
    MessageView wrap(short viewId, int viewEncoding, Object serializedRef);
}
