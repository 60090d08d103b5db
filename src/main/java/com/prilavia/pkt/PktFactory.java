package com.prilavia.pkt;

import java.nio.ByteBuffer;

import com.prilavia.io.IOBuffer;
import com.prilavia.pkt.types.PktBodyData;
import com.prilavia.pkt.types.PktBodyOdsBackupHello;
import com.prilavia.pkt.types.PktBodyOdsBackupInitEnd;
import com.prilavia.pkt.types.PktBodyOdsBackupInitStart;
import com.prilavia.pkt.types.PktBodyOdsCommitAck;
import com.prilavia.pkt.types.PktBodyOdsMemberConnectReply;
import com.prilavia.pkt.types.PktBodyOdsMemberConnectRequest;
import com.prilavia.pkt.types.PktBodyOdsPrimaryHello;

/**
 * Makes packets. Body types: 256, 257, 264 (commit entry) and 759 carry data (PktBodyData); 756
 * member connect request, 757 reply, 761 commit ack, 762 primary hello, 763 backup hello, 778
 * backup init end, 779 backup init start.
 */
public final class PktFactory {

    /**
     * The factory holds no state, so one shared instance serves every caller.
     */
    private static final PktFactory INSTANCE = new PktFactory();

    private PktFactory() {
    }

    public static PktFactory getInstance() {
        return INSTANCE;
    }

    /**
     * An empty packet of the body type.
     *
     * @throws IllegalArgumentException for an unknown body type
     */
    public PktPacket createPacket(int bodyType) {
        // An unknown type throws here, before any packet exists.
        return new PktPacket((short) bodyType, bodyFor(bodyType, null));
    }

    /**
     * A body for the type: current when it already fits the type, else a new one.
     */
    PktBody bodyFor(int bodyType, PktBody current) {
        switch (bodyType) {
        case 256:
        case 257:
        case 264:
        case 759:
            // Reusing current lets read() and putFrom() keep the body's buffer across types of one
            // class (256 to 264 both use PktBodyData); the caller then overwrites its content.
            return current instanceof PktBodyData ? current : new PktBodyData();
        case 756:
            return current instanceof PktBodyOdsMemberConnectRequest ? current : new PktBodyOdsMemberConnectRequest();
        case 757:
            return current instanceof PktBodyOdsMemberConnectReply ? current : new PktBodyOdsMemberConnectReply();
        case 761:
            return current instanceof PktBodyOdsCommitAck ? current : new PktBodyOdsCommitAck();
        case 762:
            return current instanceof PktBodyOdsPrimaryHello ? current : new PktBodyOdsPrimaryHello();
        case 763:
            return current instanceof PktBodyOdsBackupHello ? current : new PktBodyOdsBackupHello();
        case 778:
            return current instanceof PktBodyOdsBackupInitEnd ? current : new PktBodyOdsBackupInitEnd();
        case 779:
            return current instanceof PktBodyOdsBackupInitStart ? current : new PktBodyOdsBackupInitStart();
        default:
            throw new IllegalArgumentException("unknown packet body type " + bodyType);
        }
    }

    /**
     * A packet read from the serialized packet at offset in buf, within length bytes. The packet
     * copies the bytes, so it never refers to buf (whatever byReference allows).
     *
     * @throws EPktCorruptException when the bytes do not hold a packet of a known body type
     */
    public PktPacket createPacket(IOBuffer buf, int offset, int length, boolean byReference) {
        // Written as length > getLength() - offset so offset + length cannot overflow: offset
        // 2,000,000,000 and length 500,000,000 would sum to a negative int and pass a plain sum
        // test.
        if (offset < 0 || length < 0 || length > buf.getLength() - offset) {
            throw new EPktCorruptException("[offset=" + offset + ", length=" + length + "] outside buffer of " + buf.getLength() + " bytes");
        }
        // length, not the rest of buf, bounds the read; byReference is not used.
        return createPacket(buf.getNativeAddress(), offset, length);
    }

    /**
     * A packet read from bytes offset..offset+length of the buffer (absolute indexes; the
     * buffer's position is not used or moved).
     */
    public PktPacket createPacket(ByteBuffer bytes, int offset, int length) {
        final IOBuffer tmp = IOBuffer.create(length);
        // A duplicate leaves the caller's position and limit alone. An offset + length beyond
        // capacity makes limit() throw IllegalArgumentException, not EPktCorruptException.
        final ByteBuffer src = bytes.duplicate();
        src.limit(offset + length).position(offset);
        // Writing through a duplicate leaves the position of tmp's ByteBuffer unmoved; the bytes
        // land from index 0.
        tmp.getByteBuffer().duplicate().put(src);
        return createPacket(tmp.getNativeAddress(), 0, length);
    }

    /**
     * A packet read from the serialized packet at address + offset, within length bytes.
     */
    public PktPacket createPacket(long address, int offset, int length) {
        // Type 0 and a null body are placeholders: read() takes the header bytes and picks the
        // body class from the serialized type. The ODS metadata lengths are always checked on this
        // path.
        final PktPacket packet = new PktPacket((short) 0, null);
        packet.read(address, offset, length, true);
        return packet;
    }
}
