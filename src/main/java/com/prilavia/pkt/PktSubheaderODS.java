package com.prilavia.pkt;

import com.eaio.uuid.UUID;
import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;

/**
 * The ODS subheader: a store operation's control fields, then the object metadata, then the
 * persister metadata. Its fields live in getBuffer(), which always holds exactly the serialized
 * subheader. Layout (byte offsets from the subheader start, native byte order):
 * <pre>
 *  0 byte  op flags: 0x01 commit end, 0x02 commit start, 0x08 Put,
 *          0x10 Update, 0x20 Remove, 0x40 Send, 0x80 entry in backup init
 *  1 byte  flags: 0x01 commit ack required, 0x02 message entry, 0x04 object id present
 *  2 short object factory id
 *  4 short object type
 *  6 short content encoding type (0 = none)
 *  8 long  object id: time
 * 16 long  object id: clock sequence and node
 * 24 long  transaction id
 * 32 long  stable transaction id
 * 40 long  checkpoint version
 * 48 long  timestamp (wall-clock millis at preparation)
 * 56 short object metadata length (unsigned)
 * 58 int   persister metadata length
 * 62       object metadata, then persister metadata
 * </pre>
 * Commit entry types (getCommitEntryType): 1 Put, 2 Update, 3 Remove, 4 Send, 5 Message, 0 none.
 * A message entry is a Send prepared on a packet whose body is not the commit-entry body (264):
 * the message log writes Send entries on 257 packets, with the batch bounds as commit bounds, so
 * only the body type tells them from the Send entries of store commits. prepare() records it in
 * the message flag.
 */
public final class PktSubheaderODS {

    private static final int OFF_FLAGS = 0;
    private static final int OFF_FLAGS2 = 1;
    private static final int OFF_OFID = 2;
    private static final int OFF_OTYPE = 4;
    private static final int OFF_ENCODING = 6;
    private static final int OFF_OID_TIME = 8;
    private static final int OFF_OID_CLOCK_SEQ_AND_NODE = 16;
    private static final int OFF_TXID = 24;
    private static final int OFF_STABLE_TXID = 32;
    private static final int OFF_CHECKPOINT_VERSION = 40;
    private static final int OFF_TIMESTAMP = 48;
    private static final int OFF_OBJECT_METADATA_LENGTH = 56;
    private static final int OFF_PERSISTER_METADATA_LENGTH = 58;
    /**
     * 62 = 1 + 1 + 2 + 2 + 2 + six longs of 8 + 2 + 4.
     */
    static final int FIXED_LENGTH = 62;

    private static final int COMMIT_END = 0x01;
    private static final int COMMIT_START = 0x02;
    private static final int PUT = 0x08;
    private static final int UPDATE = 0x10;
    private static final int REMOVE = 0x20;
    private static final int SEND = 0x40;
    private static final int IN_INIT = 0x80;
    private static final int ACK_REQUIRED = 0x01;
    private static final int MESSAGE = 0x02;
    private static final int OID_PRESENT = 0x04;
    private static final int COMMIT_ENTRY_BODY_TYPE = 264;
    /**
     * Used only as the source for clearing; nothing writes into it.
     */
    private static final byte[] ZEROS = new byte[FIXED_LENGTH];

    private final IOElasticBuffer buffer = IOElasticBuffer.create(128);

    PktSubheaderODS() {
        clear();
    }

    private IOBuffer b() {
        return buffer.getBackingBufferUnsafe();
    }

    void clear() {
        // Length 62 drops the metadata, and the zeroing sets both metadata lengths to 0, so
        // isConsistent() holds.
        buffer.setLength(FIXED_LENGTH);
        b().putBytes(0, ZEROS, 0, FIXED_LENGTH);
    }

    public IOElasticBuffer getBuffer() {
        return buffer;
    }

    /**
     * Fills the fixed fields of the packet's ODS subheader (activated, keeping its content, if it
     * is not active yet); the metadata is set beforehand. The commit-ack flag is cleared.
     */
    public static void prepare(PktPacket packet, UUID oid, short ofid, short otype, short encoding, long txid,
            long stableTxid, long checkpointVersion, long timeMillis, byte opFlags) {
        // keepContent keeps only an active subheader's content; an inactive one is activated
        // cleared.
        final PktSubheaderODS s = packet.getHeader().activateODSSubheader(true);
        // A Send on a 257 packet is a message entry; the same Send on a 264 packet is a store
        // commit's Send.
        final boolean message = (opFlags & SEND) != 0 && packet.getHeader().getBodyType() != COMMIT_ENTRY_BODY_TYPE;
        final IOBuffer b = s.b();
        b.putByte(OFF_FLAGS, opFlags);
        // flags2 is rewritten whole, which clears the commit-ack flag and any earlier message or
        // id bits.
        b.putByte(OFF_FLAGS2, (byte) ((message ? MESSAGE : 0) | (oid != null ? OID_PRESENT : 0)));
        b.putShort(OFF_OFID, ofid);
        b.putShort(OFF_OTYPE, otype);
        b.putShort(OFF_ENCODING, encoding);
        // An absent id is stored as zeros; getObjectId() goes by the id-present flag, not by the
        // zero values.
        b.putLong(OFF_OID_TIME, oid != null ? oid.time : 0);
        b.putLong(OFF_OID_CLOCK_SEQ_AND_NODE, oid != null ? oid.clockSeqAndNode : 0);
        b.putLong(OFF_TXID, txid);
        b.putLong(OFF_STABLE_TXID, stableTxid);
        b.putLong(OFF_CHECKPOINT_VERSION, checkpointVersion);
        b.putLong(OFF_TIMESTAMP, timeMillis);
    }

    // ---- fixed fields

    private boolean flag(int off, int bit) {
        return (b().getByte(off) & bit) != 0;
    }

    private void flag(int off, int bits, boolean on) {
        // getByte sign-extends when bit 0x80 is set, but the cast back to byte keeps only the low
        // 8 bits.
        final int v = b().getByte(off);
        b().putByte(off, (byte) (on ? v | bits : v & ~bits));
    }

    public boolean getFlagCommitStart() {
        return flag(OFF_FLAGS, COMMIT_START);
    }

    public boolean getFlagCommitEnd() {
        return flag(OFF_FLAGS, COMMIT_END);
    }

    public void setFlagCommitEnd(boolean on) {
        flag(OFF_FLAGS, COMMIT_END, on);
    }

    public void setFlagCommitEntryInInit(boolean on) {
        flag(OFF_FLAGS, IN_INIT, on);
    }

    public boolean getFlagCommitAckRequired() {
        return flag(OFF_FLAGS2, ACK_REQUIRED);
    }

    public void setFlagCommitAckRequired(boolean on) {
        flag(OFF_FLAGS2, ACK_REQUIRED, on);
    }

    public short getCommitEntryType() {
        final int f = b().getByte(OFF_FLAGS);
        // With several op bits set, Put wins over Update, Update over Remove, Remove over Send; no
        // bit gives 0.
        if ((f & PUT) != 0) {
            return 1;
        } else if ((f & UPDATE) != 0) {
            return 2;
        } else if ((f & REMOVE) != 0) {
            return 3;
        } else if ((f & SEND) != 0) {
            return (short) (flag(OFF_FLAGS2, MESSAGE) ? 5 : 4);
        }
        return 0;
    }

    public UUID getObjectId() {
        return flag(OFF_FLAGS2, OID_PRESENT) ? new UUID(b().getLong(OFF_OID_TIME), b().getLong(OFF_OID_CLOCK_SEQ_AND_NODE)) : null;
    }

    public short getObjectFactoryId() {
        return b().getShort(OFF_OFID);
    }

    public short getObjectType() {
        return b().getShort(OFF_OTYPE);
    }

    public short getContentEncodingType() {
        return b().getShort(OFF_ENCODING);
    }

    public long getTransactionId() {
        return b().getLong(OFF_TXID);
    }

    public long getStableTransactionId() {
        return b().getLong(OFF_STABLE_TXID);
    }

    public long getCheckpointVersion() {
        return b().getLong(OFF_CHECKPOINT_VERSION);
    }

    // ---- metadata

    private int objectMetadataLength() {
        // Masked to read the short as 0 to 65535.
        return b().getShort(OFF_OBJECT_METADATA_LENGTH) & 0xffff;
    }

    public int getObjectMetadataOffset() {
        return FIXED_LENGTH;
    }

    /**
     * Sets the length of the object metadata the caller wrote into getBuffer() at
     * getObjectMetadataOffset(). The persister metadata, which followed the old object metadata,
     * is dropped.
     */
    public void setObjectMetadataLengthUnsafe(short length) {
        // The persister metadata followed the old object metadata, so its length goes to 0.
        b().putShort(OFF_OBJECT_METADATA_LENGTH, length);
        b().putInt(OFF_PERSISTER_METADATA_LENGTH, 0);
        // Read unsigned: (short) 40000 is -25536 and gives a length of 62 + 40000.
        buffer.setLength(FIXED_LENGTH + (length & 0xffff));
    }

    /**
     * Copies src (its whole length; null = none) in as the object metadata, dropping the
     * persister metadata.
     */
    public void copyObjectMetadataFrom(IOElasticBuffer src) {
        // Null or an empty buffer gives no object metadata and a 62-byte subheader.
        final int len = src != null ? src.getLength() : 0;
        if (len > 0) {
            // The bytes are copied before the length is set; setting the length then cuts off
            // anything after them.
            buffer.putFrom(FIXED_LENGTH, src, 0, len);
        }
        // The cast keeps the low 16 bits; the field holds 0 to 65535.
        setObjectMetadataLengthUnsafe((short) len);
    }

    public boolean hasPersisterMetadata() {
        return getPersisterMetadataLength() > 0;
    }

    public int getPersisterMetadataOffset() {
        return FIXED_LENGTH + objectMetadataLength();
    }

    public int getPersisterMetadataLength() {
        return b().getInt(OFF_PERSISTER_METADATA_LENGTH);
    }

    /**
     * Copies src (its whole length) in as the persister metadata, after the object metadata.
     */
    public void copyPersisterMetadataFrom(IOElasticBuffer src) {
        final int len = src.getLength();
        // The offset follows the object metadata, so copy the object metadata first: copying it
        // afterwards drops this.
        final int off = getPersisterMetadataOffset();
        buffer.putFrom(off, src, 0, len);
        b().putInt(OFF_PERSISTER_METADATA_LENGTH, len);
    }

    /**
     * Copies the persister metadata to dst at dstOff; dst's length becomes dstOff + its length.
     */
    public void copyPersisterMetadataTo(IOElasticBuffer dst, int dstOff) {
        // Offset and length come from this subheader's own fields.
        dst.putFrom(dstOff, buffer, getPersisterMetadataOffset(), getPersisterMetadataLength());
    }

    /**
     * Whether the internal lengths agree with the subheader's length.
     */
    boolean isConsistent() {
        // The persister length is a signed int, so a negative value is rejected. Example: 10 and
        // 20 bytes of metadata need a 92-byte buffer.
        return buffer.getLength() >= FIXED_LENGTH && getPersisterMetadataLength() >= 0
                && buffer.getLength() == FIXED_LENGTH + objectMetadataLength() + getPersisterMetadataLength();
    }

    @Override
    public String toString() {
        return "ODS{flags=0x" + Integer.toHexString(b().getByte(OFF_FLAGS) & 0xff) + ", flags2=0x"
                + Integer.toHexString(b().getByte(OFF_FLAGS2) & 0xff) + ", oid=" + getObjectId() + ", ofid="
                + getObjectFactoryId() + ", otype=" + getObjectType() + ", enc=" + getContentEncodingType() + ", txid="
                + getTransactionId() + ", stxid=" + getStableTransactionId() + ", cpv=" + getCheckpointVersion() + ", ts="
                + b().getLong(OFF_TIMESTAMP) + ", omd=" + objectMetadataLength() + ", pmd=" + getPersisterMetadataLength() + "}";
    }

    // ---- statics on serialized packets; offset comes from PktHeader.getSubheaderOffset

    public static byte getFlags(long addr, int offset) {
        // offset already includes the packet offset and the 34-byte header; nothing is
        // bounds-checked.
        return IOBuffer.readByte(addr + offset + OFF_FLAGS);
    }

    public static void setFlags(long addr, int offset, byte flags) {
        IOBuffer.writeByte(addr + offset + OFF_FLAGS, flags);
    }

    public static short getObjectFactoryId(long addr, int offset) {
        return IOBuffer.readShort(addr + offset + OFF_OFID);
    }

    public static short getObjectType(long addr, int offset) {
        return IOBuffer.readShort(addr + offset + OFF_OTYPE);
    }

    public static short getContentEncodingType(long addr, int offset) {
        return IOBuffer.readShort(addr + offset + OFF_ENCODING);
    }

    /**
     * Writes into the serialized bytes in place; the packet's lengths are left as they are.
     */
    public static void setTransactionId(long addr, int offset, long txid) {
        IOBuffer.writeLong(addr + offset + OFF_TXID, txid);
    }

    public static void setStableTransactionId(long addr, int offset, long stableTxid) {
        IOBuffer.writeLong(addr + offset + OFF_STABLE_TXID, stableTxid);
    }

    public static void setCheckpointVersion(long addr, int offset, long checkpointVersion) {
        IOBuffer.writeLong(addr + offset + OFF_CHECKPOINT_VERSION, checkpointVersion);
    }
}
