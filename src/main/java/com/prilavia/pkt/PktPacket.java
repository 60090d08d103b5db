package com.prilavia.pkt;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;

/**
 * A packet: a header, an optional ODS subheader and a body, each in its own buffer (see PktHeader
 * for the wire layout). Made by PktFactory with a reference count of 1; acquire() adds a
 * reference, dispose() drops one. There is no pool: memory goes back through the garbage
 * collector once nobody refers to the packet. Not thread-safe, except for the count.
 */
public final class PktPacket {

    private final PktHeader header;
    private PktBody body;
    /**
     * Starts at 1 for the creator's reference.
     */
    private final AtomicInteger references = new AtomicInteger(1);
    /**
     * Tag indexes run 0 to 7; others throw ArrayIndexOutOfBoundsException.
     */
    private final Object[] tags = new Object[8];

    PktPacket(short bodyType, PktBody body) {
        this.header = new PktHeader(bodyType);
        this.body = body;
    }

    public PktHeader getHeader() {
        return header;
    }

    public PktBody getBody() {
        return body;
    }

    public PktPacket acquire() {
        references.incrementAndGet();
        return this;
    }

    /**
     * Drops one reference and returns the count left (negative once over-disposed).
     */
    public int dispose() {
        // Reaching 0 frees nothing; the count only tells callers when the packet is no longer
        // used.
        return references.decrementAndGet();
    }

    public void setTag(int tag, Object value) {
        tags[tag] = value;
    }

    public Object getTag(int tag) {
        return tags[tag];
    }

    public int getSerializedLength() {
        // Example: an ODS subheader with 10 bytes of object metadata and a 100-byte body give 34 +
        // 72 + 100 = 206.
        return PktHeader.LENGTH + header.getSubheaderLength() + body.getBuffer().getLength();
    }

    /**
     * Writes the current lengths and subheader entry into the header buffer, so the three part
     * buffers can be sent as they are.
     */
    public void sync() {
        header.syncSubheader();
        // Without this the header buffer's length fields stay as they were after the subheader or
        // body changed.
        header.getBuffer().getBackingBufferUnsafe().putInt(PktHeader.OFF_LENGTH, getSerializedLength());
    }

    /**
     * Clears header fields (the body type stays), subheader, body and tags for reuse; full also
     * gives back memory the buffers grew into.
     */
    public void reset(boolean full) {
        header.reset(full);
        body.reset(full);
        // Tags are cleared so a reused packet hands on no earlier values.
        Arrays.fill(tags, null);
    }

    // ---- serialization

    /**
     * Writes the serialized packet at addr + off, its length fields as the parts are now;
     * returns its length.
     */
    private int write(long addr, int off) {
        final int n = getSerializedLength();
        final int subLength = header.getSubheaderLength();
        // The header is copied first, then its length fields are overwritten in the output, so the
        // bytes agree even without sync(); the header buffer itself is not changed.
        IOBuffer.copy(header.getBuffer().getBackingBufferUnsafe().getNativeAddress(), 0, addr, off, PktHeader.LENGTH);
        IOBuffer.writeInt(addr + off + PktHeader.OFF_LENGTH, n);
        // subLength > 0 exactly when the subheader is active, as an active one is at least 62
        // bytes.
        IOBuffer.writeShort(addr + off + PktHeader.OFF_SUBHEADER_ID, subLength > 0 ? PktHeader.ODS : 0);
        IOBuffer.writeInt(addr + off + PktHeader.OFF_SUBHEADER_LENGTH, subLength);
        if (subLength > 0) {
            // Non-null here, since subLength > 0 only while the subheader is active.
            IOBuffer.copy(header.getODSSubheader().getBuffer().getBackingBufferUnsafe().getNativeAddress(), 0, addr, off + PktHeader.LENGTH, subLength);
        }
        final IOElasticBuffer b = body.getBuffer();
        IOBuffer.copy(b.getBackingBufferUnsafe().getNativeAddress(), 0, addr, off + PktHeader.LENGTH + subLength, b.getLength());
        return n;
    }

    private IOBuffer serializeToTemporary() {
        final IOBuffer tmp = IOBuffer.create(getSerializedLength());
        write(tmp.getNativeAddress(), 0);
        return tmp;
    }

    public int serialize(IOBuffer buf, int offset) {
        final int n = getSerializedLength();
        // Same overflow-proof form as the read bounds: n > length - offset rather than offset + n
        // > length.
        if (offset < 0 || n > buf.getLength() - offset) {
            throw new IndexOutOfBoundsException("packet of " + n + " bytes does not fit at " + offset + " in buffer of " + buf.getLength() + " bytes");
        }
        return write(buf.getNativeAddress(), offset);
    }

    public int serialize(byte[] bytes, int offset) {
        // The packet is written to a temporary first, so its bytes are copied twice.
        final IOBuffer tmp = serializeToTemporary();
        tmp.getBytes(0, bytes, offset, tmp.getLength());
        return tmp.getLength();
    }

    /**
     * Writes at the buffer's position, leaving its position as it was.
     */
    public int serialize(ByteBuffer buffer) {
        final IOBuffer tmp = serializeToTemporary();
        // Checked before writing, so a buffer that is too short receives nothing.
        if (buffer.remaining() < tmp.getLength()) {
            throw new BufferOverflowException();
        }
        // Writing through a duplicate is what leaves the buffer's position unmoved.
        buffer.duplicate().put(tmp.getByteBuffer());
        return tmp.getLength();
    }

    /**
     * Writes at address + offset, which must have room for getSerializedLength() bytes. With sync
     * the packet is synced first, so its header buffer holds what was written.
     */
    public int serialize(long address, int offset, boolean sync) {
        // Without sync the written bytes are still consistent; only the header buffer keeps stale
        // length fields.
        if (sync) {
            sync();
        }
        return write(address, offset);
    }

    /**
     * Writes the serialized packet into dest at pos; dest's length becomes pos + its length.
     */
    public void getTo(IOElasticBuffer dest, int pos) {
        // The length is set before the address is fetched, as growing may replace the backing
        // buffer.
        dest.setLength(pos + getSerializedLength());
        write(dest.getBackingBufferUnsafe().getNativeAddress(), dest.getOffset() + pos);
    }

    // ---- deserialization

    /**
     * Same as deserialize(buf, offset, byReference, true).
     */
    public void deserialize(IOBuffer buf, int offset, boolean byReference) {
        deserialize(buf, offset, byReference, true);
    }

    /**
     * Reads the serialized packet at offset in buf, replacing header, subheader and body; the
     * body changes to the class of the serialized body type. Tags are kept.
     *
     * @param byReference the caller allows the packet to go on referring to buf; this
     *            implementation always copies, so the packet never depends on buf afterwards
     * @param checked also verify the ODS subheader's metadata lengths against its length
     * @throws EPktCorruptException when the bytes do not hold a packet of a known body type
     */
    public void deserialize(IOBuffer buf, int offset, boolean byReference, boolean checked) {
        // offset equal to the length is let through; read() then rejects it with 0 bytes
        // available.
        if (offset < 0 || offset > buf.getLength()) {
            throw new EPktCorruptException("packet offset " + offset + " outside buffer of " + buf.getLength() + " bytes");
        }
        read(buf.getNativeAddress(), offset, buf.getLength() - offset, checked);
    }

    /**
     * Reads the packet serialized at addr + off, within available bytes.
     */
    void read(long addr, int off, int available, boolean checked) {
        // All header fields are read below, so 34 bytes must be there first.
        if (available < PktHeader.LENGTH) {
            throw new EPktCorruptException("no packet header in " + available + " bytes");
        }
        final int n = IOBuffer.readInt(addr + off + PktHeader.OFF_LENGTH);
        final short type = IOBuffer.readShort(addr + off + PktHeader.OFF_BODY_TYPE);
        final short subId = IOBuffer.readShort(addr + off + PktHeader.OFF_SUBHEADER_ID);
        final int subLength = IOBuffer.readInt(addr + off + PktHeader.OFF_SUBHEADER_LENGTH);
        // n bounds the packet; bytes after it in the window are ignored.
        if (n < PktHeader.LENGTH || n > available) {
            throw new EPktCorruptException("invalid packet length " + n + " (" + available + " bytes available)");
        }
        // With ODS the subheader runs from 62 bytes up to the whole packet after the header (n =
        // 100 allows 62 to 66); without it, id and length must both be 0.
        if (subId == PktHeader.ODS ? subLength < PktSubheaderODS.FIXED_LENGTH || subLength > n - PktHeader.LENGTH : subId != 0 || subLength != 0) {
            throw new EPktCorruptException("invalid subheader (id=" + subId + ", length=" + subLength + ", packet length=" + n + ")");
        }
        try {
            // An unknown type becomes EPktCorruptException, the one exception callers of the
            // readers handle.
            body = PktFactory.getInstance().bodyFor(type, body);
        } catch (IllegalArgumentException e) {
            throw new EPktCorruptException(e.getMessage());
        }
        if (subId == PktHeader.ODS) {
            // false clears any earlier subheader content before the copy.
            final PktSubheaderODS ods = header.activateODSSubheader(false);
            copyIn(addr, off + PktHeader.LENGTH, ods.getBuffer(), subLength);
            // copyIn set the buffer length to subLength, so the check compares the metadata
            // lengths against it.
            if (checked && !ods.isConsistent()) {
                throw new EPktCorruptException("inconsistent ODS subheader " + ods);
            }
        } else {
            header.deactivateODSSubheader();
        }
        // The checks above keep this length at 0 or more.
        copyIn(addr, off + PktHeader.LENGTH + subLength, body.getBuffer(), n - PktHeader.LENGTH - subLength);
        // last, as (de)activating the subheader above rewrites the header's subheader entry
        copyIn(addr, off, header.getBuffer(), PktHeader.LENGTH);
    }

    private static void copyIn(long addr, int off, IOElasticBuffer dst, int len) {
        // setLength comes first, since growing may replace the backing buffer and so its address.
        dst.setLength(len);
        IOBuffer.copy(addr, off, dst.getBackingBufferUnsafe().getNativeAddress(), dst.getOffset(), len);
    }

    /**
     * Makes src's whole serialized packet the body of this packet (this packet's body type stays),
     * as a message that is one packet serializes itself into a packet; returns the bytes written.
     */
    public int deserialize(PktPacket src) {
        // The body is written from offset 0, so its length becomes src's serialized length.
        src.getTo(body.getBuffer(), 0);
        return body.getBuffer().getLength();
    }

    /**
     * Makes this packet a copy of src: body type, header, ODS subheader and body (not the tags).
     */
    public void putFrom(PktPacket src) {
        // A packet already is a copy of itself.
        if (src == this) {
            return;
        }
        // The body is chosen first so it has the class of src's body type before its bytes are
        // copied.
        body = PktFactory.getInstance().bodyFor(src.header.getBodyType(), body);
        // src's length fields come along too; sync() below rewrites them from this packet's parts.
        header.getBuffer().putFrom(0, src.header.getBuffer(), 0, PktHeader.LENGTH);
        final PktSubheaderODS srcOds = src.header.getODSSubheader();
        if (srcOds != null) {
            // activate(false) clears first; the copy then sets the subheader length to src's.
            header.activateODSSubheader(false).getBuffer().putFrom(0, srcOds.getBuffer(), 0, srcOds.getBuffer().getLength());
        } else {
            header.deactivateODSSubheader();
        }
        final IOElasticBuffer s = src.body.getBuffer();
        body.getBuffer().putFrom(0, s, 0, s.getLength());
        // Rewrites the total length, as the copied header holds src's values at its last sync.
        sync();
    }

    @Override
    public String toString() {
        final PktSubheaderODS ods = header.getODSSubheader();
        return "PktPacket[type=" + header.getBodyType() + ", length=" + getSerializedLength() + ", preWireTs="
                + header.getPreWireTs() + (ods != null ? ", " + ods : "") + ", body=" + body.getBuffer().getLength()
                + " bytes, references=" + references.get() + "]";
    }
}
