/*
 * Checks that the shared registry's view factory under vfid 7 turns a serialized packet message,
 * held in native memory, back into an equal IRogMessage, and that the registry lists the packet
 * factory's class name.
 */
package com.prilavia.sma;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import com.prilavia.io.IOBuffer;
import com.prilavia.io.IONativePacket;
import com.prilavia.rog.IRogMessage;
import com.prilavia.rog.impl.RogPacketMessage;
import com.prilavia.rog.impl.RogPacketMessageFactory;

public class MessageViewFactoryRegistryTest {

    /** A reader of logged packets finds the packet message factory under vfid 7 and wraps the bytes it read. */
    @Test
    public void knowsThePacketMessageFactoryUnderVfid7() {
        final byte[] expected = RogPacketMessage.create().serializeToByteArray();
        final IOBuffer read = IOBuffer.create(expected.length);
        // The wrap below reads from the buffer's native address, so the bytes must be copied there
        // first.
        read.putBytes(0, expected, 0, expected.length);
        final MessageView view = MessageViewFactoryRegistry.getInstance().getMessageViewFactory((short) 7)
                .wrap(RogPacketMessageFactory.ID_RogPacketMessage, 1, new IONativePacket().init(read.getNativeAddress(), 0, expected.length));
        assertTrue(view instanceof IRogMessage);
        // Serializing the wrapped view gives back the same bytes as the original empty message.
        assertArrayEquals(expected, ((RogPacketMessage) view).serializeToByteArray());

        final Set<String> names = new HashSet<String>();
        // Fills the set passed in rather than returning a new one.
        MessageViewFactoryRegistry.getInstance().getMessageViewFactoryNames(names);
        assertTrue(names.contains(RogPacketMessageFactory.class.getName()));
    }
}
