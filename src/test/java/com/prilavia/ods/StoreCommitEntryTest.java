/*
 * Tests that a StoreCommitEntry survives a round trip. An entry initialised from a message is
 * serialized, parsed back from the bytes and checked field by field with assertEntry. Its body is
 * then rebuilt into a store object through the factory registry. An entry copied from the parsed
 * one must still pass the checks after fin() is called on its source, and it must reserialize to
 * identical bytes. The helpers longs and bytes build and read the raw metadata and persister
 * buffers.
 */
package com.prilavia.ods;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

import com.eaio.uuid.UUID;
import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktHeader;
import com.prilavia.pkt.PktPacket;
import com.prilavia.pkt.PktSubheaderODS;
import com.prilavia.rog.impl.RogPacketMessage;
import com.prilavia.rog.impl.RogPacketMessageFactory;
import com.prilavia.rog.impl.TestMessages;

public class StoreCommitEntryTest {

    /**
     * Each value takes 8 bytes, written through the backing buffer at offsets 0, 8, 16 and so on,
     * after the length is set to cover them all.
     */
    private static IOElasticBuffer longs(long... values) {
        final IOElasticBuffer b = IOElasticBuffer.create(8);
        b.setLength(8 * values.length);
        for (int i = 0; i < values.length; i++) {
            b.getBackingBufferUnsafe().putLong(8 * i, values[i]);
        }
        return b;
    }

    /**
     * Copies the buffer's bytes starting at its own offset, so a buffer that does not start at 0
     * is read correctly.
     */
    private static byte[] bytes(IOElasticBuffer b) {
        final byte[] ret = new byte[b.getLength()];
        b.getBackingBufferUnsafe().getBytes(b.getOffset(), ret, 0, ret.length);
        return ret;
    }

    private static void assertEntry(StoreCommitEntry e, UUID oid) {
        assertEquals(IStoreBinding.Operation.Put, e.operation);
        assertEquals(oid, e.oid);
        assertEquals(4, e.ofid);
        assertEquals(1, e.otype);
        assertEquals(12L, e.transactionId);
        assertEquals(11L, e.stableTransactionId);
        assertEquals(3L, e.checkpointVersion);
        assertEquals(IStoreObject.EncodingType.Custom, e.contentEncodingType);
        assertTrue(e.commitStart && e.commitEnd);
        // The persister metadata must come through unchanged as the bytes 9, 8, 7.
        assertArrayEquals(new byte[] { 9, 8, 7 }, bytes(e.serializedPersisterMetadata));
        // The entry's object metadata is checked by applying it to a fresh message and reading
        // back transaction id 12 and checkpoint version 3.
        final RogPacketMessage stamped = TestMessages.message("stamped");
        stamped.deserializeMetadata(e.serializedMetadata, e.serializedMetadataOffset);
        assertEquals(12L, stamped.getTransactionId());
        assertEquals(3L, stamped.getCheckpointVersion());
    }

    @Test
    public void entryRoundTripsAndRebuildsItsObject() throws Exception {
        final RogPacketMessage msg = TestMessages.message("content");
        msg.deserializeMetadata(longs(12L, 11L, 3L), 0); // the object's own ids, as a binding stamps them
        final StoreCommitEntry entry = StoreCommitEntry.create();
        // The length is set before the bytes are written, because writes go straight to the
        // backing buffer.
        entry.serializedPersisterMetadata.setLength(3);
        entry.serializedPersisterMetadata.getBackingBufferUnsafe().putBytes(0, new byte[] { 9, 8, 7 }, 0, 3);
        // The entry gets transaction id 12, stable id 11 and checkpoint version 3, which match the
        // metadata stamped on the message, and is flagged as both the start and the end of a
        // commit.
        entry.init(IStoreBinding.Operation.Put, msg.getOid(), msg.getOfid(), msg.getObjectType(), 12L, 11L, 3L, msg,
                msg.getContentEncodingType(), true, true);
        assertEntry(entry, msg.getOid());

        // as a log or a link hands it back: serialized bytes parsed into a new packet
        final IOBuffer wire = IOBuffer.create(entry.serializedObject.getSerializedLength());
        entry.serializedObject.serialize(wire, 0);
        // Put, commit start and commit end
        assertEquals(0x08 | 0x02 | 0x01, PktSubheaderODS.getFlags(wire.getNativeAddress(), PktHeader.getSubheaderOffset(wire.getNativeAddress(), 0, 7)));
        final StoreCommitEntry read = StoreCommitEntry.create().init(PktFactory.getInstance().createPacket(wire, 0, wire.getLength(), false));
        assertEntry(read, msg.getOid());

        // The parsed entry's body holds the message's own serialized packet, which is wrapped as a
        // packet in place at its offset.
        final IOElasticBuffer body = read.serializedObject.getBody().getBuffer();
        final PktPacket content = PktFactory.getInstance().createPacket(body.getBackingBufferUnsafe(), body.getOffset(), body.getLength(), false);
        // The factory is chosen by the entry's ofid and builds the object from the type, oid,
        // encoding and content. The ids are restored separately from the metadata, including
        // stable id 11.
        final IStoreObject rebuilt = StoreObjectFactoryRegistry.getInstance().getObjectFactory(read.ofid)
                .create(read.otype, read.oid, read.contentEncodingType, content);
        rebuilt.deserializeMetadata(read.serializedMetadata, read.serializedMetadataOffset);
        assertEquals(msg.getOid(), rebuilt.getOid());
        assertArrayEquals(msg.serializeToByteArray(), ((RogPacketMessage) rebuilt).serializeToByteArray());
        assertEquals(12L, rebuilt.getTransactionId());
        assertEquals(11L, rebuilt.getStableTransactionId());
        assertEquals(3L, rebuilt.getCheckpointVersion());

        final StoreCommitEntry copy = StoreCommitEntry.create().init(read);
        // fin is called on the source before the copy is checked, so the assertions fail if the
        // copy still depends on the source's buffers.
        read.fin();
        assertEntry(copy, msg.getOid());
        final IOBuffer copied = IOBuffer.create(wire.getLength());
        copy.serializedObject.serialize(copied, 0);
        // Both serialized forms are copied into arrays so they can be compared byte for byte.
        final byte[] a = new byte[wire.getLength()], b = new byte[wire.getLength()];
        wire.getBytes(0, a, 0, a.length);
        copied.getBytes(0, b, 0, b.length);
        assertArrayEquals(a, b);

        final Set<String> names = new HashSet<String>();
        StoreObjectFactoryRegistry.getInstance().getStoreObjectFactoryNames(names);
        // The registry lists the message factory under its class name.
        assertTrue(names.contains(RogPacketMessageFactory.class.getName()));
    }
}
