package com.prilavia.rog.impl;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import com.eaio.uuid.UUID;
import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.ods.IStoreObject;
import com.prilavia.ods.IStoreObjectMetadata;
import com.prilavia.pkt.PktPacket;
import com.prilavia.rog.IRogNode;
import com.prilavia.sma.MessageReflector;
import com.prilavia.sma.MessageView;

/**
 * Base of the object model's nodes: a store object whose content is one message object
 * (getMessage) of a message type, made by the object factory ofid and the view factory vfid.
 * <p>
 * Reference counted: a node starts with one owner; acquire() adds one, dispose() drops one and
 * returns the count left (0: the last owner is gone, negative: disposed too often); undispose(id)
 * revives a disposed (pooled) node under an id.
 * <p>
 * Store form: serialize() and deserialize(packet) go through serializeForStoreCommit() and
 * deserializeFromStoreReplicationOrInit(packet), by default the node's packet form;
 * serializeTo(target) makes the whole store-form packet the target's body.
 * <p>
 * Object metadata (serializeMetadata / deserializeMetadata): 24 bytes at the given offset, in
 * native byte order: 0 long transaction id, 8 long stable transaction id, 16 long checkpoint
 * version. serializeMetadata writes the node's values and deserializeMetadata sets them, so a
 * binding restores an object rebuilt from a commit entry with
 * {@code object.deserializeMetadata(entry.serializedMetadata, entry.serializedMetadataOffset)},
 * and stamps a committed object's values by filling those 24 bytes and calling it the same way.
 */
public abstract class RogNode implements IRogNode, IStoreObject {

    /**
     * Three 8-byte longs: transaction id, stable transaction id and checkpoint version.
     */
    private static final int METADATA_LENGTH = 24;

    private final short ofid;
    private final short vfid;
    private final boolean transactional;
    /**
     * Starts at 1, because the creator is the first owner.
     */
    private final AtomicInteger ownershipCount = new AtomicInteger(1);
    /**
     * Slots 0 to 7; setTag or getTag with any other index throws ArrayIndexOutOfBoundsException.
     */
    private final Object[] tags = new Object[8];
    private short typeId;
    private UUID oid;
    private long transactionId;
    private long stableTransactionId;
    private long checkpointVersion;
    private Object message;
    private MessageReflector reflector;
    private long fid;
    /**
     * Package-private so that RogContainerNode can set it in addChild and clear it in removeChild.
     */
    RogContainerNode parent;

    /**
     * @param id the object id, or null for none yet (see ensureOId)
     * @param transactional whether the node type's fields are transactional
     */
    protected RogNode(short ofid, short vfid, short typeId, UUID id, boolean transactional) {
        this.ofid = ofid;
        this.vfid = vfid;
        this.typeId = typeId;
        this.oid = id;
        this.transactional = transactional;
    }

    protected final void setMessageReflector(MessageReflector reflector) {
        this.reflector = reflector;
    }

    @Override
    public final Object getMessage() {
        return message;
    }

    /**
     * Sets the content: message (null for none), of message type typeId.
     */
    protected final void setMessage(short typeId, Object message) {
        // The type id changes together with the content, so getObjectType always describes the
        // current message.
        this.typeId = typeId;
        this.message = message;
    }

    public final void setTag(int tag, Object value) {
        tags[tag] = value;
    }

    public final Object getTag(int tag) {
        return tags[tag];
    }

    /**
     * Gives the node a new object id when it has none.
     */
    protected final void ensureOId() {
        if (oid == null) {
            // An id that is already set is kept; only a missing one is replaced.
            oid = new UUID();
        }
    }

    // ---- reference counting

    @Override
    public final void acquire() {
        ownershipCount.incrementAndGet();
    }

    @Override
    public int dispose() {
        // There is no floor at zero: each further dispose takes the count below 0, and undispose
        // accepts that.
        return ownershipCount.decrementAndGet();
    }

    @Override
    public final int getOwnershipCount() {
        return ownershipCount.get();
    }

    /**
     * Revives a disposed node with one owner under id (null: none yet), its metadata and tags
     * cleared.
     */
    public void undispose(UUID id) {
        // Only a node with 0 or fewer owners can be revived; a live node keeps its state.
        if (ownershipCount.get() > 0) {
            throw new IllegalStateException("cannot undispose a node with " + ownershipCount.get() + " owners");
        }
        // Back to exactly one owner, whatever negative count was left.
        ownershipCount.set(1);
        oid = id;
        // Revived with zeroed metadata and empty tags, so nothing of the node's earlier life
        // carries over.
        transactionId = stableTransactionId = checkpointVersion = 0;
        Arrays.fill(tags, null);
    }

    // ---- store object and metadata

    @Override
    public final IStoreObjectMetadata getStoreMetadata() {
        // The node is its own metadata object.
        return this;
    }

    @Override
    public final UUID getOid() {
        return oid;
    }

    @Override
    public final short getOfid() {
        return ofid;
    }

    public final short getVfid() {
        return vfid;
    }

    @Override
    public final short getObjectType() {
        return typeId;
    }

    @Override
    public final long getTransactionId() {
        return transactionId;
    }

    @Override
    public final long getStableTransactionId() {
        return stableTransactionId;
    }

    @Override
    public final long getCheckpointVersion() {
        return checkpointVersion;
    }

    /**
     * Nodes have no read-only mode.
     */
    @Override
    public final boolean getIsReadOnly() {
        return false;
    }

    /**
     * The base node has no fields; a generated node type with fields overrides this.
     */
    @Override
    public IStoreObject setFieldValue(long fieldId, Object value) {
        throw new IllegalArgumentException("no field " + fieldId + " in " + getClass().getName());
    }

    /**
     * A node keeps only its content and metadata, neither of which can be given back.
     */
    @Override
    public void saveMemory() {
    }

    /**
     * A node's store form is a packet it encodes itself.
     */
    @Override
    public IStoreObject.EncodingType getContentEncodingType() {
        return IStoreObject.EncodingType.Custom;
    }

    @Override
    public final int getSerializedMetadataLength() {
        return METADATA_LENGTH;
    }

    @Override
    public final int serializeMetadata(IOElasticBuffer buffer, int bufferOffset) {
        // Grows the buffer to hold the 24 bytes, while a longer buffer keeps its length. Example:
        // offset 10 needs a length of at least 34.
        if (buffer.getLength() < bufferOffset + METADATA_LENGTH) {
            buffer.setLength(bufferOffset + METADATA_LENGTH);
        }
        final IOBuffer b = buffer.getBackingBufferUnsafe();
        // Position in the backing buffer: the elastic buffer's own offset plus the caller's
        // offset.
        final int off = buffer.getOffset() + bufferOffset;
        b.putLong(off, transactionId);
        b.putLong(off + 8, stableTransactionId);
        b.putLong(off + 16, checkpointVersion);
        return METADATA_LENGTH;
    }

    @Override
    public final IStoreObject deserializeMetadata(IOElasticBuffer buffer, int bufferOffset) {
        // Unlike serializeMetadata, this never grows the buffer; fewer than 24 bytes past the
        // offset throws.
        if (buffer.getLength() < bufferOffset + METADATA_LENGTH) {
            throw new IllegalArgumentException("no object metadata at " + bufferOffset + " in " + buffer.getLength() + " bytes");
        }
        final IOBuffer b = buffer.getBackingBufferUnsafe();
        final int off = buffer.getOffset() + bufferOffset;
        transactionId = b.getLong(off);
        stableTransactionId = b.getLong(off + 8);
        checkpointVersion = b.getLong(off + 16);
        return this;
    }

    /**
     * The metadata holds no field state, so there is no sweep to defer.
     */
    @Override
    public final IStoreObject deserializeMetadata(IOElasticBuffer buffer, int bufferOffset, boolean deferSweep) {
        return deserializeMetadata(buffer, bufferOffset);
    }

    /**
     * The node's store form, as a packet reference the caller owns.
     */
    protected PktPacket serializeForStoreCommit() {
        return serializeToPacket();
    }

    /**
     * Restores the node from its store form, taking the packet reference over.
     */
    protected void deserializeFromStoreReplicationOrInit(PktPacket packet) {
        deserializeFromPacket(packet);
    }

    @Override
    public PktPacket serialize() {
        return serializeForStoreCommit();
    }

    @Override
    public IStoreObject deserialize(PktPacket packet) {
        deserializeFromStoreReplicationOrInit(packet);
        return this;
    }

    @Override
    public int serializeTo(PktPacket packet) {
        // This method owns the store-form packet; it is disposed even when copying it into packet
        // throws.
        final PktPacket form = serialize();
        try {
            return packet.deserialize(form);
        } finally {
            form.dispose();
        }
    }

    // ---- the other deserialize forms, through the node's byte buffer and packet forms

    @Override
    public MessageView deserializeFrom(byte[] bytes, int offset, int length) {
        return deserializeFromByteBuffer(IOBuffer.wrapByteBuffer(bytes, offset, length));
    }

    @Override
    public MessageView deserializeFrom(ByteBuffer bytes) {
        return deserializeFromByteBuffer(bytes);
    }

    @Override
    public MessageView deserializeFrom(IOBuffer buffer, int offset, int length) {
        // A duplicate, so the shared buffer's position and limit are left untouched.
        final ByteBuffer bytes = buffer.getByteBuffer().duplicate();
        // The limit is set before the position, since a position past the old limit would throw.
        // Example: offset 100, length 20 gives limit 120 and position 100.
        bytes.limit(offset + length).position(offset);
        return deserializeFromByteBuffer(bytes);
    }

    @Override
    public MessageView deserializeFrom(IOElasticBuffer buffer, int offset, int length) {
        // Translates the offset into one within the backing buffer.
        return deserializeFrom(buffer.getBackingBufferUnsafe(), buffer.getOffset() + offset, length);
    }

    @Override
    public MessageView deserializeFrom(PktPacket packet) {
        return deserializeFromPacket(packet);
    }

    @Override
    public MessageView deserializeFrom(long address, int offset, int length) {
        // The bytes are copied into a buffer of their own and decoded from there.
        final IOBuffer bytes = IOBuffer.create(length);
        IOBuffer.copy(address, offset, bytes.getNativeAddress(), 0, length);
        return deserializeFromByteBuffer(bytes.getByteBuffer());
    }

    // ---- node

    @Override
    public final long getFid() {
        return fid;
    }

    @Override
    public final void setFid(long fid) {
        this.fid = fid;
    }

    @Override
    public final IRogNode getParent() {
        return parent;
    }

    /**
     * The fid of the node's last own field: 0 for a node without fields; a generated node type
     * with fields overrides this.
     */
    protected long getLastFid() {
        return 0;
    }

    /**
     * Copies to copy what a copy takes over besides the serialized content. A base node has
     * nothing of the kind (a copy has its own id and no metadata, tags, parent or fid); a
     * generated node type with such fields overrides this.
     */
    protected void copyCopyableFieldsToCopy(RogNode copy) {
    }

    @Override
    public void dump(StringBuilder sb, String leader, String levelIndent) {
        // One line per node, ending with a newline, so nested dumps can follow directly.
        sb.append(leader).append(getClass().getSimpleName()).append(" [oid=").append(oid).append(", ofid=").append(ofid)
                .append(", vfid=").append(vfid).append(", type=").append(typeId).append(", fid=").append(fid)
                .append(", transactional=").append(transactional).append(", txid=").append(transactionId)
                .append(", owners=").append(ownershipCount.get()).append("]\n");
    }
}
