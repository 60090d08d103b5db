package com.prilavia.sma;

import java.nio.ByteBuffer;

import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.pkt.PktPacket;

/**
 * A view over one message: the message object it holds, its packet form, and the forms it is
 * (re)filled from. Every deserialize form reads one serialized message and returns the view.
 */
public interface MessageView {

    /**
     * The message object the view holds (a packet for a packet message), or null when empty.
     */
    Object getMessage();

    /**
     * The message as a packet; the caller owns the returned reference and disposes it.
     */
    PktPacket serializeToPacket();

    MessageView deserializeFromByteArray(byte[] bytes);

    /**
     * Reads the length bytes of the array that start at offset.
     */
    MessageView deserializeFrom(byte[] bytes, int offset, int length);

    /**
     * Reads the bytes from the buffer's position to its limit.
     */
    MessageView deserializeFromByteBuffer(ByteBuffer bytes);

    MessageView deserializeFrom(ByteBuffer bytes);

    /**
     * Same contract as the array form, over the buffer's bytes.
     */
    MessageView deserializeFrom(IOBuffer buffer, int offset, int length);

    MessageView deserializeFrom(IOElasticBuffer buffer, int offset, int length);

    /**
     * Takes the packet over as the message content (the view owns the caller's reference).
     */
    MessageView deserializeFromPacket(PktPacket packet);

    MessageView deserializeFrom(PktPacket packet);

    MessageView deserializeFrom(long address, int offset, int length);

    MessageView deserializeFromJson(String json);
}
