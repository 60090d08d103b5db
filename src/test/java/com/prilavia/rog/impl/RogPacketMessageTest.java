/*
 * Checks that a packet-backed message keeps the same serialized bytes through every serialize and
 * deserialize form, through copy, and through its factory's create and wrap methods. content
 * serializes a message to a byte array, and each check compares that array with the one from the
 * original message. Messages are pooled: dispose hands an instance back, and create returns it
 * again with a new id, an ownership count of 1 and no packet. The factory checks cover object and
 * view ids and wrap the same bytes held in native memory, buffers, arrays and packets.
 */
package com.prilavia.rog.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.nio.ByteBuffer;
import java.util.Properties;

import org.junit.Test;

import com.eaio.uuid.UUID;
import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOBufferPacket;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.io.IONativePacket;
import com.prilavia.ods.IStoreObject;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.sma.MessageView;

public class RogPacketMessageTest {

    /** A message whose packet carries the given body and a header field set, which every copy must keep. */
    private static RogPacketMessage message(String body) {
        // The pre-wire timestamp lives in the packet header, so any form that dropped header
        // fields would produce different bytes.
        final RogPacketMessage m = TestMessages.message(body);
        ((PktPacket) m.getMessage()).getHeader().setPreWireTs(42L);
        return m;
    }

    private static byte[] content(MessageView m) {
        return ((RogPacketMessage) m).serializeToByteArray();
    }

    @Test
    public void poolTakesDisposesAndReuses() {
        final RogPacketMessage m = message("pooled");
        final UUID id = m.getOid();
        assertNotNull(id);
        // dispose returns 0 here, and the instance is then back in the pool for the next create.
        assertEquals(0, m.dispose());
        final RogPacketMessage again = RogPacketMessage.create();
        // The pooled instance comes back with a new oid, one owner and no packet.
        assertSame(m, again);
        assertNotEquals(id, again.getOid());
        assertEquals(1, again.getOwnershipCount());
        assertNull(again.getMessage());
    }

    @Test
    public void contentRoundTripsThroughEveryForm() {
        final RogPacketMessage m = message("round trip content");
        final byte[] expected = content(m);
        final int n = expected.length;

        // Each pair below writes at some offset (0, 5, 7, 3 or 9) and reads back from the same
        // offset with length n, and every serializeTo returns n.
        assertArrayEquals(expected, content(RogPacketMessage.create().deserializeFromByteArray(expected)));
        final byte[] bytes = new byte[n + 5];
        assertEquals(n, m.serializeTo(bytes, 5));
        assertArrayEquals(expected, content(RogPacketMessage.create().deserializeFrom(bytes, 5, n)));

        assertArrayEquals(expected, content(RogPacketMessage.create().deserializeFromByteBuffer(m.serializeToByteBuffer())));
        final ByteBuffer bb = ByteBuffer.allocate(n);
        assertEquals(n, m.serializeTo(bb));
        assertArrayEquals(expected, content(RogPacketMessage.create().deserializeFrom(bb)));

        assertArrayEquals(expected, content(RogPacketMessage.create().deserializeFrom(m.serializeToIOBuffer(true), 0, n)));
        final IOBuffer io = IOBuffer.create(n + 7);
        assertEquals(n, m.serializeTo(io, 7));
        assertArrayEquals(expected, content(RogPacketMessage.create().deserializeFrom(io, 7, n)));

        // Starts with capacity 1, so writing n bytes at offset 3 has to extend it.
        final IOElasticBuffer elastic = IOElasticBuffer.create(1);
        assertEquals(n, m.serializeTo(elastic, 3));
        assertArrayEquals(expected, content(RogPacketMessage.create().deserializeFrom(elastic, 3, n)));

        final IOBuffer mem = IOBuffer.create(n + 9);
        assertEquals(n, m.serializeTo(mem.getNativeAddress(), 9));
        assertArrayEquals(expected, content(RogPacketMessage.create().deserializeFrom(mem.getNativeAddress(), 9, n)));

        // serializeToPacket returns the message's own packet rather than a copy, so it can be fed
        // straight back in.
        final PktPacket own = m.serializeToPacket();
        assertSame(m.getMessage(), own);
        assertArrayEquals(expected, content(RogPacketMessage.create().deserializeFromPacket(own)));
        // the message's whole packet becomes the target's body
        final PktPacket target = PktFactory.getInstance().createPacket(257);
        assertEquals(n, m.serializeTo(target));
        assertArrayEquals(expected, content(RogPacketMessage.create().deserializeFrom(target.getBody().getBuffer(), 0, n)));

        final String json = m.serializeToJson();
        // The JSON text carries the same content as the binary forms.
        assertArrayEquals(expected, content(RogPacketMessage.create().deserializeFromJson(json)));

        // A copy has its own packet and a new oid but identical bytes.
        final RogPacketMessage copy = m.copy();
        assertArrayEquals(expected, content(copy));
        assertNotSame(m.getMessage(), copy.getMessage());
        assertNotEquals(m.getOid(), copy.getOid());
    }

    @Test
    public void factoryCreatesAndWraps() throws Exception {
        final RogPacketMessageFactory factory = RogPacketMessageFactory.create(new Properties());
        final RogPacketMessage m = message("factory content");
        final byte[] expected = content(m);
        final int n = expected.length;

        // object side (ofid 4): the object keeps the given id, or gets one
        final UUID id = new UUID();
        // Creating from a packet with an explicit id keeps that id and reports object factory id
        // 4; with a null id, one is assigned.
        final IStoreObject obj = factory.create(RogPacketMessageFactory.ID_RogPacketMessage, id, IStoreObject.EncodingType.Custom, m.serializeToPacket());
        assertEquals(id, obj.getOid());
        assertEquals(4, obj.getOfid());
        assertArrayEquals(expected, content((MessageView) obj));
        assertNotNull(factory.create(RogPacketMessageFactory.ID_RogPacketMessage, null, IStoreObject.EncodingType.Custom, m.serializeToPacket()).getOid());

        // view side (vfid 7)
        assertEquals(7, factory.getVfid());
        assertNotNull(((RogPacketMessage) factory.create(RogPacketMessageFactory.ID_RogPacketMessage)).getOid());
        final IOBuffer io = IOBuffer.create(n + 4);
        m.serializeTo(io, 4);
        final short type = RogPacketMessageFactory.ID_RogPacketMessage;
        // The same n bytes at offset 4 are wrapped from native memory, an IOBuffer, a byte array,
        // a ByteBuffer and a packet, and each gives back the original content.
        assertArrayEquals(expected, content(factory.wrap(type, 1, new IONativePacket().init(io.getNativeAddress(), 4, n))));
        assertArrayEquals(expected, content(factory.wrap(type, 1, new IOBufferPacket().init(io, 4, n, 0L))));
        assertArrayEquals(expected, content(factory.wrap(type, 1, expected)));
        assertArrayEquals(expected, content(factory.wrap(type, 1, ByteBuffer.wrap(expected))));
        assertArrayEquals(expected, content(factory.wrap(type, 1, m.serializeToPacket())));
    }
}
