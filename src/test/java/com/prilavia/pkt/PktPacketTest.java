/*
 * Checks that packets keep every header, ODS subheader and body field through serialization, and
 * that static readers and setters work directly on the serialized bytes. commitEntry builds one
 * fully populated packet, and serialize writes it at offset 10 of a fresh buffer. The tests read
 * it back in two ways: by deserializing into a packet created with a different body type, or
 * through PktFactory.createPacket on the raw bytes. The helpers move bytes between arrays and
 * elastic buffers through the backing buffer, so assertions compare raw content. The commit ack
 * and connect request tests check that the body object follows the body type read from the bytes.
 */
package com.prilavia.pkt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.eaio.uuid.UUID;
import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.pkt.types.PktBodyOdsCommitAck;
import com.prilavia.pkt.types.PktBodyOdsMemberConnectRequest;
import com.prilavia.pkt.types.PktBodyOdsMemberConnectRequestReply;

public class PktPacketTest {

    /**
     * Reads through the backing buffer rather than the elastic view, so the caller picks offset
     * and count; tests pass either a known count or the buffer's own getLength().
     */
    private static byte[] bytes(IOElasticBuffer b, int off, int len) {
        final byte[] ret = new byte[len];
        b.getBackingBufferUnsafe().getBytes(off, ret, 0, len);
        return ret;
    }

    /**
     * Starts from a capacity of 4 whatever the content size; the length is set before the raw
     * write, so the returned buffer reports exactly content.length bytes to the putFrom and copy
     * calls that use it.
     */
    private static IOElasticBuffer elastic(byte[] content) {
        final IOElasticBuffer b = IOElasticBuffer.create(4);
        b.setLength(content.length);
        b.getBackingBufferUnsafe().putBytes(0, content, 0, content.length);
        return b;
    }

    /**
     * Serializes at offset 10 into a buffer 10 bytes larger than needed and checks that serialize
     * returns the serialized length, so every reader in these tests must honour a non-zero start
     * offset.
     */
    private static IOBuffer serialize(PktPacket p) {
        final IOBuffer buf = IOBuffer.create(p.getSerializedLength() + 10);
        assertEquals(p.getSerializedLength(), p.serialize(buf, 10));
        return buf;
    }

    /** A commit entry packet: ODS subheader with both metadata kinds, a body, flags as prepareStorePacketHeader sets them. */
    private static PktPacket commitEntry(UUID oid) {
        final PktPacket p = PktFactory.getInstance().createPacket(264);
        final byte[] body = "object content".getBytes();
        p.getBody().getBuffer().putFrom(0, elastic(body), 0, body.length);
        final PktSubheaderODS s = p.getHeader().activateODSSubheader(false);
        // The metadata bytes go straight into the subheader buffer at its metadata offset, and
        // their length is recorded separately on the next line; the round trip reads back exactly
        // those 3 bytes.
        s.getBuffer().putFrom(s.getObjectMetadataOffset(), elastic(new byte[] { 1, 2, 3 }), 0, 3);
        s.setObjectMetadataLengthUnsafe((short) 3);
        // Persister metadata goes through its own copy method instead, and hasPersisterMetadata
        // reports it after deserialization.
        s.copyPersisterMetadataFrom(elastic(new byte[] { 9, 8, 7, 6, 5 }));
        // The arguments line up with the values the round trip asserts: factory id 4, object type
        // 1, encoding 1, transaction 12, stable transaction 11, checkpoint 3; the flag byte
        // 0x08|0x02|0x01 is 0x0b, which the static getFlags reads back.
        PktSubheaderODS.prepare(p, oid, (short) 4, (short) 1, (short) 1, 12L, 11L, 3L, 1000L, (byte) (0x08 | 0x02 | 0x01));
        p.getHeader().setPreWireTs(77L);
        // Set after prepare has written the flag byte; the round trip expects it together with
        // commit start and commit end.
        s.setFlagCommitAckRequired(true);
        // sync runs last, after every header, subheader and body edit and before the packet is
        // serialized.
        p.sync();
        return p;
    }

    @Test
    public void commitEntryRoundTripsWithEveryField() {
        final UUID oid = new UUID();
        final PktPacket src = commitEntry(oid);
        final PktPacket p = PktFactory.getInstance().createPacket(257);
        // The target was created with body type 257; after deserializing, its body type, length
        // and fields all come from the bytes written at offset 10.
        p.deserialize(serialize(src), 10, false, true);

        assertEquals(264, p.getHeader().getBodyType());
        assertEquals(src.getSerializedLength(), p.getSerializedLength());
        assertEquals(77L, p.getHeader().getPreWireTs());
        final PktSubheaderODS s = p.getHeader().getODSSubheader();
        assertEquals(oid, s.getObjectId());
        assertEquals(4, s.getObjectFactoryId());
        assertEquals(1, s.getObjectType());
        assertEquals(1, s.getContentEncodingType());
        assertEquals(12L, s.getTransactionId());
        assertEquals(11L, s.getStableTransactionId());
        assertEquals(3L, s.getCheckpointVersion());
        // A commit entry packet gives entry type 1, while the message entry built at the end of
        // this test reads back as 5.
        assertEquals(1, s.getCommitEntryType());
        assertTrue(s.getFlagCommitStart() && s.getFlagCommitEnd() && s.getFlagCommitAckRequired());
        assertArrayEquals(new byte[] { 1, 2, 3 }, bytes(s.getBuffer(), s.getObjectMetadataOffset(), 3));
        assertTrue(s.hasPersisterMetadata());
        // Created with capacity 1; the copy extends it, and getLength() then covers the 5
        // persister bytes.
        final IOElasticBuffer persister = IOElasticBuffer.create(1);
        s.copyPersisterMetadataTo(persister, 0);
        assertArrayEquals(new byte[] { 9, 8, 7, 6, 5 }, bytes(persister, 0, persister.getLength()));
        assertArrayEquals("object content".getBytes(), bytes(p.getBody().getBuffer(), 0, p.getBody().getBuffer().getLength()));

        // the three part buffers as sent side by side equal the serialized form
        final IOElasticBuffer parts = IOElasticBuffer.create(8);
        // Only PktHeader.LENGTH bytes of the header buffer are taken, then the whole subheader
        // buffer, then the whole body, each appended at the current end.
        parts.putFrom(0, p.getHeader().getBuffer(), 0, PktHeader.LENGTH);
        parts.putFrom(parts.getLength(), s.getBuffer(), 0, s.getBuffer().getLength());
        parts.putFrom(parts.getLength(), p.getBody().getBuffer(), 0, p.getBody().getBuffer().getLength());
        final IOElasticBuffer whole = IOElasticBuffer.create(8);
        // getTo writes the source packet's whole serialized form into an elastic buffer from
        // position 0; this is the reference the concatenation must match.
        src.getTo(whole, 0);
        assertArrayEquals(bytes(whole, 0, whole.getLength()), bytes(parts, 0, parts.getLength()));

        // a Send on a non commit-entry packet is a message entry, a null oid stays null
        final PktPacket m = PktFactory.getInstance().createPacket(257);
        PktSubheaderODS.prepare(m, null, (short) 0, (short) 0, (short) 0, 0, 0, 0, 0, (byte) 0x40);
        // Reads through PktFactory.createPacket on the serialized bytes, at offset 10 with the
        // exact length, instead of deserializing into an existing packet.
        final PktSubheaderODS ms = PktFactory.getInstance().createPacket(serialize(m), 10, m.getSerializedLength(), false).getHeader().getODSSubheader();
        assertEquals(5, ms.getCommitEntryType());
        assertNull(ms.getObjectId());
    }

    @Test
    public void staticReadersAndSettersWorkOnTheSerializedLayout() {
        final PktPacket src = commitEntry(new UUID());
        final IOBuffer buf = serialize(src);
        // The static subheader accessors take a native address plus an absolute offset, while the
        // header readers also accept the IOBuffer itself.
        final long addr = buf.getNativeAddress();
        // With 4 as the last argument the stored packet length comes back; with 3 the reader
        // returns 0 instead.
        assertEquals(src.getSerializedLength(), PktHeader.getSerializedPacketLength(buf, 10, 4));
        assertEquals(0, PktHeader.getSerializedPacketLength(buf, 10, 3));
        assertEquals(264, PktHeader.getBodyType(buf, 10));
        final int ods = PktHeader.getSubheaderOffset(addr, 10, PktHeader.ODS);
        // With the packet starting at 10, the ODS subheader begins at absolute offset 44.
        assertEquals(44, ods);
        assertEquals(4, PktSubheaderODS.getObjectFactoryId(addr, ods));
        assertEquals(1, PktSubheaderODS.getObjectType(addr, ods));
        assertEquals(1, PktSubheaderODS.getContentEncodingType(addr, ods));
        assertEquals(0x0b, PktSubheaderODS.getFlags(addr, ods));
        // The header's serialized length covers header plus subheaders, so bodyStart minus 10 is
        // everything before the body, and the rest of the packet is the 14 bytes of "object
        // content".
        final int bodyStart = 10 + PktHeader.getSerializedLength(addr, 10);
        assertEquals("object content".length(), src.getSerializedLength() - (bodyStart - 10));

        // Writes 0x09 and the three values below straight into the serialized bytes; the packet
        // built from buf afterwards sees commit end without commit start and the new values, with
        // no packet object involved in the edit.
        PktSubheaderODS.setFlags(addr, ods, (byte) (0x08 | 0x01));
        PktSubheaderODS.setTransactionId(addr, ods, 40L);
        PktSubheaderODS.setStableTransactionId(addr, ods, 39L);
        PktSubheaderODS.setCheckpointVersion(addr, ods, 2L);
        final PktSubheaderODS s = PktFactory.getInstance().createPacket(buf, 10, src.getSerializedLength(), true).getHeader().getODSSubheader();
        assertEquals(40L, s.getTransactionId());
        assertEquals(39L, s.getStableTransactionId());
        assertEquals(2L, s.getCheckpointVersion());
        assertTrue(s.getFlagCommitEnd());
        assertFalse(s.getFlagCommitStart());

        // Each serialize call yields a fresh buffer with the same layout, so an offset found in
        // one applies to the other; bit 0x80 appears once commit-entry-in-init is set.
        src.getHeader().getODSSubheader().setFlagCommitEntryInInit(true);
        final int initOds = PktHeader.getSubheaderOffset(serialize(src).getNativeAddress(), 10, PktHeader.ODS);
        assertEquals(0x80, PktSubheaderODS.getFlags(serialize(src).getNativeAddress(), initOds) & 0x80);
        src.getHeader().deactivateODSSubheader();
        // With the subheader deactivated, the offset lookup returns a negative value rather than a
        // position.
        assertTrue(PktHeader.getSubheaderOffset(serialize(src).getNativeAddress(), 10, PktHeader.ODS) < 0);
    }

    @Test
    public void dataPacketDeserializesCommitAck() {
        // Body type 761 makes the factory hand back a PktBodyOdsCommitAck body for the casts
        // below.
        final PktPacket ack = PktFactory.getInstance().createPacket(761);
        ((PktBodyOdsCommitAck) ack.getBody()).setTransactionId(5L);
        ((PktBodyOdsCommitAck) ack.getBody()).setMeanCommitEntryWireTime(123L);
        final PktPacket p = PktFactory.getInstance().createPacket(257);
        // The target again starts as a 257 packet; its body is rebuilt as a commit ack from the
        // type in the bytes, and no ODS subheader comes with it because the ack never activated
        // one.
        p.deserialize(serialize(ack), 10, true, true);
        assertEquals(761, p.getHeader().getBodyType());
        assertEquals(5L, ((PktBodyOdsCommitAck) p.getBody()).getTransactionId());
        assertEquals(123L, ((PktBodyOdsCommitAck) p.getBody()).getMeanCommitEntryWireTime());
        assertNull(p.getHeader().getODSSubheader());
    }

    @Test
    public void connectRequestWithUnsetRoleRoundTrips() {
        // Built with body type 756 and read into a packet created as 757; the role is never set,
        // so it comes back null, and the name keeps its non-ASCII character.
        final PktPacket req = PktFactory.getInstance().createPacket(756);
        ((PktBodyOdsMemberConnectRequestReply) req.getBody()).setMemberName("member-é");
        final PktPacket p = PktFactory.getInstance().createPacket(757);
        p.deserialize(serialize(req), 10, true, true);
        final PktBodyOdsMemberConnectRequest body = (PktBodyOdsMemberConnectRequest) p.getBody();
        assertNull(body.getRole());
        assertEquals("member-é", body.getMemberName());
        // Setting the role afterwards works on the deserialized body, and the role's toString
        // gives its constant name.
        body.setRole(PktBodyOdsMemberConnectRequestReply.Role.Backup);
        assertEquals("Backup", body.getRole().toString());
    }
}
