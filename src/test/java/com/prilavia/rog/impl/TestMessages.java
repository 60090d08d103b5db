package com.prilavia.rog.impl;

import java.nio.charset.StandardCharsets;

import com.eaio.uuid.UUID;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;

/** Messages for tests: a RogPacketMessage whose packet body holds a text. */
public final class TestMessages {

    private TestMessages() {
    }

    public static RogPacketMessage message(String text) {
        return message(null, text);
    }

    /** A message with the given id (a new one if null) whose body holds text. */
    public static RogPacketMessage message(UUID id, String text) {
        final PktPacket packet = PktFactory.getInstance().createPacket(256);
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        final IOElasticBuffer body = packet.getBody().getBuffer();
        // The length is set to the text's byte count before the copy, so content() in the tests
        // reads back exactly these bytes.
        body.setLength(bytes.length);
        body.getBackingBufferUnsafe().putBytes(body.getOffset(), bytes, 0, bytes.length);
        packet.sync();
        // A given id makes the message stand for an object already logged under that id; null
        // gives it a fresh one.
        return (id == null ? RogPacketMessage.create() : RogPacketMessageFactory.createPacketMessage(id)).deserializeFromPacket(packet);
    }
}
