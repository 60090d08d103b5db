package com.prilavia.pkt;

import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;

/**
 * The fixed 34-byte packet header. A serialized packet is [header][ODS subheader, if
 * present][body]; every field is in native byte order. Header layout (byte offsets):
 * <pre>
 *  0 int   total serialized length of the packet (header + subheader + body); a packet has >= 34
 *  4 short body type
 *  6 short subheader id: 7 when the ODS subheader follows the header, else 0
 *  8 int   subheader length (0 when there is none)
 * 12 int   src
 * 16 short src port
 * 18 int   dest
 * 22 short dest port
 * 24 long  pre-wire timestamp
 * 32 short reserved (0)
 * </pre>
 * The setters write straight into getBuffer(). The length fields (0, 6, 8) are brought up to
 * date by PktPacket.sync(); the serialize forms write them as they are at the time of writing.
 */
public final class PktHeader {

    /**
     * 34 = 4 + 2 + 2 + 4 + 4 + 2 + 4 + 2 + 8 + 2, the fields in the layout above.
     */
    static final int LENGTH = 34;
    static final int OFF_LENGTH = 0;
    static final int OFF_BODY_TYPE = 4;
    static final int OFF_SUBHEADER_ID = 6;
    static final int OFF_SUBHEADER_LENGTH = 8;
    private static final int OFF_SRC = 12;
    private static final int OFF_SRC_PORT = 16;
    private static final int OFF_DEST = 18;
    private static final int OFF_DEST_PORT = 22;
    private static final int OFF_PRE_WIRE_TS = 24;
    static final short ODS = 7;

    private final IOElasticBuffer buffer = IOElasticBuffer.create(LENGTH);
    private PktSubheaderODS ods;
    private boolean odsActive;

    PktHeader(short bodyType) {
        buffer.setLength(LENGTH);
        setBodyType(bodyType);
        // A new header has no subheader and an empty body, so it serializes as just its 34 bytes.
        buffer.getBackingBufferUnsafe().putInt(OFF_LENGTH, LENGTH);
    }

    private IOBuffer b() {
        return buffer.getBackingBufferUnsafe();
    }

    public IOElasticBuffer getBuffer() {
        return buffer;
    }

    public short getBodyType() {
        return b().getShort(OFF_BODY_TYPE);
    }

    void setBodyType(short bodyType) {
        b().putShort(OFF_BODY_TYPE, bodyType);
    }

    public void setSrc(int src) {
        b().putInt(OFF_SRC, src);
    }

    public void setSrcPort(short port) {
        b().putShort(OFF_SRC_PORT, port);
    }

    public void setDest(int dest) {
        b().putInt(OFF_DEST, dest);
    }

    public void setDestPort(short port) {
        b().putShort(OFF_DEST_PORT, port);
    }

    public void setPreWireTs(long ts) {
        b().putLong(OFF_PRE_WIRE_TS, ts);
    }

    public long getPreWireTs() {
        return b().getLong(OFF_PRE_WIRE_TS);
    }

    /**
     * The ODS subheader, or null when it is not active.
     */
    public PktSubheaderODS getODSSubheader() {
        // ods is kept while inactive so reactivation reuses its buffer; callers only see it while
        // active.
        return odsActive ? ods : null;
    }

    /**
     * Activates the ODS subheader and returns it. With keepContent an already active subheader
     * is returned as it is; otherwise it starts cleared (fields 0, no metadata).
     */
    public PktSubheaderODS activateODSSubheader(boolean keepContent) {
        if (ods == null) {
            ods = new PktSubheaderODS();
        }
        // keepContent keeps only an already active subheader; an inactive one is cleared, so
        // content from before deactivation never comes back.
        if (!odsActive || !keepContent) {
            ods.clear();
        }
        odsActive = true;
        // Keeps the header's id and length entry in step with activation.
        syncSubheader();
        return ods;
    }

    public void deactivateODSSubheader() {
        odsActive = false;
        syncSubheader();
    }

    /**
     * The subheader length as the packet serializes it.
     */
    int getSubheaderLength() {
        // Includes the metadata: 62 plus object and persister metadata lengths.
        return odsActive ? ods.getBuffer().getLength() : 0;
    }

    void syncSubheader() {
        b().putShort(OFF_SUBHEADER_ID, odsActive ? ODS : 0);
        b().putInt(OFF_SUBHEADER_LENGTH, getSubheaderLength());
    }

    /**
     * Clears every field but the body type and deactivates the subheader; full also gives back
     * memory the subheader buffer grew into.
     */
    void reset(boolean full) {
        final short bodyType = getBodyType();
        // 34 is even, so 17 short writes cover bytes 0 to 33; the subheader id and length become
        // 0, matching the deactivation below.
        for (int i = 0; i < LENGTH; i += 2) {
            b().putShort(i, (short) 0);
        }
        setBodyType(bodyType);
        // The length goes back to 34, as for a new header.
        b().putInt(OFF_LENGTH, LENGTH);
        odsActive = false;
        // The subheader content is not cleared here; the next activation clears it.
        if (full && ods != null) {
            ods.getBuffer().reset();
        }
    }

    // ---- statics on serialized packets

    public static short getBodyType(IOBuffer buf, int packetOffset) {
        return buf.getShort(packetOffset + OFF_BODY_TYPE);
    }

    /**
     * The total length of the packet at offset when at least 4 bytes are available (whether the
     * whole packet is there is not checked), else 0. A value below 34 means the bytes are not a
     * packet.
     */
    public static int getSerializedPacketLength(IOBuffer buf, int offset, int available) {
        // Under 4 bytes the length field cannot be read; 0 is below 34, so callers read it as not
        // a packet.
        return available >= 4 ? buf.getInt(offset + OFF_LENGTH) : 0;
    }

    /**
     * The offset, relative to addr, of the subheader with the given id in the packet at
     * packetOffset, or -1 when absent. Only the ODS subheader (id 7) exists.
     */
    public static int getSubheaderOffset(long addr, int packetOffset, int subheaderId) {
        // Reads the id field without bounds checks: the header must be there. The result already
        // includes the 34-byte header.
        return subheaderId == ODS && IOBuffer.readShort(addr + packetOffset + OFF_SUBHEADER_ID) == ODS ? packetOffset + LENGTH : -1;
    }

    /**
     * The length of the header plus subheader of the packet at packetOffset: the body starts there.
     */
    public static int getSerializedLength(long addr, int packetOffset) {
        // The subheader length is read unchecked; with none it is 0 and the body starts at 34.
        return LENGTH + IOBuffer.readInt(addr + packetOffset + OFF_SUBHEADER_LENGTH);
    }

    /**
     * Stamps the pre-wire timestamp of the serialized packet at packetPos in buf.
     */
    public static void setPreWireTs(IOElasticBuffer buf, int packetPos, long ts) {
        // packetPos is relative to the elastic buffer's view, so its offset into the backing
        // buffer is added.
        buf.getBackingBufferUnsafe().putLong(buf.getOffset() + packetPos + OFF_PRE_WIRE_TS, ts);
    }
}
